package com.quarolin.lite.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that draws a background image behind its pages. The image is scaled to cover the
 * pager and moves slower than the pages: across all max_pages pages it travels only its own
 * extra width.
 */
public class ViewPagerParallax extends ViewPager {

    private Drawable mBackground;
    private int mMaxPages = 1;

    public ViewPagerParallax(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public ViewPagerParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void set_max_pages(int maxPages) {
        mMaxPages = maxPages;
        invalidate();
    }

    public void setBackgroundAsset(int resId) {
        mBackground = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground != null && getWidth() > 0 && getHeight() > 0) {
            int width = getWidth();
            int height = getHeight();

            // Drawables without an intrinsic size (shapes, colors) just cover the pager.
            float imageWidth = mBackground.getIntrinsicWidth() > 0 ? mBackground.getIntrinsicWidth() : width;
            float imageHeight = mBackground.getIntrinsicHeight() > 0 ? mBackground.getIntrinsicHeight() : height;
            float scale = Math.max(height / imageHeight, width / imageWidth);
            int scaledWidth = Math.round(imageWidth * scale);
            int scaledHeight = Math.round(imageHeight * scale);

            // The pager scrolls (max_pages - 1) widths; the image moves its extra width over that
            // distance.
            int scrollRange = width * Math.max(mMaxPages - 1, 1);
            float progress = Math.min(Math.max(getScrollX() / (float) scrollRange, 0f), 1f);
            int offset = Math.round((scaledWidth - width) * progress);

            // The canvas is already shifted by the scroll, so getScrollX() is the left screen edge.
            int left = getScrollX() - offset;
            int top = (height - scaledHeight) / 2;
            mBackground.setBounds(left, top, left + scaledWidth, top + scaledHeight);
            mBackground.draw(canvas);
        }

        super.onDraw(canvas);
    }
}
