/*
 * Picture list adapter that adds nothing to PicturesListAdapter beyond its constructor.
 */
package com.quarolin.lite.adapter;

import android.content.Context;

public class InReviewAdapter extends PicturesListAdapter {
	public InReviewAdapter(Context context) {
		super(context);
	}
}
