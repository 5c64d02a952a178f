package com.quarolin.lite.upload;

/**
 * Exceptions raised by the FTP upload client.
 */
public class Exceptions {

    /**
     * Connecting to the FTP server failed.
     */
    public static class FtpConnectException extends Exception {

        /**
         * Basic Constructor.
         */
        public FtpConnectException() {
        }

        /**
         * @param message The message of the exception.
         */
        public FtpConnectException(String message) {
            super(message);
        }
    }

    /**
     * The FTP credentials are missing.
     */
    public static class FtpAuthException extends Exception {

        /**
         * Basic Constructor.
         */
        public FtpAuthException() {
        }

        /**
         * @param message The message of the exception.
         */
        public FtpAuthException(String message) {
            super(message);
        }
    }

}
