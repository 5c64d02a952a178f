/*
 * List adapter for pictures that can be submitted automatically; it only changes the row action's
 * label and color from the base pictures adapter.
 */
package com.quarolin.lite.importimages.adapter;

import android.content.Context;

import com.quarolin.lite.R;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.entity.Picture;

public class AutoSubmittableAdapter extends PicturesListAdapter {

    public AutoSubmittableAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getActionText(Picture picture) {
        // Pictures whose import failed offer retry; every other picture offers edit.
        if (picture.isImportError()) {
            return R.string.retry;
        }

        return R.string.edit;
    }

    @Override
    protected int getActionColor() {
        return R.color.green;
    }
}
