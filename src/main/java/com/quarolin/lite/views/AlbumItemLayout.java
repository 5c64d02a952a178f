/*
 * A square cell that acts as a Checkable by passing its checked state through to a child CheckBox
 * with id chkSelect. The box is looked up on first use and made non-focusable, so focus stays with
 * the cell and not the box.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.quarolin.lite.R;

public class AlbumItemLayout extends RelativeLayout implements Checkable {

	private CheckBox mCheckBox;

	public AlbumItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlbumItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumItemLayout(Context context) {
		super(context);
	}

	/**
	 * Both specs passed to the base are the width spec, so a cell given 120px across is also
	 * measured 120px tall.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, widthMeasureSpec); // This is the key that will make the height equivalent to its width
	}

	/**
	 * The children exist only after inflation, so the lookup can't run in a constructor. Each
	 * Checkable method calls this first, and the lookup is repeated for as long as the box has not
	 * been found.
	 */
	private void initialize() {
		
		if(mCheckBox == null) {
			mCheckBox = (CheckBox) findViewById(R.id.chkSelect);
			if(mCheckBox != null) {
				mCheckBox.setFocusable(false);
				mCheckBox.setFocusableInTouchMode(false);
			}
		}
	}

	// Checkable interface implementation.
	@Override
	public boolean isChecked() {
		initialize();
		// With no checkbox the cell reports unchecked, and setChecked and toggle do nothing.
		if(mCheckBox == null) {
			return false;
		}

		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		initialize();
		if(mCheckBox != null)
			mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		initialize();

		if(mCheckBox != null)
			mCheckBox.toggle();
	}
}
