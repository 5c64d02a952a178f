/*
 * Base for list items whose kind subclasses record in mType.
 */
package com.quarolin.lite.models;

public abstract class ListModel {

    protected Type mType;

    public static enum Type {
        LIST_HEADER, EARNINGS, ONLINE
    }

    public Type getType() {
        return mType;
    }
}
