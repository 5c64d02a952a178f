/*
 * Base for parsers that read a Glide Key's text into a type, extra parts and a signature. The
 * constructor stores the key and then calls parse(), so a subclass parse runs before that
 * subclass's own constructor body and field initializers.
 */
package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyParser class
 * key is the parsed key
 */
public abstract class KeyParser {

    protected String type;
    protected List<String> parts = new ArrayList<>();
    protected Key key;

    protected String signature;

    public KeyParser(Key key){
        this.key = key;
        parse();
    }

    public abstract void parse();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getParts() {
        return parts;
    }

    public Key getKey() {
        return key;
    }

    public String getSignature() {
        return signature;
    }
}
