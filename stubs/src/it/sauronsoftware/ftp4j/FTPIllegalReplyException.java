package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPIllegalReplyException, written from the app's calls: the server
 * sent a reply that is not a valid FTP reply.
 */
public class FTPIllegalReplyException extends Exception {

    public FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
