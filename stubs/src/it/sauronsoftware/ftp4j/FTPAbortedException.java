package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPAbortedException, written from the app's calls: the data
 * transfer was stopped through FTPClient.abortCurrentDataTransfer.
 */
public class FTPAbortedException extends Exception {

    public FTPAbortedException() {
        super("Data transfer aborted");
    }
}
