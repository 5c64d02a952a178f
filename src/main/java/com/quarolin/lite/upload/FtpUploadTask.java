/*
 * Uploads one Resource over FTP on a background thread and reports the outcome to an
 * ITransferListener on the main thread. The constructor creates a fresh adapter with 30-second
 * connect and read timeouts and derives the remote file name. uploadToFtp reconnects, deletes any
 * existing remote file, streams the resource, and records the aborted and failed flags plus an
 * error code. onPostExecute and the cancel callbacks read those flags to choose onCompleted,
 * onAborted or onFailed. abortCurrentTransfer works on a separate thread: it stops the data
 * transfer, can delete the partial remote file, and then cancels the task.
 */
package com.quarolin.lite.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.quarolin.lite.entity.Picture;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

public class FtpUploadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = FtpUploadTask.class.getName();

    /**
     * Starts as a no-op listener so the callbacks never need a null check; set a real one before
     * execute to receive events.
     */
    private ITransferListener transferListener;
    private Resource resource;
    private FtpClientAdapter ftpClientAdapter;
    /**
     * Outcome flags are written on worker threads, by uploadToFtp and the ftp4j listener, and read
     * in the main-thread callbacks. When both are set, aborted takes priority.
     */
    private boolean aborted;
    private boolean failed;
    /**
     * One of the ITransferListener ERR_ codes; it only means something while failed is true.
     */
    private int failedReason;
    private String remoteFilename;
    private boolean isRunning;

    public FtpUploadTask(Resource resource) {
        this.resource = resource;
        this.transferListener = createEmptyTransferListener();
        ftpClientAdapter = FtpClientBuilder.build();
        ftpClientAdapter.getUnderlyingClient().getConnector().setConnectionTimeout(30);
        ftpClientAdapter.getUnderlyingClient().getConnector().setReadTimeout(30);

        // Computed once, from the resource's size and name. A null result makes uploadToFtp fail
        // with ERR_INVALID_UPLOADED_FILENAME.
        remoteFilename = UploadManager.generateUploadedFilename(resource.getSize(), resource.getName());

    }

    public void setTransferListener(ITransferListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Clears the flags so the reported outcome reflects this run only.
        isRunning = true;
        aborted = false;
        failed = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isUploaded = uploadToFtp();
        if (!isUploaded) {
            Log.w(TAG, "Failed to upload resource: " + resource.getPath());
        } else {
            Log.d(TAG, "Successfully uploaded resource: " + resource.getPath());
        }

        return isUploaded;
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        isRunning = false;
        // Expects the resource to be a PictureResource; the cast is used only to log the picture
        // id.
        Picture picture = ((PictureResource) getResource()).getPicture();
        Log.d(TAG, "onPostExecute: Task finished for picture_id: " + picture.getId());

        // Every false return from uploadToFtp sets aborted or failed first, so one of the branches
        // below fires.
        if (uploaded) {
            Log.d(TAG, "On completed called in onPostExecute");
            transferListener.onCompleted(resource, remoteFilename);
        } else {
            if (aborted) {
                transferListener.onAborted(resource, remoteFilename);
            } else if (failed) {
                transferListener.onFailed(failedReason, resource, remoteFilename);
            }
        }
    }


    @Override
    protected void onCancelled() {
        isRunning = false;
        Picture picture = ((PictureResource) getResource()).getPicture();
        Log.d(TAG, "Task cancelled, picture_id: " + picture.getId());
        // A cancelled task never reports success; it reports only an abort or a failure that was
        // flagged before cancellation.
        if (aborted) {
            transferListener.onAborted(resource, remoteFilename);
        } else if (failed) {
            transferListener.onFailed(failedReason, resource, remoteFilename);
        }
    }
    /*When aborting from the app while the upload is in progress*/
    @Override
    protected void onCancelled(Boolean aBoolean) {
        isRunning = false;
        Picture picture = ((PictureResource) getResource()).getPicture();
        Log.d(TAG, "Task cancelled, picture_id: " + picture.getId());
        // Cancelling alone reports nothing. The listener hears from this method only if
        // uploadToFtp or the ftp4j callbacks set a flag first.
        if (aborted) {
            transferListener.onAborted(resource, remoteFilename);
        } else if (failed) {
            transferListener.onFailed(failedReason, resource, remoteFilename);
        }
    }

    public boolean isRunning() {
        Log.d(TAG, "isRunning(): status: " + this.getStatus() + ", isCanceled: " + isCancelled());
        // True only between onPreExecute and a finishing callback, and false as soon as cancel()
        // is requested.
        return isRunning && !isCancelled();
    }

    public Resource getResource() {
        return resource;
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean uploadToFtp() {
        if (remoteFilename == null) {
            failed = true;
            failedReason = ITransferListener.ERR_INVALID_UPLOADED_FILENAME;
            return false;
        }

        try {
            // Disconnecting first forces connect to open a fresh socket. Connect errors are only
            // logged, because the isConnected check below decides the result.
            ftpClientAdapter.disconnect();
            ftpClientAdapter.connect();
        } catch (Exceptions.FtpAuthException e) {
            e.printStackTrace();
        } catch (Exceptions.FtpConnectException e) {
            e.printStackTrace();
        }

        // isConnected needs a login too, so missing or rejected credentials also end here as
        // ERR_CANNOT_CONNECT.
        if (!ftpClientAdapter.isConnected()) {
            ftpClientAdapter.disconnect();
            failed = true;
            failedReason = ITransferListener.ERR_CANNOT_CONNECT;
            return false;
        }

        if (resource.getInputStream() == null || remoteFilename == null) {
            failed = true;
            failedReason = ITransferListener.ERR_CANNOT_OPEN_FILE;
            ftpClientAdapter.disconnect();
            return false;
        }

        try {
            Log.d("IMPORT", "uploadToFtp, deleting existing "+remoteFilename);
            // Removes a file left by an earlier attempt under the same name. Any failure,
            // including a missing file, is logged and ignored.
            ftpClientAdapter.getUnderlyingClient().deleteFile(remoteFilename);
            Log.d("IMPORT", "uploadToFtp, successfully deleted existing "+remoteFilename);
        } catch (Exception e) {
            Log.d("IMPORT", "uploadToFtp, error deleting existing "+remoteFilename + ": "+e.getMessage());
        }

        try{
            // Sends NOOP every 30000 ms on the control channel during a long transfer.
            ftpClientAdapter.getUnderlyingClient().setAutoNoopTimeout(30000);
            // A restart point of 0 and a stream offset of 0 send the whole stream as a new file.
            // The call blocks until the transfer ends and drives the listener below.
            ftpClientAdapter.getUnderlyingClient().upload(remoteFilename, resource.getInputStream(), 0, 0, createFTPTransferListener());
        } catch (IOException e) {
            failed = true;
            failedReason = ITransferListener.ERR_FTP_TRANSFER;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        } catch (FTPIllegalReplyException e) {
            failed = true;
            failedReason = ITransferListener.ERR_FTP_TRANSFER;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        } catch (FTPException e) {
            failed = true;
            failedReason = ITransferListener.ERR_FTP_TRANSFER;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        } catch (FTPDataTransferException e) {
            failed = true;
            failedReason = ITransferListener.ERR_FTP_TRANSFER;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        } catch (FTPAbortedException e) {
            aborted = true;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        } catch (NullPointerException e) {
            failed = true;
            failedReason = ITransferListener.ERR_CANNOT_CONNECT;
            e.printStackTrace();
            ftpClientAdapter.disconnect();
            return false;
        }

        ftpClientAdapter.disconnect();
        return true;
    }

    /**
     * Aborts actual transfer.
     */
    public void abortCurrentTransfer(final boolean deleteRemote) {

        // Runs off the calling thread because aborting and deleting use the network.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.d(TAG, "In aborting FTP transfer thread... Attempting to abort the transfer");
                    Log.d("IMPORT", "abortCurrentTransfer, delete remote = " + deleteRemote);
                    // The false argument closes the data connection without sending ABOR, which
                    // makes the blocked upload call end.
                    ftpClientAdapter.getUnderlyingClient().abortCurrentDataTransfer(false);
                    FtpClientAdapter client = ftpClientAdapter;

                    if (deleteRemote) {
                        try {
                            // The upload's adapter may already be closed by uploadToFtp's error
                            // path. In that case a new adapter is built and logged in just to
                            // delete the partial file.
                            if (!client.isConnected()) {
                                Log.d("IMPORT", "abortCurrentTransfer, reconnecting");
                                client = FtpClientBuilder.build();
                                try {
                                    client.connect();
                                } catch (Exceptions.FtpAuthException e) {
                                    e.printStackTrace();
                                } catch (Exceptions.FtpConnectException e) {
                                    e.printStackTrace();
                                }
                            }
                            // If login still fails, the delete is skipped without any report.
                            if (client.isConnected()) {
                                Log.d("IMPORT", "abortCurrentTransfer, deleting remote file = " + remoteFilename);
                                client.getUnderlyingClient().deleteFile(remoteFilename);
                            }
                        } catch (FTPException e) {
                            Log.d("IMPORT", "abortCurrentTransfer, error " + e.getMessage());
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            Log.d("IMPORT", "abortCurrentTransfer, error " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Closes whichever adapter was used. cancel(false) does not interrupt the
                    // worker, so onCancelled(Boolean) runs after doInBackground returns.
                    client.disconnect();
                    FtpUploadTask.this.cancel(false);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FTPIllegalReplyException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Bridges ftp4j callbacks, which run on the uploading worker thread, to the task's listener.
     * Start and progress events are forwarded directly, while abort and failure only set flags for
     * the main-thread callbacks.
     */
    protected FTPDataTransferListener createFTPTransferListener() {
        return new FTPDataTransferListener() {

            @Override
            public void started() {
                Log.d(TAG, "ftp transfer started");
                transferListener.onStart(resource, remoteFilename);
            }

            @Override
            public void transferred(int amount) {
                Log.d(TAG, "ftp transferred " + amount);
                // amount is the size of this block, not a running total.
                transferListener.onProgress(amount, resource);
            }

            @Override
            public void completed() {
                Log.d(TAG, "ftp completed");
                /*Completion is reported from onPostExecute*/
            }

            @Override
            public void aborted() {
                Log.d(TAG, "ftp aborted");
                aborted = true;
            }

            @Override
            public void failed() {
                Log.d(TAG, "ftp failed");
                failed = true;
                failedReason = ITransferListener.ERR_FTP_TRANSFER;
            }
        };
    }

    /**
     * Creates an empty transfer listener.
     *
     * @return The empty transfer listener.
     */
    private ITransferListener createEmptyTransferListener() {
        return new ITransferListener() {
            @Override
            public void onStart(Resource resource, String remoteFilename) {}
            @Override
            public void onProgress(int transferredAmount, Resource resource) {}
            @Override
            public void onCompleted(Resource resource, String remoteFilename) {}
            @Override
            public void onAborted(Resource resource, String remoteFilename) {}
            @Override
            public void onFailed(int errorCode, Resource resource, String remoteFilename) {}
        };
    }
}
