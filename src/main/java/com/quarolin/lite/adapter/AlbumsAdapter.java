/*
 * Adapter for a list of albums that shows each album's thumbnail bitmap and an HTML-formatted
 * title built from its name and count. addItem does not refresh the view. updateDisplay sorts the
 * albums by date or by name and then refreshes. clear recycles the thumbnail bitmaps before
 * dropping the albums.
 */
package com.quarolin.lite.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolin.lite.R;
import com.quarolin.lite.models.Album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumsAdapter extends BaseAdapter {
	ArrayList<Album> mItems;

	LayoutInflater mInflater;
	private Comparator<Album> mDateComparator = new Comparator<Album>() {
		@Override
		public int compare(Album lhs, Album rhs) {
			// The newer album sorts first. Math.signum reduces the difference to -1, 0 or 1 before
			// the int cast. Example: lhs date 200 and rhs date 100 give 100 - 200 = -100, which
			// becomes -1, so lhs comes first.
			return (int) (Math.signum((float) (rhs.mFirstImageDate - lhs.mFirstImageDate)));
		}
	};
	private Comparator<Album> mNameComparator = new Comparator<Album>() {
		@Override
		public int compare(Album lhs, Album rhs) {
			// A null name compares as an empty string, so such albums sort before named ones.
			String lName = lhs.mName == null ? "" : lhs.mName;
			String rName = rhs.mName == null ? "" : rhs.mName;
			return lName.compareToIgnoreCase(rName);
		}
	};

	public AlbumsAdapter(LayoutInflater inflater) {
		mItems = new ArrayList<Album>();
		this.mInflater = inflater;
	}

	public void addItem(Album item) {
		mItems.add(item);
	}

	/**
	 * 0 sorts by date and 1 sorts by name. Any other value keeps the current order but still
	 * refreshes the view.
	 */
	public void updateDisplay(int sortType) {
		switch (sortType) {
		case 0:
			Collections.sort(mItems, mDateComparator);
			break;
		case 1:
			Collections.sort(mItems, mNameComparator);
			break;
		}
		notifyDataSetChanged();
	}

	public void clear() {
		// Bitmaps are recycled while the albums are still reachable, because clearing the list
		// drops the only references held here.
		for (Album m : mItems) {
			if (m.mThumbBitmap != null)
				m.mThumbBitmap.recycle();
		}
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an album's id changes after sorting.
		return (long) position;
	}

	public String baseTitleForPosition(int position) {
		return mItems.get(position).mName;
	}

	public int getIncludeMediaTypes(int position) {
		return mItems.get(position).getIncludeMediaTypes();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_album, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.imgView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Album a = mItems.get(position);
		holder.imgView.setImageBitmap(a.mThumbBitmap);
		// The string resource is filled with the album's name and count, and the result is parsed
		// as HTML.
		holder.tvTitle.setText(Html.fromHtml(holder.tvTitle.getResources().getString(R.string.album_item_title,
				a.mName, a.mCount)));
		return convertView;
	}

	static class ViewHolder {
		public TextView tvTitle;
		public ImageView imgView;
	}
}
