/*
 * Pager for register, login and recover pages at indices 0 to 2 that blocks leftward finger motion
 * on the login page and installs a scroller with a scalable duration. Both touch handlers call
 * isSwipeLeft, which keeps the ACTION_DOWN X between calls and compares each move against it.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerFirstScreenParallax extends ViewPagerParallax {

    public static String TAG = "ViewPagerFirstScreen";

    public static final int PAGE_REGISTER = 0;
    public static final int PAGE_LOGIN = 1;
    public static final int PAGE_RECOVER = 2;
    private ScrollerCustomDuration mScroller = null;

    public ViewPagerFirstScreenParallax(Context context) {
        super(context);
        this.postInitViewPager();
    }

    public ViewPagerFirstScreenParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.postInitViewPager();
    }

    float motionXStart, motionXmove;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Example: on page 1, a finger down at x=300 that moves to x=250 gives a delta of 50, so
        // the gesture is refused and the pager does not swipe toward the recover page.
        boolean canSwipe = !(getCurrentItem() == PAGE_LOGIN && isSwipeLeft(ev));
        return canSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean canSwipe = !(getCurrentItem() == PAGE_LOGIN && isSwipeLeft(ev));
        return canSwipe && super.onTouchEvent(ev);
    }

    private boolean isSwipeLeft(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                motionXStart = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                motionXmove = ev.getX();
                // A positive delta means the finger moved toward smaller X, which is leftward; no
                // movement or rightward movement returns false.
                float delta = motionXStart - motionXmove;
                if (delta > 0) {
                    return true;
                }
                break;
        }

        return false;
    }

    // Replaces ViewPager's private scroller with one whose duration can be scaled.
    private void postInitViewPager() {
        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // sInterpolator is static, so it is read with a null receiver, and reusing it keeps
            // the pager's stock easing.
            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    /**
     * Passes the factor to the installed scroller, which decides how it scales the duration.
     */
    public void setScrollDurationFactor(double speedFactor) {
        mScroller.setScrollDurationFactor(speedFactor);
    }

}
