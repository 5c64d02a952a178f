/*
 * Checkable layout that shows its state only through the color of a title TextView, black when
 * checked and medium grey otherwise. setChecked and toggle both change the flag, then look up the
 * title if needed and recolor it.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarolin.lite.R;

public class SelectCategoryLayout extends LinearLayout implements Checkable {
    private TextView tvTitle;
    private boolean checked;

    public SelectCategoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The lookup waits until first use because children inflated from XML are added after the
     * constructor has run.
     */
    private void initializedTextView() {
        if (tvTitle == null) {
            tvTitle = (TextView) findViewById(R.id.tvCategoryTitle);
        }
    }

    private void updateTextView() {
        boolean isSelected = checked;
        if (isSelected) {
            tvTitle.setTextColor(getResources().getColor(R.color.black));
        } else {
            tvTitle.setTextColor(getResources().getColor(R.color.grey_medium));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        initializedTextView();
        updateTextView();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
        initializedTextView();
        updateTextView();
    }
}
