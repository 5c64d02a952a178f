package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Small stand-in for ftp4j's FTPClient, written from the app's calls. The protocol work is done by
 * Apache commons-net's FTPClient. As in ftp4j, the transfer type and passive mode are applied
 * before each transfer, the data transfer of a running upload can be aborted from another thread,
 * and an auto-noop timer sends NOOP while the client is idle.
 */
public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private final FTPConnector connector = new FTPConnector();
    private final Object lock = new Object();

    private volatile boolean connected;
    private volatile boolean authenticated;
    private boolean passive = true;
    private int type;

    private volatile OutputStream dataOut;
    private volatile boolean aborted;
    private volatile boolean sendAbor;

    private long autoNoopTimeout;
    private Timer noopTimer;
    private volatile long lastActivity;

    public FTPConnector getConnector() {
        return connector;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            if (connected) {
                throw new IllegalStateException("Client already connected to " + host + " on port " + port);
            }
            ftp.setConnectTimeout(connector.getConnectionTimeout() * 1000);
            ftp.setDefaultTimeout(connector.getReadTimeout() * 1000);
            ftp.setDataTimeout(Duration.ofSeconds(connector.getReadTimeout()));
            try {
                ftp.connect(host, port);
            } catch (MalformedServerReplyException e) {
                closeQuietly();
                throw new FTPIllegalReplyException(e);
            }
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                FTPException e = replyException();
                closeQuietly();
                throw e;
            }
            connected = true;
            touch();
            startNoopTimer();
        }
    }

    public void login(String username, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            checkConnected();
            authenticated = false;
            boolean ok;
            try {
                ok = ftp.login(username, password);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            touch();
            if (!ok) {
                throw replyException();
            }
            authenticated = true;
        }
    }

    public void setAutoNoopTimeout(long autoNoopTimeout) {
        synchronized (lock) {
            this.autoNoopTimeout = autoNoopTimeout;
            stopNoopTimer();
            if (connected) {
                startNoopTimer();
            }
        }
    }

    /** Sends DELE for the file. */
    public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            checkAuthenticated();
            boolean ok;
            try {
                ok = ftp.deleteFile(path);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            touch();
            if (!ok) {
                throw replyException();
            }
        }
    }

    /**
     * Stores the stream, from streamOffset on, as fileName (STOR, with REST first when restartAt
     * is above 0). The listener hears started(), transferred(n) after each block sent and then
     * completed(), aborted() or failed().
     */
    public void upload(String fileName, InputStream inputStream, long streamOffset, long restartAt, FTPDataTransferListener listener)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        synchronized (lock) {
            checkAuthenticated();
            OutputStream out;
            try {
                ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
                if (passive) {
                    ftp.enterLocalPassiveMode();
                } else {
                    ftp.enterLocalActiveMode();
                }
                ftp.setRestartOffset(restartAt > 0 ? restartAt : 0);
                aborted = false;
                sendAbor = false;
                out = ftp.storeFileStream(fileName);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            if (out == null) {
                touch();
                throw replyException();
            }
            dataOut = out;
            IOException error = null;
            try {
                if (listener != null) {
                    listener.started();
                }
                long skipped = 0;
                while (skipped < streamOffset) {
                    long n = inputStream.skip(streamOffset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    out.flush();
                    if (listener != null) {
                        listener.transferred(read);
                    }
                }
                out.close();
            } catch (IOException e) {
                error = e;
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            } finally {
                dataOut = null;
                touch();
            }
            if (aborted) {
                // The server still answers the STOR (and the ABOR, when one was asked for).
                try {
                    ftp.completePendingCommand();
                    if (sendAbor) {
                        ftp.abort();
                    }
                } catch (IOException ignored) {
                }
                if (listener != null) {
                    listener.aborted();
                }
                throw new FTPAbortedException();
            }
            if (error != null) {
                if (listener != null) {
                    listener.failed();
                }
                throw new FTPDataTransferException("I/O error in data transfer", error);
            }
            boolean ok;
            try {
                ok = ftp.completePendingCommand();
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            touch();
            if (!ok) {
                throw replyException();
            }
            if (listener != null) {
                listener.completed();
            }
        }
    }

    /**
     * Stops the running data transfer, if any, by closing its connection; upload() then reports
     * it as aborted. With sendAborCommand the upload also sends ABOR once the transfer has ended.
     */
    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
        OutputStream out = dataOut;
        if (out != null) {
            sendAbor = sendAborCommand;
            aborted = true;
            out.close();
        }
    }

    /** Closes the connection at once, without sending QUIT. */
    public void abruptlyCloseCommunication() {
        OutputStream out = dataOut;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        closeQuietly();
    }

    private void closeQuietly() {
        connected = false;
        authenticated = false;
        stopNoopTimer();
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
        }
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void checkAuthenticated() {
        checkConnected();
        if (!authenticated) {
            throw new IllegalStateException("Client not authenticated");
        }
    }

    private FTPException replyException() {
        return new FTPException(ftp.getReplyString().trim());
    }

    private void touch() {
        lastActivity = System.currentTimeMillis();
    }

    private synchronized void startNoopTimer() {
        if (autoNoopTimeout <= 0 || noopTimer != null) {
            return;
        }
        final long timeout = autoNoopTimeout;
        noopTimer = new Timer("ftp-auto-noop", true);
        noopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (connected && System.currentTimeMillis() - lastActivity >= timeout) {
                        try {
                            ftp.sendNoOp();
                        } catch (IOException ignored) {
                        }
                        touch();
                    }
                }
            }
        }, timeout, timeout);
    }

    private synchronized void stopNoopTimer() {
        if (noopTimer != null) {
            noopTimer.cancel();
            noopTimer = null;
        }
    }
}
