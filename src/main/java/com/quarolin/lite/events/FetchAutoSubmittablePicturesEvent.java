/*
 * Paged picture request that also takes checkPictureIds into account when compared with another
 * event of the same type.
 */
package com.quarolin.lite.events;

public class FetchAutoSubmittablePicturesEvent extends FetchPicturesEvent {

	public FetchAutoSubmittablePicturesEvent(int pPage, int pItemsPerPage, boolean pLoadFromStart) {
		super(pPage, pItemsPerPage, pLoadFromStart);
	}

	@Override
	public boolean equals(Object pEvent) {
		boolean p = super.equals(pEvent);
		if (p && pEvent instanceof FetchAutoSubmittablePicturesEvent) {
			FetchAutoSubmittablePicturesEvent pic = (FetchAutoSubmittablePicturesEvent) pEvent;
			// Two events of this type with the same paging but different checkPictureIds flags are
			// not equal.
			return pic.isCheckPictureIds() == this.isCheckPictureIds();
		}
		// Against any other FetchPicturesEvent, only the paging fields decide equality.
		return p;
	}
}
