/*
 * A tab strip that colours each tab's text by the ID of the page behind it and calls an optional
 * listener after a tab click or a tab restyle. Each restyle applies the tab background first. When
 * the pager's adapter is a FragmentPagerAdapter, the auto-submittable tab turns green and the
 * unfinished tab pink. Every other tab, or every tab under another adapter type, gets the normal
 * text colour. The current tab gets the selected typeface style.
 */
package com.quarolin.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.quarolin.lite.R;
import com.quarolin.lite.fragments.PendingTabsFragment;

public class DynamicColorSlidingTabStrip extends PagerSlidingTabStrip {

	/**
	 * May stay null, in which case no notifications are sent.
	 */
	private TabChangedListener tabChangedListener;

	public DynamicColorSlidingTabStrip( Context context ) {
		super(context);
	}

	public DynamicColorSlidingTabStrip( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public DynamicColorSlidingTabStrip( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	public void setTabChangedListener( TabChangedListener tabChangedListener ) {
		this.tabChangedListener = tabChangedListener;
	}

	@Override
	protected OnClickListener getTabClickListener( final int position ) {
		return new OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The page switch is requested before the listener runs, so the callback follows
				// the change.
				pager.setCurrentItem(position);

				if (tabChangedListener != null) {
					tabChangedListener.onTabChanged();
				}
			}
		};
	}

	@Override
	protected void updateTabTextColorAndTypeface( int position ) {
		// The position must index an existing tab view in the container.
		View tabView = tabsContainer.getChildAt(position);
		tabView.setBackgroundResource(tabBackgroundResId);

		if (tabView instanceof TextView) {
			TextView tabTextView = (TextView) tabView;
			PagerAdapter adapter = pager.getAdapter();

			if (adapter instanceof FragmentPagerAdapter) {
				FragmentPagerAdapter fragmentAdapter = (FragmentPagerAdapter) adapter;
				// IDs, not positions, pick the colour, so a tab keeps its colour when the pages
				// are reordered.
				long itemId = fragmentAdapter.getItemId(position);

				if (itemId == PendingTabsFragment.AUTO_SUBMITTABLE_TAB_ID) {
					tabTextView.setTextColor(getResources().getColor(R.color.green));
				} else if (itemId == PendingTabsFragment.UNFINISHED_TAB_ID) {
					tabTextView.setTextColor(getResources().getColor(R.color.pink));
				} else {
					tabTextView.setTextColor(tabTextColor);
				}
			} else {
				tabTextView.setTextColor(tabTextColor);
			}

			if (currentPosition != position) {
				tabTextView.setTypeface(tabTypeface, tabTypefaceStyle);
			} else {
				tabTextView.setTypeface(tabTypeface, tabSelectedTypefaceStyle);
			}
		}

		// The listener runs on every restyle call as well as on clicks, so it can fire several
		// times for one tab change.
		if (tabChangedListener != null) {
			tabChangedListener.onTabChanged();
		}
	}

	/**
	 * Carries no arguments, so a receiver reads any tab or page state it needs on its own.
	 */
	public interface TabChangedListener {

		void onTabChanged();
	}
}
