/*
 * A list row that is Checkable through a child CheckBox with id ckSelect, looked up on first use.
 * setChecked and toggle change the box only while the imgInvalid image is GONE, so a row showing
 * that image keeps its state. isChecked reads the box without looking at the image.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarolin.lite.R;

public class ModelReleaseLayout extends RelativeLayout implements Checkable {

	private CheckBox mCheckBox;
	private ImageView mImgInvalid;

	public ModelReleaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Checkable interface implementation.
	@Override
	public boolean isChecked() {
		
		// Children exist only after inflation, so each method looks up whichever views are still
		// unset.
		if(mCheckBox == null) {
			mCheckBox = (CheckBox) findViewById(R.id.ckSelect);
		}

		if(mCheckBox == null) {
			return false;
		}

		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		
		if(mCheckBox == null) {
			mCheckBox = (CheckBox) findViewById(R.id.ckSelect);
		}
		
		if(mImgInvalid == null) {
			mImgInvalid = (ImageView) findViewById(R.id.imgInvalid);
		}

		// If imgInvalid is VISIBLE or INVISIBLE, setChecked(true) leaves the box as it was.
		if(mCheckBox != null && mImgInvalid.getVisibility() == View.GONE)
			mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		
		if(mCheckBox == null) {
			mCheckBox = (CheckBox) findViewById(R.id.ckSelect);
		}
		
		if(mImgInvalid == null) {
			mImgInvalid = (ImageView) findViewById(R.id.imgInvalid);
		}

		if(mCheckBox != null && mImgInvalid.getVisibility() == View.GONE)
			mCheckBox.toggle();
	}
}
