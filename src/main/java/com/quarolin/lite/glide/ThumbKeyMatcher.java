package com.quarolin.lite.glide;

/**
 * the thumbkeymatcher determines if
 * a signature is matching thumbs or not
 */
public class ThumbKeyMatcher implements KeyMatcher {

    @Override
    public boolean matches(String signature) {

        if (null == signature){
            return false;
        } else {
            // Looks for "ThumbSignature{signature='__thumb__'}" inside the signature text.
            return signature.contains(new ThumbSignature().toString());
        }

    }
}
