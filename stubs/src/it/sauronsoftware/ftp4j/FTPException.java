package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPException, written from the app's calls: the server answered a
 * command with a failure reply. The message is that reply, code first.
 */
public class FTPException extends Exception {

    public FTPException(String reply) {
        super(reply);
    }
}
