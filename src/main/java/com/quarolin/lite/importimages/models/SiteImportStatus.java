/*
 * Stores one site's import status and persists it in a JSON object kept in app preferences, which
 * all instances share and which is keyed by site name. Construction loads that object once per
 * process and copies the site's stored values in. fromEvent overwrites the fields from a server
 * event, and save writes them into the shared object and stores the whole object. Fields never set
 * keep -1 counts, false flags and a null status.
 */
package com.quarolin.lite.importimages.models;

import com.quarolin.lite.App;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.lite.utils.RemoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteImportStatus {
	public static final String TAG = "SiteImportStatus";
	private String site;
	public String importStatus;
	/**
	 * -1 means no value has been loaded or received yet.
	 */
	public int imagesCount = -1;
	public int maxImportId = -1;
	public boolean canAutoImport;
	public boolean hasOlder;
	/**
	 * Static, so there is one in-memory copy for every site, and saving one site also rewrites the
	 * other sites' entries as they stand in memory.
	 */
	private static JSONObject prefsImportStatus;
	private static final Object sync = new Object();

	public SiteImportStatus(String site) {
		setSite(site);
		loadPrefs();
		fromPrefs();
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getImportStatus() {
		return importStatus;
	}

	public void setImportStatus(String importStatus) {
		this.importStatus = importStatus;
	}

	public int getImagesCount() {
		return imagesCount;
	}

	public void setImagesCount(int imagesCount) {
		this.imagesCount = imagesCount;
	}

	public int getMaxImportId() {
		return maxImportId;
	}

	public void setMaxImportId(int maxImportId) {
		this.maxImportId = maxImportId;
	}

	public boolean canAutoImport() {
		return canAutoImport;
	}

	public void setCanAutoImport(boolean canAutoImport) {
		this.canAutoImport = canAutoImport;
	}

	public boolean hasOlder() {
		return hasOlder;
	}

	public void setHasOlder(boolean hasOlder) {
		this.hasOlder = hasOlder;
	}

	private void loadPrefs() {
		synchronized (sync) {
			// Loaded only once; later instances reuse the cached object and do not re-read
			// preferences.
			if (prefsImportStatus != null) return;
			prefsImportStatus = App.getInstance().getPreferences().getImportStatus();
		}
	}

	private static void savePrefs() {
		synchronized (sync) {
			App.getInstance().getPreferences().setImportStatus(prefsImportStatus);
		}
	}

	public void fromPrefs() {
		// With no stored object, or no entry for this site, the defaults stay.
		if (prefsImportStatus == null) return;
		if (!prefsImportStatus.has(site)) return; // do not auto create site
		try {
			JSONObject object = prefsImportStatus.getJSONObject(site);
			setImportStatus(object.getString("ImportStatus"));
			setImagesCount(object.getInt("ImagesCount"));
			setMaxImportId(object.getInt("MaxImportId"));
			setCanAutoImport(object.getBoolean("CanAutoImport"));
			setHasOlder(object.getBoolean("HasOlder"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fromEvent(LoadedImportStatusEvent event) {
		if (event == null) return;
		// An event for another site is logged and ignored; the site must be non-null here.
		if (!getSite().equals(event.site)) {
			RemoteLog.d(TAG, "Object/event site mismatch, " + getSite() + " vs " + event.site);
			return;
		}
		setImportStatus(event.importStatus);
		setImagesCount(event.imagesCount);
		setMaxImportId(event.maxImportId);
		setCanAutoImport(event.canAutoImport);
		setHasOlder(event.hasOlder);
	}

	public void save() {
		synchronized (sync) {
			if (prefsImportStatus == null) {
				prefsImportStatus = new JSONObject();
			}
			JSONObject object;
			try {
				// getJSONObject throws when the site key is absent, so the catch creates a new
				// object and attaches it.
				object = prefsImportStatus.getJSONObject(site);
			} catch (JSONException e1) {
				try {
					object = new JSONObject();
					prefsImportStatus.put(site, object);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
			try {
				// The keys match the ones fromPrefs reads; org.json removes a key when put is
				// given null, so a null status is saved without "ImportStatus", and the next
				// fromPrefs stops at that first read and keeps every default.
				object.put("ImportStatus", getImportStatus());
				object.put("ImagesCount", getImagesCount());
				object.put("MaxImportId", getMaxImportId());
				object.put("CanAutoImport", canAutoImport());
				object.put("HasOlder", hasOlder());
				// Stores the whole shared object, including every site's entry.
				savePrefs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isEnabled() {
		String importStatus = getImportStatus();
		if (importStatus != null) {
			// Any status other than null or "NotAllowed" counts as enabled.
			if (!"NotAllowed".equals(importStatus)) {
				return true;
			}
		}
		return false;
	}
}
