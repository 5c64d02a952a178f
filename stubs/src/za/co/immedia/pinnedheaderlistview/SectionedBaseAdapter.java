package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Small stand-in for the PinnedHeaderListView library's SectionedBaseAdapter, written from the
 * app's calls: an adapter of sections, each shown as its header row followed by its item rows.
 * The list positions run over all sections in order, header first.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract int getItemViewType(int section, int position);

    public abstract int getItemViewTypeCount();

    public abstract int getSectionHeaderViewType(int section);

    public abstract int getSectionHeaderViewTypeCount();

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    /** Null for a section header row. */
    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? null : getItem(place[0], place[1]);
    }

    /** 0 for a section header row. */
    @Override
    public long getItemId(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? 0 : getItemId(place[0], place[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return getSectionHeaderView(place[0], convertView, parent);
        }
        return getItemView(place[0], place[1], convertView, parent);
    }

    /** Item types come first, then the header types after them. */
    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return getItemViewTypeCount() + getSectionHeaderViewType(place[0]);
        }
        return getItemViewType(place[0], place[1]);
    }

    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    boolean isSectionHeader(int position) {
        return locate(position)[1] < 0;
    }

    int getSectionForPosition(int position) {
        return locate(position)[0];
    }

    int getPositionInSectionForPosition(int position) {
        return locate(position)[1];
    }

    /** The section of a list position and the row in it, -1 for the section's header. */
    private int[] locate(int position) {
        int start = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            int size = 1 + getCountForSection(section);
            if (position < start + size) {
                return new int[] {section, position - start - 1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
