package com.quarolin.lite.entity;

/**
 * Plain holder. Until set, the fields read 0, false and 0.
 */
public class ImageInfo {

	private int mInvalidReason;
	private boolean mUsed;
	private long mPhotoId;

	public void setInvalidReason(int mInvalidReason)
	{
		this.mInvalidReason = mInvalidReason;
	}

	public int getInvalidReason()
	{
		return mInvalidReason;
	}

	public void setUsed(boolean mUsed)
	{
		this.mUsed = mUsed;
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
