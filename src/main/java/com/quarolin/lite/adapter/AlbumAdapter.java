/*
 * Adapter over AlbumImage items that shows each thumbnail with a select checkbox and reports check
 * changes to a listener. Items are added one at a time or cleared, and each change refreshes the
 * view. The selected, used and invalid flags live on the AlbumImage objects, and the query methods
 * read them back. getView stores each image on its checkbox as the view tag, and onCheckedChanged
 * reads it from there.
 */
package com.quarolin.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.AlbumActivity;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.models.AlbumImage;
import com.quarolin.lite.views.OnAlbumImageCheckChanged;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	public static final String TAG = "Gallery Adapter";
	protected AlbumActivity mActivity;
	protected ArrayList<AlbumImage> mImages;

	/**
	 * This constructor leaves mActivity and mImages null, so the list methods need mImages set
	 * before use.
	 */
	public AlbumAdapter() {
	}

	public AlbumAdapter(AlbumActivity activity) {
		this.mActivity = activity;
		mImages = new ArrayList<AlbumImage>();
	}

	class ListViewHolder {
		public ImageView imgThumbnail;
		public CheckBox chkSelect;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		try {
			return mImages.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The lookup uses equals and returns -1 when the image is absent.
	 */
	public int getItemPosition(AlbumImage image) {
		return mImages.indexOf(image);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the images, not from their positions.
		return mImages.get(position).getId();
	}

	public void addItem(AlbumImage img) {
		mImages.add(img);
		this.notifyDataSetChanged();
	}

	public void clear() {
		mImages.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Images marked used are left out even when flagged selected; countSelectedImages and
	 * hasSelectedImages apply the same rule.
	 */
	public List<AlbumImage> getSelectedImages() {
		List<AlbumImage> selectedImages = new LinkedList<AlbumImage>();
		for (AlbumImage img : this.mImages) {
			if (img.isSelected() && !img.isUsed()) {
				selectedImages.add(img);
			}
		}
		return selectedImages;
	}

	public int countSelectedImages() {
		int cnt = 0;
		for (AlbumImage img : this.mImages) {
			if (img.isSelected() && !img.isUsed()) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Returns true as soon as one image is both valid and selected. Unlike the selection methods
	 * above, used images count here.
	 */
	public boolean hasValidSelected() {
		for (AlbumImage img : this.mImages) {
			if (!img.isInvalid() && img.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only if no valid image is unselected, so an empty list, or one holding only
	 * invalid images, also gives true.
	 */
	public boolean hasAllValidSelected() {
		for (AlbumImage img : this.mImages) {
			if (!img.isInvalid() && !img.isSelected()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSelectedImages() {
		for (AlbumImage img : this.mImages) {
			if (img.isSelected() && !img.isUsed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		AlbumImage image = mImages.get(position);

		if (convertView == null) {
			holder = new ListViewHolder();

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.album_image, parent, false);

			holder.imgThumbnail = convertView.findViewById(R.id.imgThumbnail);
			holder.chkSelect = convertView.findViewById(R.id.chkSelect);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		// The thumbnail is requested on every bind because a recycled view may still show another
		// image.
		ImageLoaderFactory.getThumbRequestBuilder(mActivity, image.getImagePath()).into(holder.imgThumbnail);

		// The tag is how onCheckedChanged finds which image a checkbox belongs to.
		holder.chkSelect.setTag(image);
		// Used images stay visible, but their box cannot be toggled.
		holder.chkSelect.setEnabled(!image.isUsed());
		holder.chkSelect.setBackgroundResource(image.isInvalid() ? R.drawable.chk_image_i : R.drawable.chk_image);
		// The listener is removed while the stored state is restored, so the setChecked call does
		// not fire onCheckedChanged as if the user had tapped.
		holder.chkSelect.setOnCheckedChangeListener(null);
		holder.chkSelect.setChecked(image.isSelected());
		holder.chkSelect.setOnCheckedChangeListener(this);
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	private OnAlbumImageCheckChanged listener;

	public void setOnImageCheckChangedListener(OnAlbumImageCheckChanged l) {
		listener = l;
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean status) {
		AlbumImage image = (AlbumImage) v.getTag();
		// An invalid image's box is forced back to unchecked, with the listener removed so this
		// method is not re-entered. The listener below still receives the status the user set.
		if (image.isInvalid()) {
			v.setOnCheckedChangeListener(null);
			v.setChecked(false);
			v.setOnCheckedChangeListener(this);
		}
		// The adapter never changes the image's selected flag itself, so keeping the flag in step
		// is up to the listener.
		if (listener != null) {
			if (status) {
				listener.onChecked(image);
			} else {
				listener.onUnchecked(image);
			}
		}
	}
}
