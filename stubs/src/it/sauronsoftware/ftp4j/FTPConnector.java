package it.sauronsoftware.ftp4j;

/**
 * Small stand-in for ftp4j's FTPConnector, written from the app's calls: holds the timeouts, in
 * seconds, that FTPClient uses to open its connections and to wait for data.
 */
public class FTPConnector {

    private int connectionTimeout = 10;
    private int readTimeout = 10;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    int getConnectionTimeout() {
        return connectionTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }
}
