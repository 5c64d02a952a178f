/*
 * Image view that always measures itself square, using the width resolved from the width spec as
 * its height too.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SquareImageView(Context context, AttributeSet attr, int defstyle) {
        super(context, attr, defstyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for exact or at-most specs and the suggested minimum
        // when unspecified; the height spec is ignored.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the width in place of the height, so size-change handling further up sees a
        // square.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
