/*
 * A fixed signature key that marks a request as a thumbnail. Every instance holds the same text,
 * so all instances are equal, share a hash and feed identical bytes into the disk-cache digest.
 * Its toString text is what ThumbKeyMatcher looks for to send entries to the thumbnail cache.
 */
package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * simple signature for thumb
 */
public class ThumbSignature implements Key {

    private final String signature;

    public ThumbSignature(){
        signature = "__thumb__";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThumbSignature that = (ThumbSignature) o;

        return signature.equals(that.signature);

    }


    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Changing this string changes the digest of every thumbnail key, so existing entries
        // would no longer be found.
        messageDigest.update(signature.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        // ThumbKeyMatcher compares against this exact text, so changing its format changes which
        // keys are routed to thumbnails.
        return "ThumbSignature{" +
                "signature='" + signature + '\'' +
                '}';
    }
}
