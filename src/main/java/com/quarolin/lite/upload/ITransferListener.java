package com.quarolin.lite.upload;

/**
 * Notified during the process of an upload, when some events occur.
 */
public interface ITransferListener {
    // general errors
    static final int ERR_CANNOT_CONNECT = 1;
    static final int ERR_FTP_ABORT = 2;
    static final int ERR_FTP_TRANSFER = 3;
    static final int ERR_CANNOT_OPEN_FILE = 4;
    static final int ERR_INVALID_UPLOADED_FILENAME = 5;
    static final int ERR_CANNOT_DELETE_ALREADY_UPLOADED_IMAGE = 6;
    static final int ERR_FTP_INVALID_CREDENTIALS = 7;

    /**
     * The process of transferring has started.
     */
    void onStart(Resource resource, String filename);

    /**
     * The process of transferring is still running and another block of data
     * has been successfully transferred.
     *
     * @param progress The number of bytes transferred
     * @param resource The resource being uploaded
     */
    void onProgress(int progress, Resource resource);

    /**
     * The transfer has been done successfully.
     *
     * @param resource The resource being uploaded
     * @param filename The remote file name
     */
    void onCompleted(Resource resource, String filename);

    /**
     * The transfer has been aborted.
     *
     * @param resource The resource being uploaded
     * @param filename The remote file name
     */
    void onAborted(Resource resource, String filename);

    /**
     * The transfer has failed.
     *
     * @param resource The resource being uploaded
     * @param filename The remote file name
     * @param errorCode One of the ERR_ codes
     */
    void onFailed(int errorCode, Resource resource, String filename);
}
