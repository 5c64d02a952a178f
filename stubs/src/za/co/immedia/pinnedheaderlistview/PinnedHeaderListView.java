package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the PinnedHeaderListView library, written from the app's calls: a ListView
 * of a SectionedBaseAdapter that draws the header of the topmost visible section pinned at its
 * top, pushed up by the next section's header as it arrives. Clicks are reported by section and
 * row.
 */
public class PinnedHeaderListView extends ListView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }

    private final List<View> headerViews = new ArrayList<View>();
    private SectionedBaseAdapter sectionedAdapter;
    private View pinnedHeader;
    private int pinnedHeaderType = -1;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        headerViews.add(v);
    }

    /** The list header view added at index i with addHeaderView. */
    public View getHeaderAtIndex(int i) {
        return headerViews.get(i);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sectionedAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        pinnedHeader = null;
        pinnedHeaderType = -1;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                int position = rawPosition - getHeaderViewsCount();
                // Taps on the list's own header and footer views are not section rows.
                if (sectionedAdapter == null || position < 0 || position >= sectionedAdapter.getCount()) {
                    return;
                }
                int section = sectionedAdapter.getSectionForPosition(position);
                if (sectionedAdapter.isSectionHeader(position)) {
                    listener.onSectionClick(parent, view, section, id);
                } else {
                    listener.onItemClick(parent, view, section, sectionedAdapter.getPositionInSectionForPosition(position), id);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (sectionedAdapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        // Nothing is pinned while the list's own header views are still in sight.
        if (first < 0 || first >= sectionedAdapter.getCount()) {
            return;
        }
        int section = sectionedAdapter.getSectionForPosition(first);
        int type = sectionedAdapter.getSectionHeaderViewType(section);
        View header = sectionedAdapter.getSectionHeaderView(section, type == pinnedHeaderType ? pinnedHeader : null, this);
        pinnedHeader = header;
        pinnedHeaderType = type;
        if (header == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        // The next section's header pushes the pinned one up as it reaches it.
        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < sectionedAdapter.getCount(); i++) {
            if (sectionedAdapter.isSectionHeader(first + i)) {
                int top = getChildAt(i).getTop();
                if (top < header.getMeasuredHeight()) {
                    offset = top - header.getMeasuredHeight();
                }
                break;
            }
        }
        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        canvas.clipRect(0, 0, width, header.getMeasuredHeight());
        header.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
