/*
 * Adds nothing to PicturesListAdapter; rows render exactly as in the base.
 */
package com.quarolin.lite.adapter;

import android.content.Context;

public class RefusedAdapter extends PicturesListAdapter {

    public RefusedAdapter(Context context) {
        super(context);
    }
}
