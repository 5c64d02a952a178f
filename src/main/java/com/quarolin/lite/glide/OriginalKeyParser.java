package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;

/**
 * This class parses an OriginalKey
 */
public class OriginalKeyParser extends KeyParser {

    public OriginalKeyParser(Key key) {
        super(key);
    }

    /**
     * Parse the OriginalKey
     */
    @Override
    public void parse() {

        // The signature is the text after ", signature=", up to ", width=" in a ResourceCacheKey or
        // the closing "}" in a DataCacheKey. For a ThumbSignature this yields exactly its
        // toString() text, which ThumbKeyMatcher looks for.
        String text = key.toString();
        int start = text.indexOf(", signature=") + ", signature=".length();
        int end = text.indexOf(", width=", start);
        signature = text.substring(start, end >= 0 ? end : text.lastIndexOf('}'));
        type = "OriginalKey";

    }
}
