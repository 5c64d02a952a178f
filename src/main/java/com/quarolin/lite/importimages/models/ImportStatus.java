/*
 * Holds a SiteImportStatus for each of the fixed sites "instagram" and "google", created once
 * inside a lazily built singleton. Getters forward to the named site's entry, and fromEvent copies
 * server status into the matching entry and persists it. Auto-import flags come from app
 * preferences, not from these entries.
 */
package com.quarolin.lite.importimages.models;

import com.quarolin.lite.App;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImportStatus {
	private static final String[] sites = { "instagram", "google" };
	private Map<String, SiteImportStatus> importStatus;
	static ImportStatus instance;

	private ImportStatus() {
		importStatus = new HashMap<>();
		// Each SiteImportStatus restores its own fields from saved preferences when it is
		// constructed.
		for (int i = 0; i < sites.length; i++) {
			String site = sites[i];
			SiteImportStatus siteStatus = new SiteImportStatus(site);
			importStatus.put(site, siteStatus);
		}
	}

	public static ImportStatus getInstance() {
		if (instance == null) {
			instance = new ImportStatus();
		}
		return instance;
	}

	public Set<String> getSites() {
		return importStatus.keySet();
	}

	public String getImportStatus(String site) {
		// The site must be one of the two keys; any other name gets null from the map and throws
		// NullPointerException.
		return importStatus.get(site).getImportStatus();
	}

	public void setImportStatus(String site, String importStatus) {
		this.importStatus.get(site).setImportStatus(importStatus);
	}

	public int getImagesCount(String site) {
		return importStatus.get(site).getImagesCount();
	}

	public int getMaxImportId(String site) {
		return importStatus.get(site).getMaxImportId();
	}

	public boolean canAutoImport(String site) {
		return importStatus.get(site).canAutoImport();
	}

	public boolean hasOlder(String site) {
		return importStatus.get(site).hasOlder();
	}

	public void fromEvent(LoadedImportStatusEvent event) {
		if (event == null || event.site == null) return;
		// Events for sites outside the fixed list are ignored.
		if (importStatus.containsKey(event.site)) {
			importStatus.get(event.site).fromEvent(event);
			importStatus.get(event.site).save();
		}
	}

	public boolean isEnabled(String site) {
		return importStatus.get(site).isEnabled();
	}

	public boolean isEnabled() {
		// Returns true as soon as one site is enabled, and false only when every site's status is
		// null or "NotAllowed".
		for (String site : importStatus.keySet()) {
			if (isEnabled(site)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAutoImport(String site) {
		return App.getInstance().getPreferences().getImportAuto(site);
	}

	public boolean hasAutoImport() {
		// Checks the auto-import preference for each known site key.
		for (String site : importStatus.keySet()) {
			if (hasAutoImport(site)) {
				return true;
			}
		}
		return false;
	}
}
