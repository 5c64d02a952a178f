/*
 * Lets a GenericPrepareTask report its start, progress as done out of total, completion and
 * cancellation.
 */
package com.quarolin.lite.upload;

public interface ITaskCallbacks {
    void onStart(GenericPrepareTask task);
    void onProgress(int done, int total);
    void onDone(GenericPrepareTask task);
    void onCancel(GenericPrepareTask task);
}
