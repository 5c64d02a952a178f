/*
 * Clips a RelativeLayout's children to a rounded rectangle that covers the view's full bounds. The
 * corner radii default to 5 dp and can be replaced through setCornerRadius.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class RoundedRelativeLayout extends RelativeLayout {
    private float rx, ry;

    public RoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 5 dp to pixels for the current display, so a density of 2.0 gives 10 px for
        // both radii.
        rx = ry = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
    }

    public RoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rx = ry = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
    }

    /**
     * The new radii are read only on the next dispatchDraw, and nothing here asks for a redraw.
     */
    public void setCornerRadius(float rx, float ry) {
        this.rx = rx;
        this.ry = ry;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path clippingPath = new Path();
        int width = this.getWidth();
        int height = this.getHeight();

        RectF rect = new RectF(0, 0, width, height);
        clippingPath.addRoundRect(rect, rx, ry, Path.Direction.CW);
        try {
            // Clipping before super.dispatchDraw limits every child drawn afterwards to the
            // rounded shape; if clipping throws, the trace is printed and the children draw
            // unclipped.
            canvas.clipPath(clippingPath);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.dispatchDraw(canvas);
    }
}
