/*
 * Holds one row's views, its action buttons, its progress bar and the Picture it shows, so an
 * adapter can keep them together with the row view.
 */
package com.quarolin.lite.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarolin.lite.entity.Picture;

public class PendingRowViewHolder {
	public View view;
	public Picture item;

	public ImageView imgThumbnail;
	public ImageView imgSeparator;

	public TextView tvTitle;
	public TextView tvDescription;

	public TextView btnCancel;
	public TextView btnSubmit;
	public TextView btnDelete;

	public TextView imageId;

	public ProgressBar progressBar;

}
