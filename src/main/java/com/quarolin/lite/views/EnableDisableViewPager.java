/*
 * A ViewPager whose dragging can be switched off: while swiping is disabled it neither intercepts
 * nor handles touches. Exceptions from the base touch handling are caught and reported as
 * unhandled. Horizontal scroll checks on TouchImageView children go to that view.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EnableDisableViewPager extends ViewPager {
	
	/**
	 * Starts enabled.
	 */
	private boolean mSwipeable = true;
	
	public EnableDisableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (this.isSwipeable()) {
			try {
				// A throw from the base pager counts as "not intercepted" and does not propagate.
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isSwipeable()) {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The drag delta is negated, so a rightward drag of dx=10 asks whether the image can
        // scroll by -10, toward its left edge.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
	
	public boolean isSwipeable() {
		return mSwipeable;
	}
	
	/**
	 * Takes effect from the next touch event.
	 */
	public void setSwipeable(boolean swipeable) {
		mSwipeable = swipeable;
	}

}
