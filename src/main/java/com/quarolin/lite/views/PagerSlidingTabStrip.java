package com.quarolin.lite.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of text tabs, one per page title of a ViewPager, with an indicator line under the tab of
 * the current page. Tapping a tab selects its page; the row scrolls to keep the current tab in
 * view. Subclasses may replace the tab click and the styling of each tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    protected ViewPager pager;
    protected LinearLayout tabsContainer;

    protected int tabBackgroundResId = 0;
    protected int tabTextColor = 0xFF666666;
    protected int tabSelectedTextColor = 0xFF666666;
    protected Typeface tabTypeface = null;
    protected int tabTypefaceStyle = Typeface.NORMAL;
    protected int tabSelectedTypefaceStyle = Typeface.BOLD;

    /**
     * The selected page.
     */
    protected int currentPosition = 0;

    // Where the pager is while it scrolls: the page at the left and how far it has moved on.
    private int scrollPosition = 0;
    private float scrollPositionOffset = 0f;

    private final int tabPadding;
    private final int tabTextSize;
    private final int indicatorHeight;
    private final Paint indicatorPaint = new Paint();

    private final PageListener pageListener = new PageListener();

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        tabPadding = dp(16);
        tabTextSize = 14;
        indicatorHeight = dp(3);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Builds the tabs from the pager's adapter. Calling it again rebuilds them, e.g. after pages
     * were added or removed.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;

        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);

        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();

        PagerAdapter adapter = pager.getAdapter();
        int tabCount = adapter == null ? 0 : adapter.getCount();

        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTextTab(i, title == null ? "" : title.toString());
        }

        currentPosition = pager.getCurrentItem();
        scrollPosition = currentPosition;
        scrollPositionOffset = 0f;

        updateTabStyles();

        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTextTab(int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
        tab.setOnClickListener(getTabClickListener(position));

        // Tabs share the spare width, so few tabs fill the strip and many tabs scroll.
        tabsContainer.addView(tab, position,
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
    }

    protected OnClickListener getTabClickListener(final int position) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        };
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            updateTabTextColorAndTypeface(i);
        }
    }

    protected void updateTabTextColorAndTypeface(int position) {
        View tabView = tabsContainer.getChildAt(position);
        tabView.setBackgroundResource(tabBackgroundResId);

        if (tabView instanceof TextView) {
            TextView tab = (TextView) tabView;
            if (currentPosition == position) {
                tab.setTextColor(tabSelectedTextColor);
                tab.setTypeface(tabTypeface, tabSelectedTypefaceStyle);
            } else {
                tab.setTextColor(tabTextColor);
                tab.setTypeface(tabTypeface, tabTypefaceStyle);
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        if (position < 0 || position >= tabsContainer.getChildCount()) return;

        View tab = tabsContainer.getChildAt(position);
        // Keeps the tab roughly centered.
        int scrollX = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(scrollX, 0), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int tabCount = tabsContainer.getChildCount();
        if (isInEditMode() || tabCount == 0 || scrollPosition >= tabCount) return;

        View currentTab = tabsContainer.getChildAt(scrollPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();

        // While the pager scrolls, the indicator slides towards the next tab.
        if (scrollPositionOffset > 0f && scrollPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(scrollPosition + 1);
            left = left + scrollPositionOffset * (nextTab.getLeft() - left);
            right = right + scrollPositionOffset * (nextTab.getRight() - right);
        }

        int height = getHeight();
        indicatorPaint.setColor(tabSelectedTextColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    public void setTabSelectedTextColor(int color) {
        tabSelectedTextColor = color;
        updateTabStyles();
        invalidate();
    }

    public void setTextColorResource(int resId) {
        tabTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= tabsContainer.getChildCount()) return;

            scrollPosition = position;
            scrollPositionOffset = positionOffset;

            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            updateTabStyles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollPosition = pager.getCurrentItem();
                scrollPositionOffset = 0f;
                scrollToChild(scrollPosition, 0);
                invalidate();
            }
        }
    }
}
