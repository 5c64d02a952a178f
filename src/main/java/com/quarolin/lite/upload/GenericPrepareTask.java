/*
 * Base for background tasks that sort pictures before upload. It holds protected result lists,
 * error state and validation states for subclasses to fill while running. Lifecycle events go to
 * an optional ITaskCallbacks on the main thread: start, progress as done out of total, completion
 * and cancellation. Each event is skipped when no callbacks object was given. The getters return
 * the live lists and set, not copies.
 */
package com.quarolin.lite.upload;

import android.os.AsyncTask;

import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.PictureManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class GenericPrepareTask extends AsyncTask<Void, Integer, Void> {

    protected List<Picture> validPictures = new ArrayList<>();
    protected List<Picture> importPictures = new ArrayList<>();
    protected List<Picture> alreadyAddedPictures = new ArrayList<>();
    protected boolean hasErrors;
    protected String globalError;
    protected int total;

    /**
     * A set, so each validation state appears once however many pictures produce it.
     */
    protected HashSet<PictureManager.ImageValidationState> imageValidationStates = new HashSet<>();

    private ITaskCallbacks callbacks;

    public GenericPrepareTask(ITaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (callbacks != null) {
            callbacks.onStart(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callbacks != null) {
            // Only the first published value is used as the done count. total is whatever the
            // subclass assigned, and 0 until then.
            callbacks.onProgress(values[0], total);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callbacks != null) {
            callbacks.onDone(this);
        }
    }

    /**
     * Left to subclasses; nothing in this class calls it.
     */
    public abstract void cleanup();

    @Override
    protected void onCancelled() {
        // Routes the no-argument form to onCancelled(Void), so onCancel fires whichever form the
        // framework calls.
        onCancelled(null);
    }

    @Override
    protected void onCancelled(Void v) {
        if (callbacks != null) {
            callbacks.onCancel(this);
        }
    }

    public List<Picture> getValidPictures() {
        return validPictures;
    }

    public List<Picture> getImportPictures() {
        return importPictures;
    }

    public List<Picture> getAlreadyAddedPictures() {
        return alreadyAddedPictures;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public String getGlobalError() {
        return globalError;
    }

    public HashSet<PictureManager.ImageValidationState> getImageValidationStates() {
        return imageValidationStates;
    }

}
