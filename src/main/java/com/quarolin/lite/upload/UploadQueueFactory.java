package com.quarolin.lite.upload;

/**
 * Factory class for creating queues.
 */
public class UploadQueueFactory {

    // Always returns null; no queue is built from the database
    public static UploadQueue createFromDb() {
        // Callers must handle the null result.
        return null;
    }
}
