/*
 * Image view that stores one Picasso Target, which callers can set on the view and read back
 * later.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Target;

public class TargetImageView extends AppCompatImageView {
    /**
     * Stays null until setTarget is called, and this class never reads it itself.
     */
    private Target target;

    public TargetImageView(Context context) {
        super(context);
    }

    public TargetImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public TargetImageView(Context context, AttributeSet attr, int defstyle) {
        super(context, attr, defstyle);
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }
}
