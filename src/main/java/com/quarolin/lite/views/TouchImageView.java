package com.quarolin.lite.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

/**
 * ImageView that fits its image, zooms it with a pinch or a double tap, and pans it while zoomed.
 * A single tap is reported as a click; on PENDING_LONG_TAP screens a long tap is the click instead,
 * so taps used for zooming never leave the screen.
 */
public class TouchImageView extends AppCompatImageView {

    public enum PhotoScreen {
        IMAGE_DETAILS,
        REJECTED_IMAGE,
        PENDING_LONG_TAP,
        ONLINE_FILE
    }

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];

    /**
     * Zoom relative to the fitted image: 1 is fitted.
     */
    private float mZoom = MIN_ZOOM;
    private PhotoScreen mType = PhotoScreen.IMAGE_DETAILS;
    private ViewPager mViewPager;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        fitImage();
    }

    public void setType(PhotoScreen type) {
        mType = type;
    }

    /**
     * The pager holding this view. It is kept from taking over the touch while the image is
     * pinched or panned.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public boolean isZoomedIn() {
        return mZoom > MIN_ZOOM + 0.01f;
    }

    /**
     * Same contract as View.canScrollHorizontally: a negative direction asks whether the image
     * can move to show more of its left side, a positive one more of its right side.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        Drawable drawable = getDrawable();
        if (!isZoomedIn() || drawable == null) return false;

        mMatrix.getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float imageWidth = drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        float viewWidth = getViewWidth();

        if (direction < 0) {
            return transX < -1f;
        } else if (direction > 0) {
            return transX + imageWidth > viewWidth + 1f;
        }
        return false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private float getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Scales the image to fit the view, centered, and resets the zoom.
     */
    private void fitImage() {
        // Called by the ImageView constructor before the fields exist.
        if (mMatrix == null) return;

        mZoom = MIN_ZOOM;
        Drawable drawable = getDrawable();
        float viewWidth = getViewWidth();
        float viewHeight = getViewHeight();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            mMatrix.reset();
            setImageMatrix(mMatrix);
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * factor));
        factor = newZoom / mZoom;
        mZoom = newZoom;

        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centered, a larger one may
     * not leave a gap at either edge.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];

        float fixX = getFixedTranslation(transX, getViewWidth(), drawable.getIntrinsicWidth() * scale);
        float fixY = getFixedTranslation(transY, getViewHeight(), drawable.getIntrinsicHeight() * scale);
        mMatrix.postTranslate(fixX - transX, fixY - transY);
    }

    private float getFixedTranslation(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, trans));
    }

    private void keepTouchFromPager() {
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(true);
        } else if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            keepTouchFromPager();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mType != PhotoScreen.PENDING_LONG_TAP) {
                performClick();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mType == PhotoScreen.PENDING_LONG_TAP) {
                performClick();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isZoomedIn()) {
                fitImage();
            } else {
                zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isZoomedIn() || mScaleDetector.isInProgress()) return false;

            keepTouchFromPager();
            mMatrix.postTranslate(-distanceX, -distanceY);
            fixTranslation();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
