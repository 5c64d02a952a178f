/*
 * Sends pictures to the server in batches of twenty and records the results in the database.
 * Import reads the eligible picture ids, loads each batch and posts site and site-image-id pairs,
 * then marks each picture UPLOADED or returns it to IMPORT. Submit prepares each picture for
 * auto-submit, reports the batch as submitted, flags the successful ones and posts a
 * SubmitImagesEvent per batch. Both flows hold a lock on this instance and run either on the
 * caller's thread or on a new HandlerThread that quits when done; inProgress is true while a flow
 * holds the lock.
 */
package com.quarolin.lite.importimages.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiCombinedResponse;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importimages.events.SubmitImagesEvent;
import com.quarolin.lite.utils.RemoteLog;

import java.util.ArrayList;
import java.util.List;

public class ImportManager {
	private static final int CHUNK = 20;
	private boolean inProgress;

	private List<Integer> getPictureIdsToImport() {
		DatabaseHandler db = App.getInstance().getDatabase();
		return db.getPicturesEligibleForImportIds();
	}

	private void processResponse(List<Picture> chunk, ApiCombinedResponse response) {
		List<ApiResponse> allResponses = response.getAllResponses();
		// Responses are paired with pictures by index, so the combined response has to list one
		// result per picture, in the order buildImportList sent them.
		for (int i = 0; i < allResponses.size(); i++) {
			ApiResponse pieceResponse = allResponses.get(i);
			if (!pieceResponse.isSuccess()) {
				// error code 5405 is handled like a success
				if (pieceResponse.code != Connection.ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED) {
					// A failed picture goes back to IMPORT with its uploaded filename cleared, and
					// both columns are written.
					Picture picture = chunk.get(i);
					Log.d("IMPORT", "processResponse: [" + picture.getId() + "]: set state IMPORT");
					picture.setState(Picture.State.IMPORT);
					picture.setUploadedFilename(null);
					App.getInstance().getDatabase().updatePicture(picture, "state", "uploaded_filename");
					continue;
				}
			}
			Picture picture = chunk.get(i);
			Log.d("IMPORT", "processResponse: [" + picture.getId() + "]: set state UPLOADED");
			picture.setState(Picture.State.UPLOADED);
			App.getInstance().getDatabase().updatePicture(picture, "state");
		}
	}

	private List<List<String>> buildImportList(List<Picture> chunk) {
		List<List<String>> list = new ArrayList<>();
		for (Picture picture : chunk) {
			// Each entry is the two-element list [site, siteImageId]; the server call receives
			// them in this order.
			List<String> item = new ArrayList<>();
			item.add(picture.getImportSite());
			item.add(picture.getImportSiteImageId());
			list.add(item);
		}
		return list;
	}

	private void importChunk(List<Picture> chunk) {
		List<List<String>> list = buildImportList(chunk);
		ApiCombinedResponse response = Connection.importImages(list);
		processResponse(chunk, response);
	}

	private void doImportAll() {
		// Holding this monitor serializes import and submit runs, so a second call blocks until
		// the current one finishes.
		synchronized (this) {
			inProgress = true;
			List<Integer> ids = getPictureIdsToImport();
			// For example, 45 ids give slices [0,20), [20,40) and [40,45).
			for (int i = 0; i < ids.size(); i += CHUNK) {
				DatabaseHandler db = App.getInstance().getDatabase();
				List<Integer> idsChunk = ids.subList(i, Math.min(i + CHUNK, ids.size()));
				// Pictures are loaded slice by slice rather than all at once.
				List<Picture> chunk = db.getPicturesByIds(idsChunk, false);
				importChunk(chunk);
			}
			inProgress = false;
		}
	}

	public void importAllAsync() {
		HandlerThread workerThread = new HandlerThread("ImportImages");
		workerThread.start();
		// Each call starts its own thread, so only the lock in doImportAll keeps concurrent runs
		// apart.
		new Handler(workerThread.getLooper()).post(() -> {
			try {
				doImportAll();
			} finally {
				// quitSafely in finally stops the looper after this single task, even when the
				// import throws.
				workerThread.quitSafely();
			}
		});
	}

	public void importAllSync() {
		doImportAll();
	}

	public boolean isImportInProgress() {
		// Reflects the flag set inside doImportAll or doSetSubmitted, and is false before either
		// has run.
		return inProgress;
	}

	private void setChunkSubmitted(List<Picture> chunk) {
		for (Picture picture : chunk) {
			App.getInstance().getPictureManager().prepareForAutoSubmit(picture, true);
		}
		List<List<String>> list = buildImportList(chunk);
		ApiCombinedResponse response = Connection.setImportImagesSubmitted(list);
		// If the combined call fails, no picture in the batch is flagged, but the event below is
		// still posted.
		if (response.isSuccess()) {
			DatabaseHandler db = App.getInstance().getDatabase();
			List<ApiResponse> allResponses = response.getAllResponses();
			for (int i = 0; i < allResponses.size(); i++) {
				ApiResponse pieceResponse = allResponses.get(i);
				Picture picture = chunk.get(i);
				if (pieceResponse.isSuccess()) {
					RemoteLog.d("IMPORT", "setChunkSubmitted: [" + picture.getId() + "]: set import submitted true");
					picture.setImportSubmitted(true);
					db.updatePicture(picture, "importSubmitted");
				} else {
					if (!pieceResponse.isConnectionError()) { // don't log connection errors
						RemoteLog.d("IMPORT", "SetImportImageSubmitted: ERROR " + pieceResponse.code + ", site: " + picture.getImportSite() + ", site id: " + picture.getImportSiteImageId());
					}
				}
			}
		}
		// Posted once per batch, whatever the outcome.
		App.getInstance().getBus().post(new SubmitImagesEvent(chunk));
	}

	private void doSetSubmitted(List<Picture> pictures) {
		synchronized (this) {
			inProgress = true;
			for (int i = 0; i < pictures.size(); i += CHUNK) {
				// subList is a view of the caller's list, so that list must not be structurally
				// changed while this loop runs.
				List<Picture> chunk = pictures.subList(i, Math.min(i + CHUNK, pictures.size()));
				setChunkSubmitted(chunk);
			}
			inProgress = false;
		}
	}

	public void setSubmittedAsync(List<Picture> pictures) {
		HandlerThread workerThread = new HandlerThread("ImportImages");
		workerThread.start();
		Handler handler = new Handler(workerThread.getLooper());
		// The lambda captures pictures and reads it later on the worker thread.
		handler.post(() -> {
			try {
				doSetSubmitted(pictures);
			} finally {
				workerThread.quitSafely();
			}
		});
	}

	public void setSubmittedSync(List<Picture> pictures) {
		doSetSubmitted(pictures);
	}
}
