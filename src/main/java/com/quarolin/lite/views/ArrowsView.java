package com.quarolin.lite.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quarolin.lite.R;

/**
 * Draws arrow_tile repeated down its height, centered horizontally.
 */
public class ArrowsView extends View {

	private final Drawable mArrowDrawable = getResources().getDrawable(R.drawable.arrow_tile);

	public ArrowsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArrowsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArrowsView(Context context) {
		this(context, null);
	}

	/**
	 * Background setters are no-ops, so the background set before construction is kept.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		// Backgrounds are ignored; the view only draws its tiled arrows.
	}

	@Override
	public void setBackground(Drawable background) {
		// Backgrounds are ignored; the view only draws its tiled arrows.
	}

	// The minimum size is taken from the arrow drawable so it can be tiled.

	@Override
	protected int getSuggestedMinimumWidth() {
		// A negative intrinsic size means the drawable has none, so the minimum falls back to 0.
		if ((mArrowDrawable != null) && (mArrowDrawable.getIntrinsicWidth() >= 0)) {
			return mArrowDrawable.getIntrinsicWidth();
		} else {
			return 0;
		}
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		if ((mArrowDrawable != null) && (mArrowDrawable.getIntrinsicHeight() >= 0)) {
			return mArrowDrawable.getIntrinsicHeight();
		} else {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth(); // View dimensions.
		final int height = getHeight(); // View dimensions.
		final int intrinsicWidth = mArrowDrawable.getIntrinsicWidth(); // Drawable dimensions.
		final int intrinsicHeight = mArrowDrawable.getIntrinsicHeight(); // Drawable dimensions.

		// A tile is drawn only while it fits wholly within the height. For height 100
		// and tile 30, tiles start at 0, 30 and 60, and 90 is skipped.
		for (int currentY = 0; currentY <= height - intrinsicHeight; currentY += intrinsicHeight) {

			// Tile the arrow vertically, centered horizontally.
			mArrowDrawable.setBounds((width - intrinsicWidth) >> 1, currentY, (width + intrinsicWidth) >> 1, currentY + intrinsicHeight);
			mArrowDrawable.draw((canvas));
		}
	}
}
