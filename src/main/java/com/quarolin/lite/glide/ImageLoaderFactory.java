/*
 * Builds Glide image requests for a URL, one for full images and one for thumbnails, which share
 * the automatic disk-cache strategy and fall back to the same error drawable when loading fails.
 */
package com.quarolin.lite.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.quarolin.lite.R;

public final class ImageLoaderFactory {
	private ImageLoaderFactory() {}

	/**
	 * Loads the image without any transformation, so it keeps its own aspect and is not cropped.
	 */
	public static RequestBuilder<Drawable> getFullRequestBuilder(Context ctx, String url) {
		return Glide
			.with(ctx)
			.load(url)
			.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
			.dontTransform()
			.error(R.drawable.ic_dreamstime);
	}

	/**
	 * Decodes at no less than the target size and then center-crops it, so the thumbnail fills its
	 * view.
	 */
	public static RequestBuilder<Drawable> getThumbRequestBuilder(Context ctx, String url) {
		return Glide
			.with(ctx)
			.load(url)
			.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
			.downsample(DownsampleStrategy.AT_LEAST)
			.centerCrop()
			.error(R.drawable.ic_dreamstime);
	}
}
