package com.quarolin.lite.glide;

import com.bumptech.glide.load.engine.OriginalKey;

/**
 * This class parses an OriginalKey
 */
public class OriginalKeyParser extends KeyParser {

    public OriginalKeyParser(OriginalKey key) {
        super(key);
    }

    /**
     * Parse the OriginalKey
     */
    @Override
    public void parse() {

        // For a ThumbSignature this yields exactly its toString() text, which ThumbKeyMatcher
        // looks for.
        signature = ((OriginalKey) key).getSignature().toString();
        type = "OriginalKey";

    }
}
