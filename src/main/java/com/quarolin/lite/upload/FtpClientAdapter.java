/*
 * Wraps an ftp4j FTPClient behind IFtpClient, so the upload code can connect, log in and
 * disconnect using a stored host and stored credentials. connect opens a socket only when none is
 * open, switches to passive mode, rejects empty credentials and then logs in. Any ftp4j or I/O
 * failure is rethrown as FtpConnectException, and binary mode is set only on success. disconnect
 * drops the link at once, and isConnected requires both a live socket and a completed login.
 */
package com.quarolin.lite.upload;

import android.text.TextUtils;
import android.util.Log;

import com.quarolin.lite.utils.Debug;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

public class FtpClientAdapter implements IFtpClient<FTPClient> {
    private static final String TAG = FtpClientAdapter.class.getName();

    private FTPClient client;
    private String username;
    private String password;
    private String host;

    public FtpClientAdapter(String host, String username, String password) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.client = new FTPClient();
    }

    @Override
    public IFtpClient connect() throws Exceptions.FtpAuthException, Exceptions.FtpConnectException {
        Log.d("IMPORT", "FTP connect");
        try {
            // Calling connect twice reuses the open socket; the port always comes from
            // Debug.DEBUG_FTP_PORT.
            if (!client.isConnected()) {
                client.connect(host, Debug.DEBUG_FTP_PORT);
            }
            Log.d(TAG, "Connecting to ftp server...");
            client.setPassive(true);

            // This check runs after the socket is open, so empty credentials leave the client
            // connected but not logged in. FtpAuthException is not among the caught types below,
            // so it reaches the caller.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                throw new Exceptions.FtpAuthException("User/password expected");
            }
            client.login(username, password);
        } catch (FTPException | IOException | FTPIllegalReplyException e) {
            Log.d(TAG, "Ftp connection failed!");
            e.printStackTrace();
            throw new Exceptions.FtpConnectException(e.getMessage());
        }
        Log.d(TAG, "FTP connection success!");
        // Binary type keeps the image bytes unchanged in transit.
        this.client.setType(FTPClient.TYPE_BINARY);

        return this;
    }

    @Override
    public IFtpClient disconnect() {
        // Closes the connection without the normal QUIT exchange.
        this.client.abruptlyCloseCommunication();
        Log.d(TAG, "FTP connection closed.");
        Log.d("IMPORT", "FTP disconnect");

        return this;
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected() && client.isAuthenticated();
    }

    @Override
    public FTPClient getUnderlyingClient() {
        return this.client;
    }
}
