/*
 * Connects bus requests to the server API, the local picture database and the per-list offline
 * caches, and validates local image files. Subscriber methods take request events from the Otto
 * bus and start an AsyncTask. Some do this directly and keep the last task in a field so it can be
 * cancelled; others go through ThrottledAsyncTask.doTask with one of the static task classes, and
 * each task posts or returns a result event. Server list pages share one path: each JSON item
 * passes through processPictureIncomingData, which matches it with existing database rows and
 * persists it. The page is then written into an offline manager at its absolute positions, so a
 * failed request can fall back to the last saved list. Static helpers cover deletion across upload
 * queue, FTP, API and database, image checks that persist invalid reasons, and auto-submit
 * preparation.
 */
package com.quarolin.lite.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.camera.gallery.IImage;
import com.android.camera.gallery.IImageList;
import com.android.camera.gallery.ImageManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiCombinedResponse;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.delete.DeleteLocalPicturesDispatcher;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.AlbumImageValidatedEvent;
import com.quarolin.lite.events.AlbumListLoadedEvent;
import com.quarolin.lite.events.BusEvent;
import com.quarolin.lite.events.CancelRegisterUserEvent;
import com.quarolin.lite.events.CheckEmailEvent;
import com.quarolin.lite.events.CheckUsernameEvent;
import com.quarolin.lite.events.DownloadModelReleaseErrorEvent;
import com.quarolin.lite.events.DownloadModelReleaseEvent;
import com.quarolin.lite.events.EmailCheckedEvent;
import com.quarolin.lite.events.FetchAlbumListEvent;
import com.quarolin.lite.events.FetchAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.FetchCategoriesByParentIdEvent;
import com.quarolin.lite.events.FetchCommunityStatsEvent;
import com.quarolin.lite.events.FetchEarningListEvent;
import com.quarolin.lite.events.FetchEarningsHistoryEvent;
import com.quarolin.lite.events.FetchFileCategoriesEvent;
import com.quarolin.lite.events.FetchInReviewPicturesEvent;
import com.quarolin.lite.events.FetchModelRelease;
import com.quarolin.lite.events.FetchOnlineFileEvent;
import com.quarolin.lite.events.FetchOnlineFilesListEvent;
import com.quarolin.lite.events.FetchPendingPictureEvent;
import com.quarolin.lite.events.FetchPicturePath;
import com.quarolin.lite.events.FetchPicturesEvent;
import com.quarolin.lite.events.FetchRefusedPicturesEvent;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.lite.events.GetModelReleaseImagesEvent;
import com.quarolin.lite.events.ImageDeletedEvent;
import com.quarolin.lite.events.LoadedAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.LoadedCategoriesByParentIdEvent;
import com.quarolin.lite.events.LoadedCommunityStatsErrorEvent;
import com.quarolin.lite.events.LoadedCommunityStatsEvent;
import com.quarolin.lite.events.LoadedEarningsHistoryEvent;
import com.quarolin.lite.events.LoadedEarningsListEvent;
import com.quarolin.lite.events.LoadedFileCategoriesEvent;
import com.quarolin.lite.events.LoadedInReviewPicturesEvent;
import com.quarolin.lite.events.LoadedModelRelease;
import com.quarolin.lite.events.LoadedOnlineFileEvent;
import com.quarolin.lite.events.LoadedOnlineFilesEvent;
import com.quarolin.lite.events.LoadedPendingCountEvent;
import com.quarolin.lite.events.LoadedPendingPictureEvent;
import com.quarolin.lite.events.LoadedPendingPicturesEvent;
import com.quarolin.lite.events.LoadedPicturePath;
import com.quarolin.lite.events.LoadedPicturesErrorEvent;
import com.quarolin.lite.events.LoadedPicturesEvent;
import com.quarolin.lite.events.LoadedRefusedPicturesEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.events.LoadedUploadedImageInfoEvent;
import com.quarolin.lite.events.ModelReleaseDownloadedEvent;
import com.quarolin.lite.events.ModelReleaseImagesLoadedEvent;
import com.quarolin.lite.events.PendingRequestsEvent;
import com.quarolin.lite.events.RegisterUserEvent;
import com.quarolin.lite.events.SetImportImageFileNameEvent;
import com.quarolin.lite.events.TitleCharacteristicEvent;
import com.quarolin.lite.events.TitleOriginalityCheckEvent;
import com.quarolin.lite.events.UpdateImageCategoriesEvent;
import com.quarolin.lite.events.UpdateImageDataEvent;
import com.quarolin.lite.events.UpdatePendingCountEvent;
import com.quarolin.lite.events.UpdatedImageCategoriesEvent;
import com.quarolin.lite.events.UpdatedImageDataEvent;
import com.quarolin.lite.events.UserRegisteredEvent;
import com.quarolin.lite.events.UsernameCheckedEvent;
import com.quarolin.lite.importimages.events.FetchImportAllImagesEvent;
import com.quarolin.lite.importimages.events.FetchImportAutoImagesEvent;
import com.quarolin.lite.importimages.events.FetchImportImagesEvent;
import com.quarolin.lite.importimages.events.FetchImportStatusEvent;
import com.quarolin.lite.importimages.events.FetchOlderImportImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportAllImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportAutoImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.lite.importimages.events.LoadedOlderImportImagesEvent;
import com.quarolin.lite.importimages.manager.ImportFileMatcher;
import com.quarolin.lite.importimages.manager.ImportFileMatcherFactory;
import com.quarolin.lite.importimages.models.AutoSubmittablePicturesOfflineManager;
import com.quarolin.lite.importimages.models.ImportImagesOfflineManager;
import com.quarolin.lite.models.AlbumImage;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.InReviewPicturesOfflineManager;
import com.quarolin.lite.models.OnlineFile;
import com.quarolin.lite.models.OnlineFileDetails;
import com.quarolin.lite.models.RefusedPicturesOfflineManager;
import com.quarolin.lite.models.UnfinishedPicturesOfflineManager;
import com.quarolin.lite.upload.FtpClientAdapter;
import com.quarolin.lite.upload.FtpClientBuilder;
import com.quarolin.lite.upload.UploadManager;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Instance state is limited to the bus, context, database handle and the last task of each
 * directly started request kind. The list processing, deletion and validation code is static and
 * reaches the database, bus, caches and upload manager through App.getInstance(), so those helpers
 * can be called without an instance.
 */
public class PictureManager {

    /**
     * Upper bound on the pixel count, width times height, as compared in isImageResolutionValid;
     * 10000 × 7000 is exactly 70,000,000 and still passes.
     */
    public static final long MAX_PHOTO_SIZE = 70000000;
    /**
     * Lower bound on the pixel count; 2000 × 1250 is exactly 2,500,000 and passes, while 1600 ×
     * 1200 gives 1,920,000 and is reported as WRONG_RESOLUTION.
     */
    public static final long MIN_PHOTO_SIZE = 2500000;

    public static final int THUMB_MAX_WIDTH = 250;
    public static final int THUMB_MAX_HEIGHT = 250;

    /**
     * MIME types accepted by isImageTypeValid, compared exactly with the type Commons Imaging
     * reports for the file; any other type yields INVALID_TYPE.
     */
    public static String[] VALID_IMAGE_TYPES = new String[] {
            "image/jpeg"
    };

    public static final String TAG = PictureManager.class.getCanonicalName();
    /**
     * Bus used by the inner, non-static tasks to post results; the static tasks and helpers post
     * through App.getInstance().getBus() instead.
     */
    private Bus mBus;
    /**
     * Most recent album scan; loadAlbumList cancels it before starting another, and onPostExecute
     * sets it back to null.
     */
    private AlbumTask mAlbumTask;
    /**
     * Last registration task; registerUser replaces it and cancelRegisterUser cancels it and drops
     * the reference.
     */
    private RegisterUser mRegisterTask;
    private CheckUsername mCheckUserTask;
    private CheckEmail mCheckEmailTask;
    /**
     * Each of these fields holds the last task started for its request kind, so the matching
     * subscriber can cancel it before starting a new one.
     */
    private GetModelRelease mGetModelRelease;
    private GetModelReleaseImagesTask mGetModelReleaseTask;
    private GetEarningsHistory mGetEarningsHistoryTask;
    private GetFileCategories mGetFileCategoriesTask;
    private UpdateImageCategories mUpdateImageCategoriesTask;
    private GetCategoriesById mGetCategoriesByIdTask;
    private UpdateImageData mUpdateImageDataTask;
    private GetCommunityStatsTask mCommunityStatsTask;
    private UpdatePendingCount mUpdatePendingCount;
    private DownloadModelReleaseTask downloadModelReleaseTask;
    /**
     * Database handle read once in the constructor and used by deleteImage, getPictureByCacheKey
     * and prepareForAutoSubmit; the static code fetches its own handle from App each time.
     */
    private DatabaseHandler mDbH;
    /**
     * Context whose cache directory receives downloaded model release files.
     */
    private Context mContext;
    /**
     * Gson instance shared by GetTitleOriginalityTask for turning response data into events.
     */
    private Gson gson = new Gson();

    /**
     * Requires App.getInstance() to already hold an initialised database, because the handle is
     * read here and never refreshed afterwards.
     */
    public PictureManager(Bus bus, Context context) {
        this.mBus = bus;
        this.mContext = context;
        mDbH = App.getInstance().getDatabase();
    }

    /**
     * Loads the four pending lists with a single combined request in
     * GetPendingPicturesThrottledTask; ThrottledAsyncTask.doTask receives only the task class and
     * the request event, and starts the task.
     */
    @Subscribe
    public void getPendingPictures(PendingRequestsEvent event) {
        ThrottledAsyncTask.doTask(GetPendingPicturesThrottledTask.class, event);
    }

    @Subscribe
    public void getPendingPicture(FetchPendingPictureEvent event) {
        // Loads one pending picture by server id through GetPendingPictureThrottledTask.
        ThrottledAsyncTask.doTask(GetPendingPictureThrottledTask.class, event);
    }

    @Subscribe
    public void getEarningsList(FetchEarningListEvent event) {
        // Loads one page of earnings through GetEarningsThrottledTask, which falls back to the
        // cached list on failure.
        ThrottledAsyncTask.doTask(GetEarningsThrottledTask.class, event);
    }

    @Subscribe
    public void getOnlineFilesList(FetchOnlineFilesListEvent event) {
        // Loads one page of online files through GetOnlineFilesThrottledTask, which keeps the
        // server's key order.
        ThrottledAsyncTask.doTask(GetOnlineFilesThrottledTask.class, event);
    }

    /**
     * Always cancels the running count before starting a new one. A cancelled AsyncTask skips
     * onPostExecute, so only the latest request posts LoadedPendingCountEvent.
     */
    @Subscribe
    public void updatePendingCount(UpdatePendingCountEvent event) {
        if (mUpdatePendingCount != null)
            mUpdatePendingCount.cancel(true);

        mUpdatePendingCount = new UpdatePendingCount();
        mUpdatePendingCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the picture again by local id, so deletion works on the stored row and not on the
     * caller's copy. Null pictures, unknown ids and id 0 are ignored without an event. Otherwise
     * deleteImagesSync runs on the calling thread and posts one ImageDeletedEvent.
     */
    public void deleteImage(Picture picture) {
        if (picture == null)
            return;

        Picture dbPicture = mDbH.getPicture(picture.getId());

        if (dbPicture == null || dbPicture.getId() == 0)
            return;

        List<Integer> deletionList = new ArrayList<>();
        deletionList.add(dbPicture.getId());

        deleteImagesSync(deletionList);
    }

    /**
     * Cancels the running request only when the new event equals the one it serves. A different
     * event leaves the older task running while the field moves to the new task, so both results
     * are posted.
     */
    @Subscribe
    public void loadNextModels(FetchModelRelease event) {
        if (mGetModelRelease != null && event.equals(mGetModelRelease.event)) {
            mGetModelRelease.cancel(true);
        }

        mGetModelRelease = new GetModelRelease();
        mGetModelRelease.event = event;
        mGetModelRelease.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same replace-on-equal rule as loadNextModels; the reply carries the username it was checked
     * for.
     */
    @Subscribe
    public void checkUsername(CheckUsernameEvent event) {
        if (mCheckUserTask != null && event.equals(mCheckUserTask.event)) {
            mCheckUserTask.cancel(true);
        }

        mCheckUserTask = new CheckUsername();
        mCheckUserTask.event = event;
        mCheckUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same replace-on-equal rule; EmailCheckedEvent carries only the response, not the address
     * that was checked.
     */
    @Subscribe
    public void checkEmail(CheckEmailEvent event) {
        if (mCheckEmailTask != null && event.equals(mCheckEmailTask.event)) {
            mCheckEmailTask.cancel(true);
        }

        mCheckEmailTask = new CheckEmail();
        mCheckEmailTask.event = event;
        mCheckEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A repeated identical request cancels the one in flight and starts again; cancelRegisterUser
     * can stop whichever task the field holds at that moment.
     */
    @Subscribe
    public void registerUser(RegisterUserEvent event) {
        if (mRegisterTask != null && event.equals(mRegisterTask.event)) {
            mRegisterTask.cancel(true);
        }

        mRegisterTask = new RegisterUser();

        mRegisterTask.event = event;

        mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Setting the field to null after cancelling makes a second cancel do nothing, and the next
     * registerUser finds no earlier event to compare with.
     */
    @Subscribe
    public void cancelRegisterUser(CancelRegisterUserEvent event) {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
    }

    /**
     * Any new album request cancels the previous scan, whatever its bucket. The old AlbumTask
     * stops at its next isCancelled check and, being cancelled, posts no AlbumListLoadedEvent.
     */
    @Subscribe
    public void loadAlbumList(FetchAlbumListEvent event) {
        if (mAlbumTask != null)
            mAlbumTask.cancel(true);

        mAlbumTask = new AlbumTask();
        mAlbumTask.event = event;
        mAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads details of one online file, served from the App's in-memory map when already known.
     */
    @Subscribe
    public void getOnlineFile(FetchOnlineFileEvent event) {
        ThrottledAsyncTask.doTask(GetOnlineFileThrottledTask.class, event);
    }

    /**
     * Always cancels the previous images task. That task posts its event from doInBackground, so
     * cancel only prevents the post if it arrives before that point.
     */
    @Subscribe
    public void getModelReleaseImages(GetModelReleaseImagesEvent event) {
        if (mGetModelReleaseTask != null)
            mGetModelReleaseTask.cancel(true);

        mGetModelReleaseTask = new GetModelReleaseImagesTask(event.modelReleaseId, event.page);
        mGetModelReleaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replace-on-equal rule; onPostExecute clears the field when a history load finishes.
     */
    @Subscribe
    public void getEarningsHistory(FetchEarningsHistoryEvent event) {
        if (mGetEarningsHistoryTask != null && event.equals(mGetEarningsHistoryTask.event)){
            mGetEarningsHistoryTask.cancel(true);
        }

        mGetEarningsHistoryTask = new GetEarningsHistory();
        mGetEarningsHistoryTask.event = event;
        mGetEarningsHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replace-on-equal rule; onPostExecute clears the field when a categories load finishes.
     */
    @Subscribe
    public void getFileCategories(FetchFileCategoriesEvent event) {
        if (mGetFileCategoriesTask != null && event.equals(mGetFileCategoriesTask.event)) {
            mGetFileCategoriesTask.cancel(true);
        }

        mGetFileCategoriesTask = new GetFileCategories();
        mGetFileCategoriesTask.event = event;
        mGetFileCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requires event.picture to be set, because its id is read here for the log line before the
     * task starts.
     */
    @Subscribe
    public void updateImageCategories(UpdateImageCategoriesEvent event) {
        if (mUpdateImageCategoriesTask != null && event.equals(mUpdateImageCategoriesTask.event)) {
            mUpdateImageCategoriesTask.cancel(true);
        }

        Log.d("Services2WorkersMigrate", "Set file categories, id: " + event.picture.getId());
        mUpdateImageCategoriesTask = new UpdateImageCategories();
        mUpdateImageCategoriesTask.event = event;
        mUpdateImageCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replace-on-equal rule; the task reads the local category table only and makes no API call.
     */
    @Subscribe
    public void getCategoriesByParentId(FetchCategoriesByParentIdEvent event) {
        if (mGetCategoriesByIdTask != null && event.equals(mGetCategoriesByIdTask.event)) {
            mGetCategoriesByIdTask.cancel(true);
        }

        mGetCategoriesByIdTask = new GetCategoriesById();
        mGetCategoriesByIdTask.event = event;
        mGetCategoriesByIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requires event.picture to be set, because its id is read for the log line before the task
     * starts.
     */
    @Subscribe
    public void updateImageData(UpdateImageDataEvent event) {
        if (mUpdateImageDataTask != null && event.equals(mUpdateImageDataTask.event)) {
            mUpdateImageDataTask.cancel(true);
        }

        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " UploadFileInfo: " + event.picture.getId());
        mUpdateImageDataTask = new UpdateImageData();
        mUpdateImageDataTask.event = event;
        mUpdateImageDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Always cancels the previous stats request, so a cancelled one posts neither the stats nor
     * the error event.
     */
    @Subscribe
    public void getCommunityStats(FetchCommunityStatsEvent event) {
        if (mCommunityStatsTask != null)
            mCommunityStatsTask.cancel(true);

        mCommunityStatsTask = new GetCommunityStatsTask(event);
        mCommunityStatsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancelling the previous download makes its copy loop stop and its partial file be deleted;
     * it posts no error event for the cancel.
     */
    @Subscribe
    public void downloadModelRelease(DownloadModelReleaseEvent event) {
        if (downloadModelReleaseTask != null) {
            downloadModelReleaseTask.cancel(true);
        }

        downloadModelReleaseTask = new DownloadModelReleaseTask(event);
        downloadModelReleaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes true to getPathSizeSmall when the app reports no active connection, and false
     * otherwise.
     */
    public String getPictureThumbPath(Picture picture) {
        return picture.getPathSizeSmall(!App.getInstance().isConnectionActive());
    }

    /**
     * Resolves the path on a pool thread and posts it together with event.thumbView; earlier
     * requests are not cancelled, so replies may arrive in any order.
     */
    @Subscribe
    public void getPictureThumbPath(FetchPicturePath event) {
        new GetPictureThumbPathTask(event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each check starts its own task and earlier checks are not cancelled, so replies may arrive
     * in any order.
     */
    @Subscribe
    public void getTitleOriginality(TitleOriginalityCheckEvent event) {
        new GetTitleOriginalityTask(event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches one server image with the database and returns the row it ends up in. Candidates are
     * found by server id (P1) and by import site plus site id (P2); P2 wins, and a different P1
     * row is deleted as a duplicate. With neither, the uploaded file name is tried. A matched row
     * that is still new, or uploaded without an import site, is returned as is, without applying
     * the JSON. Otherwise the JSON is applied and the row persisted. On JSONException the method
     * returns localPicture as it stood, null if parsing failed before a row was chosen.
     */
    public static Picture processPictureIncomingData(JSONObject pictureJsonObject) {
        Picture localPicture = null;

        try {
            DatabaseHandler db = App.getInstance().getDatabase();

            // 0 stands for no server id; only a positive id is used for matching below.
            int serverId = 0;
            if (pictureJsonObject.has("ImageId")) {
                serverId = pictureJsonObject.getInt("ImageId");
            }

            // A missing Import object becomes an empty one, so the has() checks below leave site,
            // site id and date null.
            JSONObject importObj = pictureJsonObject.has("Import") ? pictureJsonObject.getJSONObject("Import") : new JSONObject();

            String importSite = null;
            String siteImageId = null;
            String importDate = null;
            String uploadedFileName = null;

            if (importObj.has("Site")) {
                importSite = importObj.getString("Site");
            }

            if (importObj.has("SiteId")) {
                siteImageId = importObj.getString("SiteId");
            }

            if (importObj.has("Date")) {
                importDate = importObj.getString("Date");
            }

            // isNull also counts a JSON null as absent, which has() alone would not, so a null
            // FileName does not become the text "null".
            if (!pictureJsonObject.isNull("FileName")) {
                uploadedFileName = pictureJsonObject.getString("FileName");
            }

            // incoming data may contain duplicates, we check if both picture are exactly the same, if not
            // we discard one of them
            Picture existingLocalPictureP1 = null;
            if (serverId > 0) {
                // try to match by server id
                existingLocalPictureP1 = db.getPictureByServerId(serverId);
                if (existingLocalPictureP1 == null) {
                    Log.d("IMPORT", "processPictureIncomingData found server id " + serverId + ", local image p1 not found");
                } else {
                    Log.d("IMPORT", "processPictureIncomingData found server id " + serverId + ", found local p1 image " + existingLocalPictureP1.getId());
                }
            }

            Picture existingLocalPictureP2 = null;
            if (importSite != null && siteImageId != null) {
                // try to match by site image id
                existingLocalPictureP2 = db.getPictureByImportSiteAndId(importSite, siteImageId);
                if (existingLocalPictureP2 == null) {
                    Log.d("IMPORT", "processPictureIncomingData found site image id " + siteImageId + ", local image p2 not found");
                } else {
                    Log.d("IMPORT", "processPictureIncomingData found site image id " + siteImageId + ", found local image p2 " + existingLocalPictureP2.getId());
                }
            }

            // Example: P1 is row 7 and P2 is row 9; row 7 is deleted and row 9 receives the server
            // data. When both resolve to row 9, nothing is deleted.
            Picture existingLocalPicture = null;
            if (existingLocalPictureP2 != null) {
                existingLocalPicture = existingLocalPictureP2;

                // do a sanity check
                if (existingLocalPictureP1 != null && existingLocalPictureP1.getId() != existingLocalPictureP2.getId()) {
                    Log.d(TAG, "Found incoming image both by id and site image id, discarding one of them");
                    Log.d("IMPORT", "processPictureIncomingData delete picture " + existingLocalPictureP1.getId());
                    db.deletePicture(existingLocalPictureP1.getId());
                }
            } else if (existingLocalPictureP1 != null) {
                // at least we found one
                existingLocalPicture = existingLocalPictureP1;
            }

            // Last attempt, for uploads that are not yet linked to a server id or an import id.
            if (existingLocalPicture == null && uploadedFileName != null) {
                existingLocalPicture = db.getPictureByUploadedFilename(uploadedFileName);
            }

            if (existingLocalPicture != null) {
                if (existingLocalPicture.isNew() || (existingLocalPicture.getImportSite() == null && existingLocalPicture.isUploaded())) {
                    // picture is not processed yet, skip it
                    Log.d("IMPORT", "processPictureIncomingData: [" + existingLocalPicture.getId() + "] is not processed (" + existingLocalPicture.getState() + "), skipping");
                    return existingLocalPicture;
                } else {
                    localPicture = existingLocalPicture;
                }
            } else {
            	Log.d("IMPORT", "processPictureIncomingData: create new picture for server id "+ serverId + " and siteimageid = "+siteImageId);
                // A new row has id 0 here; persistPicture writes back the id the database assigns.
                localPicture = new Picture();
            }

            // matchLocalPicture runs before fromJson, so when it swaps in the row already linked
            // to a local file, the server data is applied to that row and not to the candidate.
            localPicture = matchLocalPicture(localPicture, importSite, importDate);
            localPicture.fromJson(pictureJsonObject);
            localPicture = persistPicture(localPicture);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("IMPORT", "processPictureIncomingData: picture could not be inserted in DB: " + pictureJsonObject.toString());
        }

        return localPicture;
    }

    /**
     * Links an imported server image to a photo on the device. Pictures that already have a photo
     * path, or that lack import site or date, come back unchanged. Otherwise the site's matcher
     * looks for a local file by import date. When a database row already owns that file, that row
     * is returned instead, and the passed picture is deleted only if it was a different stored row
     * (id above 0); a new picture with id 0 is simply replaced.
     */
    public static Picture matchLocalPicture(Picture picture, String importSite, String importDate) {
        if (!StringUtils.isEmpty(picture.getPhotoPath())) {
            Log.d("IMPORT", "matchLocalPicture: picture already has a photo path: " + picture.getPhotoPath());
        } else if (importSite != null && importDate != null) {
            // The factory may return null for a site, which leaves the picture unmatched.
            ImportFileMatcher matcher = ImportFileMatcherFactory.getImportFileMatcher(App.getInstance().getApplicationContext(), importSite);

            if (matcher != null) {
                IImage matchedPhoto = matcher.getLocalFile(importSite, importDate);
                if (matchedPhoto == null) {
                    Log.d("IMPORT", "matchLocalPicture: no local photo for " + importDate);
                } else {
                    DatabaseHandler db = App.getInstance().getDatabase();
                    String photoPath = matchedPhoto.getDataPath();
                    Picture existingLocalPicture = db.getPictureByPhotoPath(photoPath);
                    if (existingLocalPicture != null) {
                        Log.d("IMPORT", "matchLocalPicture: matched against local photo " + photoPath + " and db image " + existingLocalPicture.getId());
                        if (picture.getId() > 0 && picture.getId() != existingLocalPicture.getId()) {
                            // sanity check, should not happen
                            Log.d("IMPORT", "matchLocalPicture: deleting picture " + picture.getId() + " and keeping picture " + existingLocalPicture.getId());
                            db.deletePicture(picture.getId());
                        }
                        // use the existing picture linked to the local file
                        picture = existingLocalPicture;
                    } else {
                        Log.d("IMPORT", "matchLocalPicture: matched against local photo " + photoPath + " but no image found in DB");
                    }
                }
            }
        }

        return picture;
    }

    /**
     * Stores the row with updatePicture(false, ...) and writes back the id it returns, so a new
     * picture with id 0 leaves with its database id.
     */
    public static Picture persistPicture(Picture picture) {
        DatabaseHandler db = App.getInstance().getDatabase();
        picture.setId(db.updatePicture(false, picture));

        return picture;
    }

    /**
     * Deletes one id at a time on the calling thread and posts an ImageDeletedEvent for each. An
     * id with no row still posts, with a null picture and success false, because doDeleteImage
     * returns false for null.
     */
    public static void deleteImagesSync(List<Integer> pictureIds) {
        for (Integer pictureId : pictureIds) {
            DatabaseHandler db = App.getInstance().getDatabase();
            Picture picture = db.getPicture(pictureId);
            boolean success = doDeleteImage(picture);
            ImageDeletedEvent event = new ImageDeletedEvent(picture, success);
            App.getInstance().getBus().post(event);
        }
    }

    /**
     * Deletes the uploaded FTP file, cancels the import and deletes the image on the server through the API.
     * If the server could not be reached, the picture is only marked as deleted locally and
     * handed to {@link DeleteLocalPicturesDispatcher}.
     */
    private static boolean doDeleteImage(Picture picture) {
        if (picture == null) {
            return false;
        }

        String fileName = picture.getUploadedFileName();
        String site = picture.getImportSite();
        String siteImageId = picture.getImportSiteImageId();

        boolean success = false;
        boolean retry = false;

        // A picture still in state NEW may sit in the upload queue; it is cancelled there before
        // any remote deletion below.
        if (picture.getState() == Picture.State.NEW) {
            UploadManager uploadManager = App.getInstance().getUploadManager();
            if (uploadManager.has(picture)) {
                Log.d("IMPORT", "deleteImage: [" + picture.getId() + "] cancel FTP upload");
                uploadManager.cancel(picture);
            }
        }

        // A stored uploaded file name means a file may exist on the FTP server. The client is
        // disconnected and reconnected so the delete runs on a new connection, then disconnected
        // again whether the delete worked or not. An FTP failure is only logged and changes
        // neither success nor retry.
        if (!StringUtils.isEmpty(fileName)) {
            FtpClientAdapter client = FtpClientBuilder.build();
            FTPClient currentClient = client.getUnderlyingClient();
            if (currentClient != null) {
                try {
                    client.disconnect();
                    Log.d("IMPORT", "deleteImage: [" + picture.getId() +"] delete file from FTP, name = " + fileName);
                    client.connect();
                    currentClient.deleteFile(fileName);
                    Log.d(TAG, "deleteImage: FTP file deleted: " + fileName);
                    Log.d("IMPORT", "deleteImage: [" + picture.getId() + "] delete success, name = "+ fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "deleteImage: Failed to delete remote file: " + fileName);
                    Log.d("IMPORT", "deleteImage: [" + picture.getId() +"] delete error " + e.getMessage());
                }
                client.disconnect();
            }
        }

        // Imported pictures are cancelled on the import API. A missing response or connection
        // error sets retry, a success sets success. Any other failure leaves both false, so the
        // server id steps below still run.
        if (site != null) {
            Log.d(TAG, "DeleteImageTask: cancel api import");
            ApiResponse response = Connection.cancelImportImage(site, siteImageId);

            if (response == null || response.isConnectionError()) {
                retry = true;
                Log.w(TAG, "DeleteImageTask: Error cancelling picture with site id: " + siteImageId);
            } else if (response.isSuccess()) {
                success = true;
            }
        }

        int serverId = picture.getServerId();

        // Runs only while nothing has decided the outcome: a picture with no server id but an
        // uploaded file asks the API whether the file was accepted meanwhile. On success the
        // returned ImageId feeds the delete below, and a JSON error sets retry.
        if (!retry && !success && serverId == 0 && !StringUtils.isEmpty(fileName)) {
            Log.d("Services2WorkersMigrate", "doDeleteImage: GetUploadedFileInfo: " + picture.getId());
            ApiResponse apiResponse = Connection.getUploadedFileInfo(fileName);

            if (apiResponse == null || apiResponse.isConnectionError()) {
                Log.w(TAG, "DeleteImageTask: Error checking picture with name: " + fileName);
                retry = true;
            } else if (apiResponse.isSuccess()) {
                try {
                    serverId = apiResponse.data.getInt("ImageId");
                    Log.d("Services2WorkersMigrate", "doDeleteImage: GetUploadedFileInfo: server id for " + picture.getId() + ": " + serverId);
                    Log.d(TAG, "DeleteImageTask: Picture was accepted meanwhile, calling API delete: " + fileName + ", serverID: " + serverId);
                } catch (JSONException exc) {
                    Log.d(TAG, "DeleteImageTask: Check API failed for: " + fileName + ", serverID: " + serverId);
                    exc.printStackTrace();
                    retry = true;
                }
            }
        }

        // Deletes the server image when a server id is known, either stored on the picture or
        // found just above; a missing response or connection error sets retry.
        if (!retry && !success && serverId > 0) {
            Log.d("Services2WorkersMigrate", "DeleteImageTask: delete picture " + picture.getId());
            ApiResponse response = Connection.deletePendingImage(serverId);
            if (response == null || response.isConnectionError()) {
                retry = true;
            } else if (response.isSuccess()) {
                success = true;
            }
        }

        // Outcomes: success removes the row; retry without success marks it deleted locally and
        // starts DeleteLocalPicturesDispatcher now. Neither, for example a picture never uploaded
        // or an API refusal, also removes the row outright. The return value is success alone, so
        // a purely local deletion reports false.
        if (!success && retry) {
            App.getInstance().getDatabase().deletePictureLocally(picture);
            Log.d("Services2WorkersMigrate", "Start DeleteLocalPicturesDispatcher after delete picture");
            DeleteLocalPicturesDispatcher.runNow(App.getInstance().getApplicationContext());
        } else {
            App.getInstance().getDatabase().deletePicture(picture.getId());
        }

        // The local cache and the unfinished offline list are updated in every outcome, so the
        // picture leaves the cached lists even while a server delete is still pending.
        App.getInstance().getLocalCache().deleteImageInCache(picture);

        UnfinishedPicturesOfflineManager pictureManager = UnfinishedPicturesOfflineManager.getInstance();
        // When remove reports true, the stored count is lowered by one and the list saved, so
        // count and contents change together.
        if (pictureManager.remove(picture)) {
            Log.d(TAG, "DeleteImageTask: Removed offline " + picture.getId());
            pictureManager.setListCount(pictureManager.getListCount() - 1);
            pictureManager.saveList();
        } else {
            Log.d(TAG, "DeleteImageTask: Did NOT remove offline " + picture.getId());
        }

        Log.d(TAG, "DeleteImageTask: delete picture " + picture.getId() + ", deleted: " + success + ", retry: " + retry);
        return success;
    }

    @Subscribe
    public void setImportImageFileName(SetImportImageFileNameEvent event) {
        // Sends the uploaded file name of an imported image through
        // SetImportImageFileNameThrottledTask.
        ThrottledAsyncTask.doTask(SetImportImageFileNameThrottledTask.class, event);
    }

    @Subscribe
    public void getImportStatus(FetchImportStatusEvent event) {
        // Loads the import status of one site through GetImportStatusThrottledTask.
        ThrottledAsyncTask.doTask(GetImportStatusThrottledTask.class, event);
    }

    /**
     * Performs the request on the calling thread, processes the page with processAutoSubmittable
     * (which updates the offline manager) and copies the request params onto the result.
     */
    public static LoadedAutoSubmittablePicturesEvent getAutoSubmittableImagesSync(FetchAutoSubmittablePicturesEvent event) {
        ApiResponse response = Connection.getAutoSubmittableImages(event.page, event.itemsPerPage, event.loadFromStart);
        LoadedAutoSubmittablePicturesEvent result = processAutoSubmittable(event, response);
        result.setParams(event.getParams());

        return result;
    }

    @Subscribe
    public void getAutoSubmittableImagesAsync(FetchAutoSubmittablePicturesEvent event) {
        ThrottledAsyncTask.doTask(GetAutoSubmittableImagesThrottledTask.class, event);
    }

    /**
     * Builds the filters for getImportImages: Site, Page and PageSize always, MinImportId and
     * MaxImportId only when above 0, Status as the enum constant name when set. Example: page 2
     * with 30 per page and no bounds sends Site, Page=2 and PageSize=30 only.
     */
    public static LoadedImportImagesEvent getImportImagesSync(FetchImportImagesEvent event) {
        Map<String, String> filters = new HashMap<>();
        filters.put("Site", event.site);
        filters.put("Page", String.valueOf(event.page));
        filters.put("PageSize", String.valueOf(event.itemsPerPage));
        if (event.minImportId > 0) {
        	filters.put("MinImportId", String.valueOf(event.minImportId));
        }
        if (event.maxImportId > 0) {
        	filters.put("MaxImportId", String.valueOf(event.maxImportId));
        }
        if (event.importStatus != null) {
        	filters.put("Status", event.importStatus.name());
        }
        ApiResponse response = Connection.getImportImages(filters, event.loadFromStart);

        LoadedImportImagesEvent result = processImportImages(event, response);
        result.setParams(event.getParams());

        return result;
    }

    @Subscribe
    public void getImportImagesAsync(FetchImportImagesEvent event) {
        ThrottledAsyncTask.doTask(GetImportImagesThrottledTask.class, event);
    }

    /**
     * The API response is not inspected; an empty LoadedOlderImportImagesEvent is returned either
     * way, so it signals that the call finished, not that it succeeded.
     */
    public static LoadedOlderImportImagesEvent fetchOlderImportImagesSync(FetchOlderImportImagesEvent event) {
    	Connection.fetchOlderImportImages(event.site);
        return new LoadedOlderImportImagesEvent();
    }

    @Subscribe
    public void fetchOlderImportImagesAsync(FetchOlderImportImagesEvent event) {
        ThrottledAsyncTask.doTask(FetchOlderImportImagesThrottledTask.class, event);
    }

    @Subscribe
    public void getUnfinishedPictures(FetchUnfinishedPicturesEvent event) {
        ThrottledAsyncTask.doTask(GetUnfinishedPicturesThrottledTask.class, event);
    }

    /**
     * Replaces each picture still in the new state with the current database row of the same id,
     * in place. Rows in other states keep the object built from the server response.
     */
    protected static void syncLocalPicturesWithDb(List<Picture> pictures) {
        DatabaseHandler db = App.getInstance().getDatabase();

        for (int i = 0; i < pictures.size(); i++) {
            Picture pic = pictures.get(i);
            if (pic.isNew()) {
                // get newest version of the picture from the DB
                Picture newPic = db.getPicture(pic.getId());
                pictures.set(i, newPic);
            }
        }
    }

    /**
     * Overload that also updates the unfinished offline manager; only UpdatePendingCount calls the
     * three-argument form with false.
     */
    private static LoadedPicturesEvent processUnfinished(FetchPicturesEvent event, ApiResponse response) {
        return processUnfinished(event, response, true);
    }

    /**
     * Compares two pages position by position on server id. Different sizes, a null entry, a
     * server id of 0 on either side, a mismatch, or any exception all count as changed. Example:
     * [11, 12] against [11, 13] is changed, [11, 12] against [11, 12] is not.
     */
    private static boolean listChanged(List<Picture> list1, List<Picture> list2) {
        if (list1.size() != list2.size())
            return true;
        try {
            for (int i = 0; i < list1.size(); i++) {
                Picture p1 = list1.get(i);
                Picture p2 = list2.get(i);
                if (p1 == null || p2 == null || p1.getServerId() == 0 || p2.getServerId() == 0) {
                    return true; // one list has empty images
                } else if (p1.getServerId() != p2.getServerId()) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return true;
        }
        return false;
    }

    /**
     * Builds the unfinished list. Each item is tagged Status Unfinished before matching, and
     * locally deleted or submitted pictures are left out. With updateOfflineManagers set, a
     * changed first page clears the offline list, and the page is written at its absolute
     * positions and saved with the new total. Page 1 is prefixed with local unprocessed pictures
     * not already present. A failed request or bad JSON returns the whole offline list as page 1,
     * with its size as total.
     */
    private static LoadedPicturesEvent processUnfinished(FetchPicturesEvent event, ApiResponse response, boolean updateOfflineManagers) {
        DatabaseHandler db = App.getInstance().getDatabase();
        List<Picture> images = new ArrayList<>();
        UnfinishedPicturesOfflineManager pictureManager = UnfinishedPicturesOfflineManager.getInstance();
        // Read before the server items are processed; it is subtracted from the server total
        // below.
        int locallyDeleted = db.getLocallyDeletedPicturesCount();
        if (response != null && response.isSuccess()) {
            try {
                JSONArray array = response.data.getJSONArray("UnfinishedFiles");
                int serverCount = response.data.getInt("UnfinishedFilesCount");
                List<Picture> newImages = new ArrayList<>();
                List<Picture> currentUnfinished = pictureManager.getOfflinePictures(event.page, event.itemsPerPage);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    jsonObject.put("Status", "Unfinished");
                    Picture picture = processPictureIncomingData(jsonObject);
                    if (picture != null && !picture.isLocallyDeleted() && !picture.isSubmitted()) {
                        images.add(picture);
                        newImages.add(picture);
                    }
                }
                if (updateOfflineManagers) {
                    // Only page 1 decides whether the cached list is stale; later pages overwrite
                    // their slots without clearing.
                    if (event.page == 1) {
                        boolean changed = listChanged(newImages, currentUnfinished);
                        if (changed) {
                            Log.d(TAG, "Unfinished list changed");
                            pictureManager.clearList();
                        } else {
                            Log.d(TAG, "Unfinished list did not change");
                        }
                    }
                    for (int i = 0; i < newImages.size(); i++) {
                        // Absolute slot is (page - 1) * itemsPerPage + i; page 3 with 20 per page
                        // writes slots 40 to 59.
                        pictureManager.set(((event.page - 1) * event.itemsPerPage) + i, newImages.get(i));
                    }
                }
                int unprocessedCount = db.getUnprocessedPicturesCount();
                // Local unprocessed pictures, up to the "500" limit passed as text, are merged
                // into page 1 only, in front of the server items, skipping those the list already
                // contains by Picture.equals.
                List<Picture> localUnprocessed = db.getUnprocessedPictures("500");
                if (event.page == 1) {
                    List<Picture> list = new ArrayList<>();
                    for (Picture p : localUnprocessed) {
                        if (!images.contains(p)) {
                            list.add(p);
                        }
                    }
                    list.addAll(images);
                    images = list;
                }

                // Example: 30 on the server, 2 deleted locally but still counted by the server,
                // and 5 local unprocessed give a total of 33.
                int cachedTotal = serverCount - locallyDeleted + unprocessedCount;
                if (updateOfflineManagers) {
                    pictureManager.setListCount(cachedTotal);
                    pictureManager.saveList();
                }
                // Runs after the offline manager was saved, so the saved list keeps the objects
                // built from the response while the returned list holds refreshed rows for new
                // pictures.
                syncLocalPicturesWithDb(images);

                Log.d(TAG, "processUnfinished(): Unfinished server count: " + serverCount);
                Log.d(TAG, "processUnfinished(): Unfinished locally deleted count: " + locallyDeleted);
                Log.d(TAG, "processUnfinished(): Unfinished local count: " + unprocessedCount);
                Log.d(TAG, "processUnfinished(): Unfinished total count: " + cachedTotal);

                return new LoadedPicturesEvent(images,
                        event.page,
                        cachedTotal,
                        calculateHasMore(serverCount, event.page, event.itemsPerPage));
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        // Fallback for a failed request or malformed JSON: every cached picture as a single page,
        // with hasMore false.
        List<Picture> offlinePictures = pictureManager.getOfflinePictures(); // try to fetch all pictures
        int offlineCount = offlinePictures.size();
        return new LoadedPicturesEvent(offlinePictures, 1, offlineCount, false);
    }

    /**
     * Same shape as processUnfinished, but the offline manager is always updated, items keep their
     * own status, and only locally deleted pictures are left out. On page 1, database pictures
     * flagged auto-submittable and not already present are prepended and counted in localCount, so
     * the total is localCount plus serverCount: 4 local extras and 25 on the server give 29. The
     * failure result keeps the requested page and passes true as the last constructor flag, where
     * success passes false.
     */
    private static LoadedAutoSubmittablePicturesEvent processAutoSubmittable(FetchAutoSubmittablePicturesEvent event, ApiResponse response) {
        DatabaseHandler db = App.getInstance().getDatabase();
        List<Picture> images = new ArrayList<>();
        AutoSubmittablePicturesOfflineManager pictureManager = AutoSubmittablePicturesOfflineManager.getInstance();

        if (response != null && response.isSuccess()) {
            try {
                JSONArray array = response.data.getJSONArray("Images");
                int serverCount = response.data.getInt("ImagesCount");
                List<Picture> newImages = new ArrayList<>();
                List<Picture> currentImages = pictureManager.getOfflinePictures(event.page, event.itemsPerPage);
                int localCount = 0;

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Picture picture = processPictureIncomingData(jsonObject);
                    if (picture == null) {
                        RemoteLog.d(TAG, "Auto submittable image could not be inserted in DB");
                    } else if (!picture.isLocallyDeleted()) {
                        images.add(picture);
                        newImages.add(picture);
                    }
                }
                if (event.page == 1) {
                    boolean changed = listChanged(newImages, currentImages);
                    if (changed) {
                        Log.d(TAG, "Auto submittable images list changed");
                        pictureManager.clearList();
                    } else {
                        Log.d(TAG, "Auto submittable images list did not change");
                    }
                }
                for (int i = 0; i < newImages.size(); i++) {
                    pictureManager.set(((event.page - 1) * event.itemsPerPage) + i, newImages.get(i));
                }
                if (event.page == 1) {
                    List<Picture> autoSubmittableImages = db.getAutoSubmittablePictures();
                    List<Picture> list = new ArrayList<>();
                    for (Picture p : autoSubmittableImages) {
                        if (!images.contains(p)) {
                            list.add(p);
                            localCount++;
                        }
                    }
                    list.addAll(images);
                    images = list;
                }
                int totalCount = localCount + serverCount;
                pictureManager.setListCount(totalCount);
                pictureManager.saveList();

                syncLocalPicturesWithDb(images);

                return new LoadedAutoSubmittablePicturesEvent(images,
                        event.page,
                        totalCount,
                        calculateHasMore(serverCount, event.page, event.itemsPerPage),
                        false);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        List<Picture> offlinePictures = pictureManager.getOfflinePictures(); // try to fetch all pictures
        int offlineCount = offlinePictures.size();
        return new LoadedAutoSubmittablePicturesEvent(offlinePictures, event.page, offlineCount, false, true);
    }

    /**
     * Handles one page of import images for event.site. All matched pictures are kept, locally
     * deleted ones included, and the total is the server count alone. The failure path returns the
     * offline list for the site as page 1, with usingOfflineData true and hasMore false.
     */
    private static LoadedImportImagesEvent processImportImages(FetchImportImagesEvent event, ApiResponse response) {
        List<Picture> images = new ArrayList<>();
        ImportImagesOfflineManager pictureManager = ImportImagesOfflineManager.getInstance(event.site);
        if (response != null && response.isSuccess()) {
            try {
            	if (event.site != null && event.page == 1
            			&& event.minImportId == 0 && event.maxImportId == 0 && event.importStatus == null) {
            		// Only an unfiltered first page of a named site runs cleanupImportImages, so
            		// later pages or filtered requests leave the site's existing rows in place.
            		App.getInstance().getDatabase().cleanupImportImages(event.site);
            	}
            	
                JSONArray array = response.data.getJSONArray("Images");
                int serverCount = response.data.getInt("ImagesCount");
                List<Picture> newImages = new ArrayList<>();
                List<Picture> currentImages = pictureManager.getOfflinePictures(event.page, event.itemsPerPage);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Picture picture = processPictureIncomingData(jsonObject);
                    if (picture == null) {
                        RemoteLog.d(TAG, "Import image could not be inserted in DB");
                    } else {
                        images.add(picture);
                        newImages.add(picture);
                    }
                }
                if (event.page == 1) {
                    boolean changed = listChanged(newImages, currentImages);
                    if (changed) {
                        Log.d(TAG, "Imported images list changed");
                        pictureManager.clearList();
                    } else {
                        Log.d(TAG, "Imported images list did not change");
                    }
                }
                for (int i = 0; i < newImages.size(); i++) {
                    pictureManager.set(((event.page - 1) * event.itemsPerPage) + i, newImages.get(i));
                }
                pictureManager.setListCount(serverCount);
                pictureManager.saveList();
                
                syncLocalPicturesWithDb(images);
                
                return createLoadedImportImagesEvent(
                		event,
                		false,
                		response, 
                		images, 
                		event.page,
                		serverCount, 
                		calculateHasMore(serverCount, event.page, event.itemsPerPage),
                		event.importStatus);

            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        List<Picture> offlinePictures = pictureManager.getOfflinePictures(); // try to fetch all pictures

        return createLoadedImportImagesEvent(
        		event,
        		true,
        		response, 
                offlinePictures, 
                1, 
                offlinePictures.size(), 
                false,
                event.importStatus);
    }

    /**
     * Picks the result class by the request's runtime class, checked in this order:
     * FetchImportAllImagesEvent, then FetchImportAutoImagesEvent, then the plain
     * LoadedImportImagesEvent. All three receive the same arguments, including the request itself.
     */
    private static LoadedImportImagesEvent createLoadedImportImagesEvent(
    		FetchImportImagesEvent event,
    		boolean usingOfflineData,
    		ApiResponse response,
    		List<Picture> pictures,
    		int page,
    		int totalCount,
    		boolean hasMore,
    		 Picture.ImportStatus importStatus) {
    	
    	final LoadedImportImagesEvent result;
    	if (event instanceof FetchImportAllImagesEvent) {
    		result = new LoadedImportAllImagesEvent(
    				event, 
    				usingOfflineData, 
    				event.site, 
                    response, 
                    pictures, 
                    page, 
                    totalCount, 
                    hasMore, 
                    importStatus);
    	} else if (event instanceof FetchImportAutoImagesEvent) {
    		result = new LoadedImportAutoImagesEvent(
    				event, 
    				usingOfflineData, 
    				event.site, 
                    response, 
                    pictures, 
                    page, 
                    totalCount, 
                    hasMore, 
                    importStatus);
    	} else {
    		result = new LoadedImportImagesEvent(
    				event, 
    				usingOfflineData, 
    				event.site, 
                    response, 
                    pictures, 
                    page, 
                    totalCount, 
                    hasMore, 
                    importStatus);
    	}
    	
    	return result;
    }
    
    /**
     * Fetches pending images on the calling thread and wraps the list built by processInReview in
     * LoadedInReviewPicturesEvent, with the request params copied over.
     */
    public static LoadedInReviewPicturesEvent getInReviewPicturesSync(FetchInReviewPicturesEvent event) {
        ApiResponse response = Connection.getPendingImages(
                event.page,
                event.itemsPerPage,
                event.loadFromStart);

        LoadedInReviewPicturesEvent result = new LoadedInReviewPicturesEvent(processInReview(event, response));
        result.setParams(event.getParams());

        return result;
    }

    @Subscribe
    public void getInReviewPictures(FetchInReviewPicturesEvent event) {
        ThrottledAsyncTask.doTask(GetInReviewPicturesThrottledTask.class, event);
    }

    /**
     * Builds the refused list. Items are tagged Status Refused; null, submitted or locally deleted
     * pictures are counted in ignoredImages and left out. The total is ImagesCount minus that
     * page's ignoredImages, while hasMore uses the raw ImagesCount. Example: ImagesCount 50, page
     * 2 of 20 with 3 ignored gives total 47 and hasMore true, since 50 > 40. A JSON error yields
     * an empty LoadedPicturesEvent, a failed request the offline list with its stored count.
     */
    private static LoadedPicturesEvent processRefused(FetchPicturesEvent event, ApiResponse response) {
        LoadedPicturesEvent result;
        RefusedPicturesOfflineManager pictureManager = RefusedPicturesOfflineManager.getInstance();

        if(response != null && response.isSuccess()) {
            try {
                JSONArray array = response.data.getJSONArray("Images");
                List<Picture> images = new ArrayList<>(array.length());
                List<Picture> newImages = new ArrayList<>();
                List<Picture> currentImages = pictureManager.getOfflinePictures(event.page, event.itemsPerPage);
                int ignoredImages = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    jsonObject.put("Status", "Refused");
                    Picture picture = processPictureIncomingData(jsonObject);
                    if (picture == null || picture.isSubmitted() || picture.isLocallyDeleted()) {
                    	++ignoredImages;
                    } else {
                        images.add(picture);
                        newImages.add(picture);
                    }
                }
                if(event.page == 1){
                    boolean changed = listChanged(newImages, currentImages);
                    if (changed){
                        Log.d(TAG, "Refused list changed");
                    	pictureManager.clearList();
                    } else {
                        Log.d(TAG, "Refused list did not change");
                    }
                }
                for (int i = 0; i < newImages.size(); i++) {
                    pictureManager.set(((event.page - 1) * event.itemsPerPage) + i, newImages.get(i));
                }
                pictureManager.setListCount(response.data.getInt("ImagesCount") - ignoredImages);
                pictureManager.saveList();
                result = new LoadedPicturesEvent(images,
                        event.page,
                        response.data.getInt("ImagesCount") - ignoredImages,
                        calculateHasMore(
                                response.data.getInt("ImagesCount"),
                                event.page,
                                event.itemsPerPage));
            } catch (JSONException exc) {
                exc.printStackTrace();
                result = new LoadedPicturesEvent();
            }
        } else {
            result = new LoadedPicturesEvent(pictureManager.getOfflinePictures(), 1, pictureManager.getListCount(), false);
        }

        return result;
    }

    /**
     * Builds the list of pending images. Items are tagged Status Pending, and null or locally
     * deleted pictures are counted as ignored. On page 1, locally submitted pictures not already
     * present are prepended. The total adds every locally submitted picture to the server count
     * and subtracts this page's ignored ones: 12 on the server, 3 submitted locally and 1 ignored
     * give 14. hasMore uses ImagesCount alone. Failure or bad JSON returns the offline list with
     * its stored count.
     */
    private static LoadedPicturesEvent processInReview(FetchPicturesEvent event, ApiResponse response) {
        LoadedPicturesEvent result;
        DatabaseHandler db = App.getInstance().getDatabase();
        InReviewPicturesOfflineManager pictureManager = InReviewPicturesOfflineManager.getInstance();
        int serverCount = 0, submittedCount = 0;
        if (response != null && response.isSuccess()) {
            try {
                JSONArray array = response.data.getJSONArray("Images");
                serverCount = response.data.getInt("ImagesCount");
                List<Picture> images = new ArrayList<>(array.length());
                int ignoredImages = 0;
                List<Picture> newImages = new ArrayList<>();
                List<Picture> currentImages = pictureManager.getOfflinePictures(event.page, event.itemsPerPage);
                for (int index = 0; index < array.length(); index++) {
                    JSONObject jsonObject = array.getJSONObject(index);
                    jsonObject.put("Status", "Pending");
                    Picture picture = processPictureIncomingData(jsonObject);
                    if (picture == null || picture.isLocallyDeleted()) {
                    	++ignoredImages;
                    } else {
                        images.add(picture);
                        newImages.add(picture);
                    }
                }
                if (event.page == 1) {
                    boolean changed = listChanged(newImages, currentImages);
                    if (changed) {
                        Log.d(TAG, "Pending list changed");
                    	pictureManager.clearList();
                    } else {
                        Log.d(TAG, "Pending list did not change");
                    }
                }
                for (int i = 0; i < newImages.size(); i++) {
                    pictureManager.set(((event.page - 1) * event.itemsPerPage) + i, newImages.get(i));
                }
                submittedCount = db.getSubmittedPicturesCount();
                List<Picture> localSubmitted = db.getSubmittedPictures();
                if (event.page == 1) {
                    List<Picture> list = new ArrayList<>();
                    for (Picture p : localSubmitted) {
                        if (!images.contains(p)) {
                            list.add(p);
                        }
                    }
                    list.addAll(images);
                    images = list;
                }
                serverCount = submittedCount + serverCount - ignoredImages;
                pictureManager.setListCount(serverCount);
                pictureManager.saveList();
                result = new LoadedPicturesEvent(images,
                        event.page,
                        serverCount,
                        calculateHasMore(response.data.getInt("ImagesCount"), event.page, event.itemsPerPage));
            } catch (JSONException exc) {
                exc.printStackTrace();
                result = new LoadedPicturesEvent(pictureManager.getOfflinePictures(), 1, pictureManager.getListCount(), false);
            }
        } else {
            result = new LoadedPicturesEvent(pictureManager.getOfflinePictures(), 1, pictureManager.getListCount(), false);
        }
        return result;
    }

    @Subscribe
    public void getRefusedPictures(FetchRefusedPicturesEvent event) {
        ThrottledAsyncTask.doTask(GetRefusedPicturesThrottledTask.class, event);
    }

    /**
     * Fetches one pending image by server id and matches it with the database; a locally deleted
     * result is reported as a null picture, as is any failure. The response is used without a null
     * check, so Connection.getPendingFile has to return an object.
     */
    public static LoadedPendingPictureEvent getPendingPictureSync(FetchPendingPictureEvent event) {
        ApiResponse response = Connection.getPendingFile(String.valueOf(event.getImageServerId()), null);
        Picture picture = null;
        DatabaseHandler db = App.getInstance().getDatabase();

        if (response.isSuccess()) {
            try {
                picture = processPictureIncomingData(response.data.getJSONObject("Image"));
                if (picture != null && picture.isLocallyDeleted()) {
                    picture = null;
                }
                return new LoadedPendingPictureEvent(picture);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        return new LoadedPendingPictureEvent(picture);
    }
    
    /**
     * Uses a stored invalid reason, and never opens the file of an imported picture; both cases
     * return getState of the stored reason, which is VALID for 0. Local pictures are checked from
     * their photo path when that file exists, else from the LocalCache copy under their local
     * path, else reported CANNOT_OPEN. A non-VALID result is written to the database, so the next
     * call takes the first branch.
     */
    public static ImageValidationState isPictureValid(Picture picture) {
    	if (picture.getInvalidReason() != 0 || picture.getImportSite() != null) {
            return ImageValidationState.getState(picture.getInvalidReason());
        } else {
            ImageValidationState status;
            if (picture.getPhotoPath() != null && new File(picture.getPhotoPath()).exists()) {
                status = PictureManager.getImageValidationState(picture.getPhotoPath());
            } else {
                // Used when the file at the photo path is gone but a cached copy exists under the
                // picture's local path.
                LocalCache cache = App.getInstance().getLocalCache();
                if (cache.hasKey(picture.getLocalPath())) {
                    File file = cache.getFile(picture.getLocalPath());
                    status = PictureManager.getImageValidationState(file.getAbsolutePath());
                } else {
                    status = ImageValidationState.CANNOT_OPEN;
                }
            } 
            
            if (status != ImageValidationState.VALID) {
                PictureManager.updatePictureAsInvalid(picture, status.getValue());
            }

            return status;
        }
    }

    /**
     * Sets state INVALID and the numeric reason on the object, then passes only "state" and
     * "invalid_reason" to updatePicture.
     */
    public static void updatePictureAsInvalid(Picture picture, int invalidReason) {
        Log.d("IMPORT", "updatePictureAsInvalid: [" + picture.getId() + "]: set state invalid");
        picture.setState(Picture.State.INVALID);
        picture.setInvalidReason(invalidReason);
        App.getInstance().getDatabase().updatePicture(picture, "state", "invalid_reason");
    }

    /**
     * Runs every check with an empty skip list, so the result is always one of the states and
     * never null.
     */
    public static ImageValidationState getImageValidationState(String imagePath) {
        return getImageValidationState(imagePath, new ArrayList<ImageValidationState>());
    }

    /**
     * Method for image validation. Will check if the image resolution is inside of the valid range.
     * Will check if the image's color range is RGB.
     * Will check if the image type the app is trying to upload is inside the valid types.
     * @param imagePath Path to image
     * @param skipStates states that are never returned; the matching checks are skipped
     * @return the result of the validation. For example VALID if validation passed, INVALID_TYPE if
     * type is invalid etc., or null if VALID is skipped and every check passed.
     */
    public static ImageValidationState getImageValidationState(String imagePath, List<ImageValidationState> skipStates) {

        // check resolution
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory read only the header to fill outWidth and
        // outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Resolution is checked first, so a file with an out-of-range pixel count is reported as
        // WRONG_RESOLUTION before Commons Imaging reads it.
        if(!skipStates.contains(ImageValidationState.WRONG_RESOLUTION) && !isImageResolutionValid(options)){
            return ImageValidationState.WRONG_RESOLUTION;
        }

        // check color mode
            ImageInfo imageInfo = null;
            try {
                File file = new File(imagePath);
                // Commons Imaging supplies the color type and MIME type used by the next two
                // checks.
                imageInfo = Imaging.getImageInfo(file);
            } catch (ImageReadException e) {
                e.printStackTrace();
                if(!skipStates.contains(ImageValidationState.CANNOT_OPEN))
                return ImageValidationState.CANNOT_OPEN;
            } catch (IOException e) {
                e.printStackTrace();
                if(!skipStates.contains(ImageValidationState.CANNOT_OPEN))
                return ImageValidationState.CANNOT_OPEN;
            }

        if(!isImageRGBValid(imageInfo) && !skipStates.contains(ImageValidationState.NOT_RGB)){
            return ImageValidationState.NOT_RGB;
        }

        // Example: a PNG reports image/png, which is not in VALID_IMAGE_TYPES, so it yields
        // INVALID_TYPE unless that state is skipped.
        if(!isImageTypeValid(imageInfo.getMimeType()) && !skipStates.contains(ImageValidationState.INVALID_TYPE)){
            return ImageValidationState.INVALID_TYPE;
        }

        // Skipping VALID lets a caller ask for failures only: an image that passes every remaining
        // check then returns null.
        if(!skipStates.contains(ImageValidationState.VALID))
            return ImageValidationState.VALID;

        return null;
    }

    /**
     * Validates content behind a Uri by resolution only; color mode and type are not checked. A
     * Uri the resolver cannot open returns CANNOT_OPEN, and the stream is closed in finally
     * whether decoding succeeds or throws.
     */
    public static ImageValidationState getImageValidationState(Uri imageUri) {

        Log.d(TAG, "Validating uri: " + imageUri.toString());
        // check resolution
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        ImageValidationState validationState = ImageValidationState.VALID;

        try {
            App app = App.getInstance();
            ContentResolver resolver = app.getApplicationContext().getContentResolver();
            inputStream = resolver.openInputStream(imageUri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ImageValidationState.CANNOT_OPEN;
        }

        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        if(!isImageResolutionValid(options)){
            validationState = ImageValidationState.WRONG_RESOLUTION;
            return validationState;
        }
        return validationState;
    }

    /**
     * Accepts RGB plus YCbCr and YCC, the encodings JPEG uses for color images; grayscale or CMYK
     * images fail and are reported as NOT_RGB.
     */
    public static boolean isImageRGBValid(ImageInfo imageInfo) {
        return imageInfo.getColorType() == ImageInfo.ColorType.RGB ||
               imageInfo.getColorType() == ImageInfo.ColorType.YCbCr || 
               imageInfo.getColorType() == ImageInfo.ColorType.YCC;
    }

    /**
     * Compares the pixel count, width times height in int arithmetic, with both bounds; a product
     * of 0 or below passes the lower bound. Example: 3000 × 2000 = 6,000,000 is valid, 1600 × 1200
     * = 1,920,000 is too small, and 12000 × 8000 = 96,000,000 is too large.
     */
    public static boolean isImageResolutionValid(BitmapFactory.Options options) {
        return (options.outWidth * options.outHeight <= 0 || options.outWidth * options.outHeight >= MIN_PHOTO_SIZE) &&
        		options.outWidth * options.outHeight <= MAX_PHOTO_SIZE;
    }

    /**
     * Exact, case-sensitive match against VALID_IMAGE_TYPES; a null MIME type returns false.
     */
    public static boolean isImageTypeValid(String imageMimeType) {
        for (int i = 0; i < VALID_IMAGE_TYPES.length; i++) {
            if(VALID_IMAGE_TYPES[i].equals(imageMimeType)){
                return true;
            }
        }

        return false;
    }

    /**
     * Validation outcomes with the numeric codes stored as a picture's invalid reason; code 0,
     * VALID, means no reason.
     */
    public enum ImageValidationState {
        VALID (0),
        NOT_RGB (1),
        WRONG_RESOLUTION (2),
        CANNOT_OPEN (3),
        INVALID_TYPE (4);

        private int state;

        ImageValidationState(int value){
            state = value;
        }

        /**
         * Maps a stored code back to its state; any code outside 0 to 4 returns null.
         */
        public static ImageValidationState getState(int value){
            switch (value) {
                case 0:
                    return VALID;

                case 1:
                    return NOT_RGB;

                case 2:
                    return WRONG_RESOLUTION;

                case 3:
                    return CANNOT_OPEN;

                case 4:
                    return INVALID_TYPE;

                default:
                    return null;
            }
        }

        public int getValue(){
            return state;
        }
    }

    /**
     * Joins one message per state, each ending in a newline, then cuts at the last newline.
     * Example: {NOT_RGB, CANNOT_OPEN} gives two lines with no trailing newline, in HashSet
     * iteration order. VALID adds no text, so an empty or all-VALID set returns an empty string.
     */
    public static String getErrorString(HashSet<ImageValidationState> invalidStates) {
        String errorString = "";
        for (ImageValidationState state : invalidStates) {
            errorString = getErrorString(state, errorString);
        }

        if (errorString.length() == 0)
            return "";

        return errorString.substring(0,errorString.lastIndexOf("\n"));
    }

    /**
     * Appends the message for state plus a newline to errorString and returns the result; VALID
     * matches no case and returns errorString unchanged.
     */
    public static String getErrorString(ImageValidationState state, String errorString) {
        switch(state){
            case WRONG_RESOLUTION:
                errorString += App.getInstance().getApplicationContext().getString(R.string.photos_not_eligible_wrong_resolution) + "\n";
                break;

            case NOT_RGB:
                errorString += App.getInstance().getApplicationContext().getString(R.string.photos_not_eligible_not_rgb) + "\n";
                break;

            case CANNOT_OPEN:
                errorString += App.getInstance().getApplicationContext().getString(R.string.photos_not_eligible_cannot_open) + "\n";
                break;

            case INVALID_TYPE:
                errorString += App.getInstance().getApplicationContext().getString(R.string.photos_not_eligible_invalid_type) + "\n";
                break;
        }

        return errorString;
    }

    /**
     * Single-state form that drops the trailing newline; VALID gives an empty string.
     */
    public static String getErrorString(ImageValidationState state) {
        String errorMessages = PictureManager.getErrorString(state, "");
        if(errorMessages.length() > 0)
            return errorMessages.substring(0, errorMessages.lastIndexOf("\n"));
        else
            return "";
    }

    /**
     * Picks a usage label by checking states in priority order: accepted, rejected, submitted,
     * auto-submittable, then new, uploaded or processed as unfinished. Null or locally deleted
     * pictures, and pictures matching none of these, return null. A picture both submitted and
     * auto-submittable is labelled pending, because submitted is checked first.
     */
    public static String getUsedString(Picture picture) {
        if (picture == null || picture.isLocallyDeleted())
            return null;

        if (picture.isAccepted())
            return App.getInstance().getApplicationContext().getString(R.string.photos_used_online);

        if (picture.isRejected())
            return App.getInstance().getApplicationContext().getString(R.string.photos_used_refused);

        if (picture.isSubmitted())
            return App.getInstance().getApplicationContext().getString(R.string.photos_used_pending);

        if (picture.getImportCanBeAutoSubmitted())
            return App.getInstance().getApplicationContext().getString(R.string.photos_used_auto_submittable);

        if (picture.isNew() || picture.isUploaded() || picture.isProcessed())
            return App.getInstance().getApplicationContext().getString(R.string.photos_used_unfinshed);

        return null;
    }

    /**
     * Loads imagePath through Glide at screen size so it is cached, skipping paths that
     * StringUtils.isFile accepts. future.get() blocks the worker until Glide finishes, and finally
     * unregisters the listener key even when the load fails. SERIAL_EXECUTOR runs these loads one
     * after another.
     */
    public void preCacheFullImage(final String imagePath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (StringUtils.isFile(imagePath)) {
                        return null;
                    }

                    // The "__full__" prefix keeps this listener key apart from the "__small__" key
                    // that preCacheImage registers for the same path.
                    GlideListener.registerGlideListener("__full__" + imagePath);

                    RequestBuilder<Drawable> requestBuilder = Glide.with(App.getInstance().getApplicationContext()).
                            load(imagePath);

                    FutureTarget<Drawable> future = requestBuilder.submit(App.getInstance().getDisplayMetrics().widthPixels,
                            App.getInstance().getDisplayMetrics().heightPixels);

                    future.get();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    GlideListener.unregisterGlideListener("__full__" + imagePath);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Same as preCacheFullImage but at the given size; submit takes width first, while this method
     * takes height first. SMALL requests add a fixed signature, so they are cached apart from
     * unsigned loads of the same path.
     */
    public void preCacheImage(final String imagePath, final int height, final int width, final Picture.PictureSize pictureSize) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (StringUtils.isFile(imagePath)) {
                        return null;
                    }

                    GlideListener.registerGlideListener("__small__" + imagePath);

                    RequestBuilder<Drawable> requestBuilder = Glide.with(App.getInstance().getApplicationContext()).
                            load(imagePath);

                    if(pictureSize.equals(Picture.PictureSize.SMALL)) {
                        // The signature becomes part of Glide's cache key, so only loads that pass
                        // the same signature find this entry.
                        requestBuilder.signature(new ObjectKey("thumb_signature_v1"));
                    }

                    FutureTarget<Drawable> future = requestBuilder.submit(width, height);

                    future.get();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    GlideListener.unregisterGlideListener("__small__"+imagePath);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Finds the picture whose local path equals the cache key.
     */
    public Picture getPictureByCacheKey(String key) {
        return mDbH.getPictureByLocalPath(key);
    }

    /**
     * Fills in missing metadata before auto submission and records each changed field name in
     * pictureDetails. The steps run in order because keywords are built from the description set
     * just before. The database update gets only the fields in pictureDetails, and runs only when
     * updateDB is true and something changed. Categories copied from suggestions are not added to
     * pictureDetails, and the title must not be null.
     */
    public void prepareForAutoSubmit(Picture picture, boolean updateDB) {
        ArrayList<String> pictureDetails = new ArrayList<String>();
        if (StringUtils.isEmpty(picture.getDescription())) {
            // we generate the description
            picture.setDescription(picture.getTitle());
            // Description is capped at 1500 characters: a title of 1,800 characters yields a
            // description of 1,500.
            if (picture.getDescription().length() > 1500) {
                picture.setDescription(picture.getDescription().substring(0, 1500));
            }
            pictureDetails.add("description");
        }

        // if we miss keywords, try to get them from the title and description
        if (StringUtils.isEmpty(picture.getKeywords())) {
            List<String> keywordsList = StringUtils.generateKeywords(picture.getTitle() + " " + picture.getDescription());
            // Caps the generated list at Picture.MAXLENGTH_KEYWORDS entries, then joins them with
            // single spaces.
            if (keywordsList.size() > Picture.MAXLENGTH_KEYWORDS) {
                keywordsList = keywordsList.subList(0, Picture.MAXLENGTH_KEYWORDS);
            }
            picture.setKeywords(org.apache.commons.lang3.StringUtils.join(keywordsList, " "));
            pictureDetails.add("keywords");
        }

        // if we still miss keywords, try to get them from the suggestions
        if (StringUtils.isEmpty(picture.getKeywords())) {
            // Reached when the title and description produced no keywords; "keywords" can then
            // appear twice in pictureDetails.
            List<String> keywordsList = StringUtils.generateKeywords(picture.getSuggestedKeywords());
            if (keywordsList.size() > Picture.MAXLENGTH_KEYWORDS) {
                keywordsList = keywordsList.subList(0, Picture.MAXLENGTH_KEYWORDS);
            }
            picture.setKeywords(org.apache.commons.lang3.StringUtils.join(keywordsList, " "));
            pictureDetails.add("keywords");
        }

        // truncate the title to max 130 chars
        if (picture.getTitle().length() > Picture.MAXLENGTH_TITLE) {
            picture.setTitle(picture.getTitle().substring(0, Picture.MAXLENGTH_TITLE));
            pictureDetails.add("title");
        }

        if (picture.getCategories().size() == 0) {
            picture.setCategories(picture.getSuggestedCategories());
        }

        // Submitted is only ever set to true here, and only when the import allows auto
        // submission; an already submitted picture is left alone.
        if (!picture.isSubmitted()) {
            if (!picture.getImportCanBeAutoSubmitted()) {
                Log.d(TAG, "doProcessPictures: [" + picture.getId() + "]: NOT setting submitted true");
            } else {
                Log.d("IMPORT", "doProcessPictures: [" + picture.getId() + "]: set submitted true");
                picture.setSubmitted(picture.getImportCanBeAutoSubmitted());
                pictureDetails.add("submitted");
            }
        }

        if (updateDB && pictureDetails.size() > 0)
            mDbH.updatePicture(true, picture, pictureDetails);
    }
    
    /**
     * True when items remain past this page: 45 in total on page 2 of 20 gives 45 > 40, true; page
     * 3 gives 45 > 60, false.
     */
    private static boolean calculateHasMore(int totalCount, int page, int pageSize) {
    	return totalCount > page * pageSize;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so a name that climbs out of dir
     * fails. The separator is appended so that a sibling such as /cache2/x is not taken as inside
     * /cache.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sends the picture's categories to the API and posts the raw response in
     * UpdatedImageCategoriesEvent.
     */
    private class UpdateImageCategories extends AsyncTask<Void, Void, ApiResponse> {
        public UpdateImageCategoriesEvent event;

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.setFileCategories(event.picture);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            mUpdateImageCategoriesTask = null;
            mBus.post(new UpdatedImageCategoriesEvent(apiResponse));
        }
    }

    /**
     * Registers and, when the registration response code is 0, logs in with the same credentials
     * and returns that response instead; any other code returns the registration response. The
     * posted event carries username and password with whichever response came back.
     */
    private class RegisterUser extends AsyncTask<Void, Void, ApiResponse> {
        public RegisterUserEvent event;

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse registration = Connection.registerUser(event.username, event.password, event.email);

            if (registration.code == 0) {
                return Connection.authenticate(event.username, event.password);
            } else {
                return registration;
            }
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            mBus.post(new UserRegisteredEvent(apiResponse, event.username, event.password));
        }
    }

    /**
     * Checks one username and posts the response together with that username.
     */
    private class CheckUsername extends AsyncTask<String, Void, ApiResponse> {
        public CheckUsernameEvent event;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return Connection.checkUsername(event.username);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            mBus.post(new UsernameCheckedEvent(response, event.username));
        }
    }

    /**
     * Checks one email address and posts only the response.
     */
    private class CheckEmail extends AsyncTask<String, Void, ApiResponse> {
        public CheckEmailEvent event;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return Connection.checkEmail(event.email);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            mBus.post(new EmailCheckedEvent(response));
        }
    }

    /**
     * Scans the device images of event.bucketId and builds AlbumImage entries. Known images take
     * their used flag and invalid reason from the database, matched by photo id. Unknown ones
     * start as not used and go to AlbumImageValidationTask, which changes those same objects while
     * this list is being posted. Images without a data path are left out.
     */
    private class AlbumTask extends AsyncTask<Void, Void, List<AlbumImage>> {
        public FetchAlbumListEvent event;

        @Override
        protected List<AlbumImage> doInBackground(Void... params) {
            List<AlbumImage> images = new ArrayList<>();

            IImageList imageList = ImageManager.makeImageList(
                    event.contentResolver,
                    ImageManager.DataLocation.EXTERNAL,
                    1,
                    2,
                    event.bucketId);

            // With no images, no database lookup or validation task is started and an empty list
            // is posted.
            int count = imageList.getCount();
            if (count > 0) {
                DatabaseHandler db = App.getInstance().getDatabase();

                Map<Object, com.quarolin.lite.entity.ImageInfo> dbImages = new HashMap<>();

                // Database info is indexed by photo id once, so each image needs one map lookup
                // instead of a query.
                for (com.quarolin.lite.entity.ImageInfo imageInfo : db.getAlbumPicturesInfo()) {
                    dbImages.put(imageInfo.getPhotoId(), imageInfo);
                }

            	ArrayList<AlbumImage> imagesToValidate = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    IImage image = imageList.getImageAt(i);
                    // Checked for each image so loadAlbumList can stop a long scan; a cancelled
                    // task skips onPostExecute, so the null result is never posted.
                    if (isCancelled()) {
                        return null;
                    }
                    
                    String imagePath = image.getDataPath();
                    if(imagePath == null || "".equals(imagePath)){
                        continue;
                    }
                    
                    AlbumImage img = new AlbumImage();
                    img.setImage(image);
                    img.setSelected(false);
                    img.setUsed(false);
                    
                    com.quarolin.lite.entity.ImageInfo dbImage = dbImages.get(image.getId());
                    
                    if(dbImage != null) {
                        img.setUsed(dbImage.isUsed());
                    	if (dbImage.getInvalidReason() != 0) {
                    		img.setInvalid(true);
                    		img.setInvalidReason(dbImage.getInvalidReason());
                    	} else {
                    		img.setInvalid(false);
                    	}
                    } else {
                    	imagesToValidate.add(img);
                    	img.setUsed(false);
                    }
                    
                    images.add(img);
                }
                
                // Started from this background thread with the unknown images, even when that list
                // is empty; it runs on the pool while this method returns.
                new AlbumImageValidationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagesToValidate);
            }

            return images;
        }

        @Override
        protected void onPostExecute(List<AlbumImage> res) {
            mAlbumTask = null;
            mBus.post(new AlbumListLoadedEvent(res));
        }
    }

    /**
     * Validates each image with the full file check and posts them in batches of
     * AlbumImageValidatedEvent. A batch goes out once it holds 51 images (size above 50) or at the
     * last image: 120 images post batches of 51, 51 and 18. An empty input posts nothing.
     */
    public static class AlbumImageValidationTask extends AsyncTask<List<AlbumImage>, Void, Void> {
    	/**
    	 * A static class has no enclosing PictureManager, so it takes the bus from App.
    	 */
    	private Bus mBus = App.getInstance().getBus();
    	
		@Override
		protected Void doInBackground(List<AlbumImage>... params) {
			
			List<AlbumImage> validated = new ArrayList<>();
			
			int i = 0;
			for (AlbumImage albumImage : params[0]) {
				ImageValidationState state = PictureManager.getImageValidationState(albumImage.getImagePath());
				// Non-VALID results store the numeric code, the same value
				// ImageValidationState.getState reads back.
				if(state.equals(ImageValidationState.VALID)){
					albumImage.setInvalid(false);
				} else {
					albumImage.setInvalid(true);
				    albumImage.setInvalidReason(state.getValue());
				}
				
				validated.add(albumImage);
				
				if(validated.size() > 50 || i >= (params[0].size() - 1)) {
					mBus.post(new AlbumImageValidatedEvent(validated));
					validated = new ArrayList<AlbumImage>();
				}
				
				i++;
				
			}
						
			return null;
		}
    	
    }

    /**
     * Fetches one page of model releases; the posted event repeats the page number that was
     * requested.
     */
    private class GetModelRelease extends AsyncTask<Void, Void, ApiResponse> {
        public FetchModelRelease event;

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.getModelReleases(event.modelsPage, event.resultsPerPage);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            mBus.post(new LoadedModelRelease(apiResponse, event.modelsPage));
        }
    }

    /**
     * Loads the images of one model release page and posts ModelReleaseImagesLoadedEvent from
     * doInBackground; it returns null and has no onPostExecute.
     */
    private class GetModelReleaseImagesTask extends AsyncTask<Void, Void, String> {
        private int page = 0;
        private String modelReleaseId = null;

        public GetModelReleaseImagesTask(String modelReleaseId, int page) {
            this.modelReleaseId = modelReleaseId;
            this.page = page;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A missing data object makes getJSONArray throw NullPointerException, which is
            // caught, so the event is posted with an empty list and count 0.
            JSONObject data = Connection.getModelReleaseImages(modelReleaseId, page).data;
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken<List<Picture>>(){}.getType();
            List<Picture> pictures = new ArrayList<Picture>(0);
            String imagesCountStr = "0";
            try {
                JSONArray pictureArray = data.getJSONArray("Images");
                for (int i=0; i<pictureArray.length(); i++){
                    Picture picture = new Picture();
                    picture.fromJson(pictureArray.getJSONObject(i));
                    pictures.add(picture);
                }
                // ImagesCount is read as text and parsed below; if the array fails first, the
                // count stays "0" while pictures parsed before the failure are kept.
                imagesCountStr = data.getString("ImagesCount");
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex1) {
                ex1.printStackTrace();
            }

            mBus.post(new ModelReleaseImagesLoadedEvent(pictures, Integer.parseInt(imagesCountStr)));
            return null;
        }
    }

    /**
     * Loads the earnings of one image or video. EarningsTotal is optional: when absent the error
     * is ignored and the total stays null. A failed request or any parse error gives a null list,
     * and the event is posted either way with the request's ids.
     */
    private class GetEarningsHistory extends AsyncTask<Void, Void, ArrayList<Earning>> {
        private FetchEarningsHistoryEvent event;
        private String earningsTotalTxt;

        @Override
        protected ArrayList<Earning> doInBackground(Void... params) {
            ApiResponse response = Connection.getEarningsHistoryForImage(event.imageId, event.videoId);
            ArrayList<Earning> earningList = null;
            if (response.isSuccess()) {
                try {
                    JSONObject object = response.data;

                    try{
                        earningsTotalTxt = object.getString("EarningsTotal");
                    } catch (JSONException exc) {
                    }

                    JSONArray earnings = object.getJSONArray("Earnings");

                    earningList = new ArrayList<Earning>(earnings.length());

                    for (int i = 0; i < earnings.length(); i++) {
                        JSONObject earning = earnings.getJSONObject(i);
                        Earning earn = new Earning(earning);
                        earningList.add(earn);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return null;
                }
            }
            return earningList;
        }

        @Override
        protected void onPostExecute(ArrayList<Earning> earningList) {
            mGetEarningsHistoryTask = null;
            mBus.post(new LoadedEarningsHistoryEvent(earningList, earningsTotalTxt, event.imageId, event.videoId));
        }
    }

    /**
     * Asks the API for a download URL, copies the file into the cache directory as mr_<id>.<ext>,
     * and posts ModelReleaseDownloadedEvent or DownloadModelReleaseErrorEvent. The ext comes from
     * the URL's ext query parameter and is repeated in the success event.
     */
    private class DownloadModelReleaseTask extends AsyncTask<Void, Void, String> {
        public DownloadModelReleaseEvent event;

        public DownloadModelReleaseTask(DownloadModelReleaseEvent event){
            super();
            this.event = event;
        }

        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse response = Connection.downloadModelRelease(event.modelReleaseId);
            JSONObject object = response.data;
            // An unsuccessful API response posts its error message and stops before any file is
            // touched.
            if(!response.isSuccess()) {
                mBus.post(new DownloadModelReleaseErrorEvent(response.errorMessage));
                return null;
            }
            Uri url = null;
            try {
                // If DownloadURL is missing, url stays null and the copy below fails inside its
                // try, which ends in an error event unless the task was cancelled.
                url = Uri.parse(object.getString("DownloadURL"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            File f = null;
            HttpURLConnection c = null;
            InputStream is = null;
            FileOutputStream fos = null;
            boolean downloaded = false;
            try {
                URL u = new URL(url.toString());
                c = (HttpURLConnection) u.openConnection();
                c.connect();
                // The status code is read but not compared; HttpURLConnection.getInputStream
                // throws for error statuses, which lands in the catch below.
                c.getResponseCode();
                is = c.getInputStream();
                f = new File(mContext.getCacheDir(), "mr_" + event.modelReleaseId + "." + url.getQueryParameter("ext"));
                // Runs before the output stream is opened, so no file is created outside the cache
                // directory.
                if (!isInsideDirectory(mContext.getCacheDir(), f)) {
                    throw new IOException("Model release file outside of cache directory: " + f.getPath());
                }
                fos = new FileOutputStream(f);
                byte[] buf = new byte[1024 * 4]; // 4k block
                int numbytes = -1;
                // Copies in 4 KB chunks and checks for cancellation after each read, so a replaced
                // download stops within one chunk.
                while((numbytes = is.read(buf)) != -1) {
                    if(isCancelled()){
                        is.close();
                        break;
                    }
                    fos.write(buf, 0, numbytes);
                }
                // A loop ended by cancellation leaves downloaded false, which makes the finally
                // block delete the file.
                downloaded = !isCancelled();
            } catch(Exception e){
                e.printStackTrace();
                // A cancelled download was replaced by a newer one, which reports for itself.
                if (!isCancelled()) {
                    mBus.post(new DownloadModelReleaseErrorEvent(e.getMessage()));
                }
            } finally {
                try {
                    if(fos != null){
                        fos.close();
                    }
                    if(is != null){
                        is.close();
                    }
                } catch(IOException ignored){
                }
                if(c != null){
                    c.disconnect();
                }
                // A partial file would later be taken for the cached release.
                if (!downloaded && fos != null) {
                    f.delete();
                }
            }
            if (downloaded) {
                mBus.post(new ModelReleaseDownloadedEvent(event.modelReleaseId, url.getQueryParameter("ext")));
            }
            return null;
        }
    }

    /**
     * Loads the categories of one image or video and whether they may be edited, which is true
     * only for CanBeEdited == 1. Any failure returns null, which onPostExecute turns into a null
     * list and false.
     */
    private class GetFileCategories extends AsyncTask<Void, Void, GetFileCategoriesResult> {
        public FetchFileCategoriesEvent event;

        @Override
        protected GetFileCategoriesResult doInBackground(Void... params) {
            ApiResponse response = Connection.getFileCategories(event.imageId, event.videoId);
            if (response.isSuccess()) {
                try {
                    JSONObject object = response.data;
                    int canBeEdited = object.getInt("CanBeEdited");
                    JSONArray categories = object.getJSONArray("Categories");
                    ArrayList<CategoryInfo> list = new ArrayList<CategoryInfo>(categories.length());
                    final GetFileCategoriesResult r = new GetFileCategoriesResult();
                    r.mList = list;
                    r.canBeEdited = canBeEdited == 1;

                    for(int i=0; i<categories.length(); i++){
                        JSONObject category = categories.getJSONObject(i);
                        CategoryInfo cat = new CategoryInfo(category);
                        list.add(cat);
                    }
                    return r;
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(GetFileCategoriesResult result) {
            mGetFileCategoriesTask = null;
            ArrayList<CategoryInfo> list = result != null ? result.mList : null;
            boolean canBeEdited = result != null ? result.canBeEdited : false;
            mBus.post(new LoadedFileCategoriesEvent(list, canBeEdited, event.imageId, event.videoId));
        }
    }

    /**
     * Carries the category list and the edit flag from doInBackground to onPostExecute.
     */
    private class GetFileCategoriesResult {
        public boolean canBeEdited;
        public ArrayList<CategoryInfo> mList;
    }

    /**
     * Reads the children of event.parentCategoryId from the local database only.
     */
    private class GetCategoriesById extends AsyncTask<Void, Void, List<CategoryInfo>> {
        public FetchCategoriesByParentIdEvent event;

        @Override
        protected List<CategoryInfo> doInBackground(Void... params) {
            return App.getInstance().getDatabase().getCategoriesByParent(event.parentCategoryId);
        }

        @Override
        protected void onPostExecute(List<CategoryInfo> res) {
            mGetCategoriesByIdTask = null;
            mBus.post(new LoadedCategoriesByParentIdEvent(res));
        }
    }

    /**
     * Sends the picture's data to the API with both flags false and posts the raw response.
     */
    private class UpdateImageData extends AsyncTask<Void, Void, ApiResponse> {
        public UpdateImageDataEvent event;

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.updateImageData(event.picture, false, false);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            mUpdateImageDataTask = null;
            mBus.post(new UpdatedImageDataEvent(apiResponse));
        }
    }

    /**
     * Copies ten integer counters and the optional ContactMessage from the response into a new
     * object. A missing counter throws and turns the whole result into the error event; a missing
     * ContactMessage becomes an empty string through optString.
     */
    class GetCommunityStatsTask extends AsyncTask<Void, Void, LoadedCommunityStatsEvent> {
        private FetchCommunityStatsEvent event;

        public GetCommunityStatsTask(FetchCommunityStatsEvent event) {
            this.event = event;
        }

        @Override
        protected LoadedCommunityStatsEvent doInBackground(Void... params) {
            ApiResponse response=Connection.getCommunityStats();
            JSONObject object = new JSONObject();
            LoadedCommunityStatsEvent eventObject = null;
            if(response.isSuccess()){
                try {
                    object.put("PendingImages",response.data.getInt("PendingImages"));
                    object.put("TotalFiles",response.data.getInt("TotalFiles"));
                    object.put("MonthlyImages",response.data.getInt("MonthlyImages"));
                    object.put("TotalUsers",response.data.getInt("TotalUsers"));
                    object.put("Photographers",response.data.getInt("Photographers"));
                    object.put("UsersOnline",response.data.getInt("UsersOnline"));
                    object.put("GuestsOnline",response.data.getInt("GuestsOnline"));
                    object.put("Collections",response.data.getInt("Collections"));
                    object.put("BoardThreads",response.data.getInt("BoardThreads"));
                    object.put("BoardPosts",response.data.getInt("BoardPosts"));
                    object.put("ContactMessage",response.data.optString("ContactMessage"));

                    eventObject = new LoadedCommunityStatsEvent(object);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    eventObject = null;
                }
            } else {
                eventObject = null;
            }
            return eventObject;
        }

        @Override
        protected void onPostExecute(LoadedCommunityStatsEvent res) {
            // Exactly one of the two events is posted for each finished task; a cancelled task
            // posts neither.
            if(res != null) {
                mBus.post(res);
            } else {
                mBus.post(new LoadedCommunityStatsErrorEvent());
            }
        }
    }

    /**
     * Serves PendingRequestsEvent with one combined API call and splits it by request id into four
     * lists, each built by its own helper with its own offline fallback. The auto-submittable part
     * uses a new request with the same page and size and loadFromStart false. A failed combined
     * response still returns the assembled result, built from offline data where a part is
     * missing, and also posts LoadedPicturesErrorEvent at once from the worker thread.
     */
    public static class GetPendingPicturesThrottledTask extends ThrottledAsyncTask<BusEvent> {
        public GetPendingPicturesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedPendingPicturesEvent doInBackground(Void... params) {
            PendingRequestsEvent request = (PendingRequestsEvent) requestEvent;
            // One round trip returns the four sub-responses that are looked up below by request
            // id; a missing one reaches its helper as null and takes the offline path.
            ApiCombinedResponse combinedResponse = Connection.pendingRequests(request.page, request.itemsPerPage, request.loadFromStart);
            FetchAutoSubmittablePicturesEvent autoSubmittableRequest = new FetchAutoSubmittablePicturesEvent(
                    request.page,
                    request.itemsPerPage,
                    false);

            LoadedAutoSubmittablePicturesEvent autoSubmittableEvent = new LoadedAutoSubmittablePicturesEvent(processAutoSubmittable(
                    autoSubmittableRequest,
                    combinedResponse.getResponseByRequestId("GetAutoSubmittableImages")));

            LoadedUnfinishedPicturesEvent unfinishedEvent = new LoadedUnfinishedPicturesEvent(processUnfinished(
                    request,
                    combinedResponse.getResponseByRequestId("GetUnfinishedFiles")));

            LoadedRefusedPicturesEvent refusedEvent = new LoadedRefusedPicturesEvent(processRefused(
                    request,
                    combinedResponse.getResponseByRequestId("GetRefusedImages")));

            LoadedInReviewPicturesEvent inReviewEvent = new LoadedInReviewPicturesEvent(processInReview(
                    request,
                    combinedResponse.getResponseByRequestId("GetPendingImages")));

            LoadedPendingPicturesEvent result = new LoadedPendingPicturesEvent(
                    autoSubmittableEvent,
                    unfinishedEvent,
                    inReviewEvent,
                    refusedEvent,
                    request.page);

            if (!combinedResponse.isSuccess()) {
                // broadcast the error immediately
                App.getInstance().getBus().post(new LoadedPicturesErrorEvent());
            }

            return result;
        }
    }

    private class GetPictureThumbPathTask extends AsyncTask<Void, String, String> {
        private FetchPicturePath event;

        public GetPictureThumbPathTask(FetchPicturePath event) {
            this.event = event;
        }

        @Override
        protected String doInBackground(Void... params) {
            return getPictureThumbPath(event.picture);
        }

        @Override
        protected void onPostExecute(String path) {
            mBus.post(new LoadedPicturePath(path, event.thumbView));
        }
    }

    /**
     * Runs fetchOlderImportImagesSync off the calling thread; its result carries no data.
     */
    public static class FetchOlderImportImagesThrottledTask extends ThrottledAsyncTask<LoadedOlderImportImagesEvent> {
        public FetchOlderImportImagesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedOlderImportImagesEvent doInBackground(Void... params) {
            return fetchOlderImportImagesSync((FetchOlderImportImagesEvent) requestEvent);
        }
    }

    /**
     * Runs getImportImagesSync off the calling thread; the result class depends on the request's
     * runtime class.
     */
    public static class GetImportImagesThrottledTask extends ThrottledAsyncTask<LoadedImportImagesEvent> {
        public GetImportImagesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedImportImagesEvent doInBackground(Void... params) {
            return getImportImagesSync((FetchImportImagesEvent) requestEvent);
        }
    }

    /**
     * Runs getAutoSubmittableImagesSync off the calling thread.
     */
    public static class GetAutoSubmittableImagesThrottledTask extends ThrottledAsyncTask<LoadedAutoSubmittablePicturesEvent> {
        public GetAutoSubmittableImagesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedAutoSubmittablePicturesEvent doInBackground(Void... params) {
            return getAutoSubmittableImagesSync((FetchAutoSubmittablePicturesEvent) requestEvent);
        }
    }

    /**
     * Returns the raw import status response for one site, paired with that site.
     */
    private static class GetImportStatusThrottledTask extends ThrottledAsyncTask<LoadedImportStatusEvent>{
        public GetImportStatusThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedImportStatusEvent doInBackground(Void... params) {
            FetchImportStatusEvent event = (FetchImportStatusEvent) requestEvent;

            ApiResponse response = Connection.getImportStatus(event.site);
            LoadedImportStatusEvent loadedImportStatusEvent = new LoadedImportStatusEvent(
                    event.site,
                    response);

            return loadedImportStatusEvent;
        }
    }

    /**
     * Sends the uploaded file name of an imported image to the API and wraps the raw response.
     */
    private static class SetImportImageFileNameThrottledTask extends ThrottledAsyncTask<LoadedUploadedImageInfoEvent>{
        public SetImportImageFileNameThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedUploadedImageInfoEvent doInBackground(Void... params) {
            SetImportImageFileNameEvent event = (SetImportImageFileNameEvent) requestEvent;

            ApiResponse response = Connection.setImportImageFileName(event.fileName, event.site, event.siteImageId);
            LoadedUploadedImageInfoEvent infoEvent = new LoadedUploadedImageInfoEvent(response);
            
            return infoEvent;
        }
    }

    /**
     * Loads one page of earnings. EarningsCount arrives as text, is parsed and stored in user
     * preferences; page 1 also replaces the cached earning list. Any failure, including a count
     * that is not a number, returns the cached list as page 1.
     */
    private static class GetEarningsThrottledTask extends ThrottledAsyncTask<LoadedEarningsListEvent> {
        public GetEarningsThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedEarningsListEvent doInBackground(Void... params) {
            FetchEarningListEvent event = (FetchEarningListEvent) requestEvent;
            ApiResponse response = Connection.getEarnings(event.page, event.resultsPerPage);

            if (response.isSuccess()) {
                JSONObject object = null;
                try {
                    object = response.data;
                    JSONArray earnings = object.getJSONArray("Earnings");
                    int earningsCount = Integer.parseInt(object.getString("EarningsCount"));
                    Log.d("ProfileFragment", "earningsCount: " + earningsCount);
                    App.getInstance().getUserPreferences().setEarningsCount(earningsCount);
                    List<Earning> earningList = new ArrayList<>(earnings.length());

                    for (int i = 0; i < earnings.length(); i++) {
                        JSONObject earning = earnings.getJSONObject(i);
                        Earning earn = new Earning(earning);
                        earningList.add(earn);
                    }
                    if(event.page == 1)
                        App.getInstance().getUserPreferences().setEarningList(earningList);
                    LoadedEarningsListEvent result = new LoadedEarningsListEvent(earningList, event.page);
                    return result;
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            LoadedEarningsListEvent result = new LoadedEarningsListEvent(App.getInstance().getUserPreferences().getEarningList(), 1);

            return result;
        }
    }

    private static class GetInReviewPicturesThrottledTask extends ThrottledAsyncTask<BusEvent> {
        public GetInReviewPicturesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedInReviewPicturesEvent doInBackground(Void... params) {
            return getInReviewPicturesSync((FetchInReviewPicturesEvent) this.requestEvent);
        }

        /**
         * A null result is replaced by LoadedPicturesErrorEvent before it is handed to the base
         * class's onPostExecute.
         */
        @Override
        protected void onPostExecute(BusEvent result) {
            if (result != null) {
                super.onPostExecute(result);
            } else {
                super.onPostExecute(new LoadedPicturesErrorEvent());
            }
        }
    }

    /**
     * Runs getPendingPictureSync off the calling thread.
     */
    private static class GetPendingPictureThrottledTask extends ThrottledAsyncTask<LoadedPendingPictureEvent> {
        public GetPendingPictureThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedPendingPictureEvent doInBackground(Void... params) {
            return getPendingPictureSync((FetchPendingPictureEvent) requestEvent);
        }
    }

    /**
     * Serves details from the App's in-memory map when present, with no network call. Otherwise it
     * fetches them, stores them in that map under the image and video ids and returns the event; a
     * failed request or parse error returns null.
     */
    private static class GetOnlineFileThrottledTask extends ThrottledAsyncTask<LoadedOnlineFileEvent> {
        public GetOnlineFileThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedOnlineFileEvent doInBackground(Void... params) {
            FetchOnlineFileEvent event = (FetchOnlineFileEvent) requestEvent;
            OnlineFileDetails details = App.getInstance().getImageOnlineDetails(event.imageId, event.videoId);

            if(details != null){
                return new LoadedOnlineFileEvent(details, event.imageId, event.videoId);
            }

            ApiResponse response = Connection.getOnlineFile(event.imageId, event.videoId);

            LoadedOnlineFileEvent result;

            if (response.isSuccess()) {
                try {
                    JSONObject object = response.data;

                    details = new OnlineFileDetails(object);

                    App.getInstance().putInImageDetailsMap(event.imageId, event.videoId, details);

                    result = new LoadedOnlineFileEvent(details, event.imageId, event.videoId);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    result = null;
                }
            } else {
                result = null;
            }

            return result;
        }
    }

    /**
     * Loads one page of refused images and copies the request params onto the result.
     */
    private static class GetRefusedPicturesThrottledTask extends ThrottledAsyncTask<BusEvent> {
        public GetRefusedPicturesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedRefusedPicturesEvent doInBackground(Void... params) {
            FetchRefusedPicturesEvent event = (FetchRefusedPicturesEvent) this.requestEvent;
            ApiResponse response = Connection.getRefusedImages(
                    event.page,
                    event.itemsPerPage,
                    event.loadFromStart);

            LoadedRefusedPicturesEvent result = new LoadedRefusedPicturesEvent(processRefused(
                    event,
                    response));
            result.setParams(event.getParams());

            return result;
        }

        /**
         * As in GetInReviewPicturesThrottledTask, a null result becomes LoadedPicturesErrorEvent
         * before delivery.
         */
        @Override
        protected void onPostExecute(BusEvent result){
            if(result != null) {
                super.onPostExecute(result);
            } else {
                super.onPostExecute(new LoadedPicturesErrorEvent());
            }
        }
    }

    /**
     * Loads one page of unfinished pictures and copies the request params onto the result.
     */
    private static class GetUnfinishedPicturesThrottledTask extends ThrottledAsyncTask<BusEvent> {
        public GetUnfinishedPicturesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedUnfinishedPicturesEvent doInBackground(Void... params) {
            FetchUnfinishedPicturesEvent event = (FetchUnfinishedPicturesEvent) this.requestEvent;
            ApiResponse response = Connection.getUnfinishedFiles(event.page,
                    event.itemsPerPage,
                    event.loadFromStart);

            LoadedUnfinishedPicturesEvent result = new LoadedUnfinishedPicturesEvent(processUnfinished(
                    event,
                    response));
            result.setParams(event.getParams());

            return result;
        }

        /**
         * A null result becomes LoadedPicturesErrorEvent before delivery.
         */
        @Override
        protected void onPostExecute(BusEvent result){
            if(result != null) {
                super.onPostExecute(result);
            } else {
                super.onPostExecute(new LoadedPicturesErrorEvent());
            }
        }
    }

    /**
     * Loads one page of online files in the server's key order. The raw response is parsed again
     * with the app's ordered key factory; the first entry of APIResponses holds OnlineFiles, a map
     * whose values are each turned back into JSON text and into an OnlineFile. A parse error is
     * only logged. Page 1 is cached in preferences, and any later exception or a failed request
     * returns the cached list as page 1.
     */
    private static class GetOnlineFilesThrottledTask extends ThrottledAsyncTask<LoadedOnlineFilesEvent> {
        public GetOnlineFilesThrottledTask(BusEvent requestEvent) {
            super(requestEvent);
        }

        @Override
        protected LoadedOnlineFilesEvent doInBackground(Void... params) {
            FetchOnlineFilesListEvent event = (FetchOnlineFilesListEvent) requestEvent;
            ApiResponse response = Connection.getOnlineFiles(event.page, event.resultsPerPage);

            LoadedOnlineFilesEvent result;

            if (response.isSuccess()) {
                try {
                    JSONObject object = response.data;

                    // re-parse the raw response with ordered keys to keep the order of the files
                    JSONParser parser = new JSONParser();
                    LinkedHashMap obj = null;

                    try {
                        obj = (LinkedHashMap) parser.parse(response.rawData,App.getInstance().getOrderedKeyFactory());

                        LinkedList responsesList = (LinkedList)obj.get("APIResponses");
                        obj = (LinkedHashMap)responsesList.getFirst();

                        String str = JSONValue.toJSONString(obj.get("OnlineFiles"));
                        obj = (LinkedHashMap) parser.parse(str,App.getInstance().getOrderedKeyFactory());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Iterator iter = obj.entrySet().iterator();
                    List<OnlineFile> onlineFilesList = new ArrayList<OnlineFile>(obj.size());

                    while(iter.hasNext()){
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = (String)entry.getKey();
                        String str = JSONValue.toJSONString(entry.getValue());
                        JSONObject o = new JSONObject(str);
                        OnlineFile of = new OnlineFile(o);
                        onlineFilesList.add(of);
                    }

                    if(event.page == 1)
                        App.getInstance().getUserPreferences().setOnlineFilesList(onlineFilesList);
                    result = new LoadedOnlineFilesEvent(onlineFilesList, event.page);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    result = new LoadedOnlineFilesEvent(App.getInstance().getUserPreferences().getOnlineFilesList(), 1);
                }
            } else {
                result = new LoadedOnlineFilesEvent(App.getInstance().getUserPreferences().getOnlineFilesList(), 1);
            }

            return result;
        }
    }

    /**
     * Parses the response data with Gson straight into TitleCharacteristicEvent, so the JSON keys
     * map onto that class's fields by Gson's naming rules; without data nothing is posted.
     */
    private class GetTitleOriginalityTask extends AsyncTask<Void, Void, TitleCharacteristicEvent> {
        private TitleOriginalityCheckEvent event;

        public GetTitleOriginalityTask(TitleOriginalityCheckEvent event) {
            super();
            this.event = event;
        }

        @Override
        protected TitleCharacteristicEvent doInBackground(Void... params) {
            TitleCharacteristicEvent titleCharacteristicEventObject = null;
            ApiResponse responseObject = Connection.getTitleOriginality(this.event);

            if (responseObject != null && responseObject.data != null) {
                titleCharacteristicEventObject = gson.fromJson(responseObject.data.toString(), TitleCharacteristicEvent.class);
            }

            return titleCharacteristicEventObject;
        }

        @Override
        protected void onPostExecute(TitleCharacteristicEvent result) {
            if(result != null){
                mBus.post(result);
            }
        }
    }

    /**
     * Counts unfinished pictures with a one-item first-page request, passing false so the offline
     * list and its count stay untouched. The posted count is processUnfinished's total: server
     * count minus locally deleted plus local unprocessed, or the offline list size when the
     * request fails.
     */
    private class UpdatePendingCount extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            ApiResponse response = Connection.getUnfinishedFiles(1, 1, false);
            LoadedUnfinishedPicturesEvent event = new LoadedUnfinishedPicturesEvent(processUnfinished(new FetchPicturesEvent(1, 1, false), response, false));
            return event.getTotalCount();
        }

        @Override
        protected void onPostExecute(Integer totalCount) {
            if(totalCount != null)
                mBus.post(new LoadedPendingCountEvent(totalCount));
        }
    }
}
