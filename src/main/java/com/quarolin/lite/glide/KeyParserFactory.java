package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.OriginalKey;

/**
 * This is a keyParserFactory which is used
 * to generate a keyparser based on the received key
 */
public class KeyParserFactory {

    /**
     * Generate the keyparser
     * @param key
     * @return
     */
    public static KeyParser generateKeyParserFromKey(Key key){

        // Checked before isEngineKey, so any key whose text contains "OriginalKey" becomes an
        // OriginalKeyParser.
        if (isOriginalKey(key)){
            return new OriginalKeyParser((OriginalKey) key);
        } else if (isEngineKey(key)){
            return new EngineKeyParser(key);
        }

        // Returns null when the key's text fits neither test.
        return null;
    }

    /**
     * Is this an OriginalKey
     * @param key
     * @return
     */
    public static boolean isOriginalKey(Key key){
        // Matches anywhere in toString(), while isEngineKey only matches the prefix.
        return key.toString().contains("OriginalKey");
    }

    /**
     * Is this an engine key
     * @param key
     * @return
     */
    public static boolean isEngineKey(Key key){
        return key.toString().startsWith("EngineKey");
    }
}
