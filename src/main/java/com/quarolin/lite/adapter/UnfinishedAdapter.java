/*
 * Adds nothing to PicturesListAdapter; rows render exactly as in the base.
 */
package com.quarolin.lite.adapter;

import android.content.Context;

public class UnfinishedAdapter extends PicturesListAdapter {

  public UnfinishedAdapter(Context context) {
    super(context);
  }


}
