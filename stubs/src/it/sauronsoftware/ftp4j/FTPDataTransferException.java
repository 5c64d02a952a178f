package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPDataTransferException, written from the app's calls: the data
 * connection failed during a transfer.
 */
public class FTPDataTransferException extends Exception {

    public FTPDataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
