/*
 * Chooses the file matcher for an import site: only the Instagram site value yields a matcher, and
 * any other site, including null, returns null, so callers must check the result.
 */
package com.quarolin.lite.importimages.manager;

import android.content.Context;

import com.quarolin.lite.entity.Picture;

public class ImportFileMatcherFactory {
	public static ImportFileMatcher getImportFileMatcher(Context context, Picture picture) {
		// The picture must be non-null; its import site decides the matcher.
		return getImportFileMatcher(context, picture.getImportSite());
	}

	public static ImportFileMatcher getImportFileMatcher(Context context, String site) {
		if (InstagramImportFileMatcher.SITE.equals(site)) {
			return new InstagramImportFileMatcher(context);
		} else {
			return null;
		}
	}
}
