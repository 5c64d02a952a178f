package com.quarolin.lite.upload;

/**
 * An FTP client
 * @param <T> The underlying client type.
 */
public interface IFtpClient<T> {

    /**
     * Connects the client with the FTP server.
     * @return The IFtpClient.
     * @throws Exceptions.FtpAuthException    User name or password are missing.
     * @throws Exceptions.FtpConnectException Connecting or logging in failed.
     */
    IFtpClient connect() throws Exceptions.FtpAuthException, Exceptions.FtpConnectException;

    /**
     * Disconnects the client from the FTP server.
     * @return Returns client reference.
     */
    IFtpClient disconnect();

    /**
     * Check connection state.
     */
    boolean isConnected();

    /**
     * Gets underlying client.
     * @return The real client being used in this implementation.
     */
    T getUnderlyingClient();

}
