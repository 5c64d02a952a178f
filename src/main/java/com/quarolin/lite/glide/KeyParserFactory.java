package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;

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

        // Checked before isEngineKey, so any key whose text contains "CacheKey{sourceKey=" becomes
        // an OriginalKeyParser.
        if (isOriginalKey(key)){
            return new OriginalKeyParser(key);
        } else if (isEngineKey(key)){
            return new EngineKeyParser(key);
        }

        // Returns null when the key's text fits neither test.
        return null;
    }

    /**
     * Is this an OriginalKey: in Glide 4 the disk cache gets a DataCacheKey (source data) or a
     * ResourceCacheKey (transformed result), both printing their source key and signature
     * @param key
     * @return
     */
    public static boolean isOriginalKey(Key key){
        // Matches anywhere in toString(), while isEngineKey only matches the prefix.
        return key.toString().contains("CacheKey{sourceKey=");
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
