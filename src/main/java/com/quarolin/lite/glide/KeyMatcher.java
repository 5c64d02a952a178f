package com.quarolin.lite.glide;

/**
 * This implementation of a keymatcher
 * can decide if the keyparser key
 * is matching or not (the one which is parsed)
 */
public interface KeyMatcher {

    /**
     * Receives KeyParser.getSignature(), which is null when parsing found no signature.
     */
    boolean matches(String signature);

}
