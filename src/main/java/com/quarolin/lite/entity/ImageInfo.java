/*
 * Holds three values about one image, each with a getter and setter: an integer invalid-reason
 * code, a used flag and a photo id. Until they are set, these are 0, false and 0.
 */
package com.quarolin.lite.entity;

public class ImageInfo {

	private int mInvalidReason;
	private boolean mUsed;
	private long mPhotoId;

	public void setInvalidReason(int pInvalidReason)
	{
		this.mInvalidReason = pInvalidReason;
	}

	public int getInvalidReason()
	{
		return mInvalidReason;
	}

	public void setUsed(boolean pUsed)
	{
		this.mUsed = pUsed;
	}

	public boolean isUsed()
	{
		return mUsed;
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long pPhotoId) {
		mPhotoId = pPhotoId;
	}

}
