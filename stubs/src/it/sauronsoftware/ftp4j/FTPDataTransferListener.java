package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPDataTransferListener, written from the app's calls. FTPClient
 * calls started() once the data connection is open, transferred(n) after each n bytes sent,
 * then exactly one of completed(), aborted() or failed().
 */
public interface FTPDataTransferListener {

    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
