/*
 * Requests keyword and category suggestions from the server for local pictures, one at a time, on
 * a background AsyncTask. A job starts only when shouldRun allows it. suggest then loops:
 * getNextPicture picks a picture, suggestPictureInfo sends its server ID or a downsized JPEG and
 * stores the returned ticket, and waitForTicket polls checkTicket until the result is stored or
 * the ticket is dropped. All state sits in static fields shared by the running job, the service
 * instance and callers of setCurrentPicture and setCurrentPictures. Both success and failure mark
 * the picture as suggested, in the database and in every in-memory copy, so it is not picked
 * again.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.ImageSuggestedInfoLoadedEvent;
import com.quarolin.lite.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestService extends BaseService
{
    public static final String TAG = SuggestService.class.getCanonicalName();

    /**
     * Largest accepted upload in bytes. getDownsizedImagePath tries 900, 800, 700, 600, 500 and
     * then 400 pixels on the longer side until the JPEG fits.
     */
    public final static int MAX_FILE_SIZE = 1024000;
    public final static int MIN_RESIZED_SIZE = 400;
    public final static int MAX_RESIZED_SIZE = 900;
    public final static int RESIZED_SIZE_INCREMENT = 100;

    /**
     * The pending server ticket and the local ID of the picture it belongs to. Both are 0 when
     * nothing is pending, and a nonzero ticketId blocks new jobs in shouldRun.
     */
    private static int ticketId = 0;
    private static int imageId = 0;
    /**
     * Start timestamp of the running job, or 0 when idle. shouldRun and suggest access it under
     * the class lock.
     */
    private static long jobId = 0;
    /**
     * Set from outside through setCurrentPicture and setCurrentPictures. getNextPicture uses them
     * to prefer pictures that follow currentPicture in the list.
     */
    private static Picture currentPicture;
    /**
     * The picture whose request is in flight. resetTicket clears it and resyncSuggestedPicture can
     * reload it from the database.
     */
    private static Picture suggestPicture;
    private static List<Picture> currentPictures;

    /**
     * Runs the whole job off the main thread. Its service argument is null when the job was
     * started through ServiceManager's fallback.
     */
    private static class SuggestTask extends AsyncTask<SuggestService, Void, Void>
    {

        @Override
        protected Void doInBackground(SuggestService... service) {
            suggest(service[0]);

            return null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        boolean executed = directRun(this);
        if (jobId == 0 && !executed) stop();

        return START_REDELIVER_INTENT;
    }

    /**
     * Starts a job on the shared thread pool when shouldRun allows it and records its timestamp in
     * jobId. Returns whether a job was started.
     */
    private static boolean directRun(SuggestService service)
    {
        Log.d(TAG, "directRun started");
        long ts = (new Date()).getTime();

        // Keeps the new job ID distinct from the stored one when two calls fall on the same
        // millisecond.
        if (ts == jobId) ts++;

        boolean shouldRun = shouldRun();
        Log.d(TAG, "directRun, ts: " + ts + ", shouldRun: " + shouldRun);

        if (shouldRun) {
            jobId = ts;
            // THREAD_POOL_EXECUTOR lets the job run alongside other AsyncTasks instead of queuing
            // behind them on the serial executor.
            new SuggestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, service);
        }

        Log.d(TAG, "directRun ended");

        return shouldRun;
    }

    /**
     * Under the class lock, checks that no job or ticket is pending and that the user may request
     * suggestions. It also requires isKeyMaster to be false and a connection to be active, and
     * rejects mobile data unless cellular upload is enabled.
     */
    private static boolean shouldRun()
    {
        synchronized (SuggestService.class) {
            if (jobId > 0) {
                return false;
            }

            // Wait for a ticket to get back before running new request
            if (ticketId > 0) {
                return false;
            }

            Preferences preferences = App.getInstance().getUserPreferences();

            if (!preferences.canRequestSuggestedInfo()) {
                return false;
            }

            if (preferences.isKeyMaster()) {
                return false;
            }

            if (!App.getInstance().isConnectionActive()) {
                return false;
            }

            App.ConnectionStatus connectionStatus = App.getInstance().getConnectionStatus();
            Preferences appPreferences = App.getInstance().getPreferences();

            if (connectionStatus == App.ConnectionStatus.MOBILE && !appPreferences.isCellularUpload()) {
                return false;
            }
        }

        return true;
    }

    public static void startService(Context context)
    {
        Log.d(TAG, "startService");
        Intent serviceIntent = new Intent(context, SuggestService.class);
        // The fallback runs directRun without a service, so no stop() follows that job.
        ServiceManager.startService(context, serviceIntent, () -> SuggestService.directRun(null));
    }

    /**
     * Each pass ends with ticketId at 0, either from a stored result or from an error, so the loop
     * moves on. A picture that got a request-in-progress or invalid-ticket reply is not marked and
     * can be chosen again.
     */
    private static void suggest(SuggestService service)
    {
        while ((suggestPicture = getNextPicture()) != null) {
            suggestPictureInfo();
            waitForTicket();
        }

        synchronized (SuggestService.class) {
            // Cleared under the lock so shouldRun can admit the next job.
            jobId = 0;
        }

        if (service != null) service.stop();
    }

    /**
     * Prefers pictures after currentPicture in currentPictures. If the picture right after it
     * needs info, that one is returned. If that picture is already suggested but currentPicture
     * still needs info, currentPicture is returned. Otherwise the first later picture that needs
     * info wins. Example: [A, B = current and needing info, C already suggested] returns B. With
     * no match, the first picture from the database suggest list that needs info is returned, or
     * null.
     */
    private static Picture getNextPicture()
    {
        if (currentPictures != null && currentPictures.size() > 0) {

            boolean currentFound = false;
            boolean currentNeedsInfo = false;
            Picture previousPicture = null;

            for (int i = 0; i < currentPictures.size(); i++) {
                Picture picture = currentPictures.get(i);
                if (picture == null) continue;

                if (currentPicture != null && currentPicture.getId() == picture.getId()) {
                    currentFound = true;
                    currentNeedsInfo = needsSuggestedInfo(picture);
                    continue;
                }

                // Skips everything before currentPicture, so earlier pictures in the list are
                // never chosen here.
                if (!currentFound) continue;

                // Only the first picture after currentPicture gets this check; previousPicture
                // records that it has been seen.
                if (previousPicture == null) {
                    boolean nextHasSuggested = picture != null && picture.hasSuggested();
                    if (needsSuggestedInfo(picture)) return picture;
                    if (nextHasSuggested && currentNeedsInfo) return currentPicture;
                    previousPicture = picture;
                }

                if (needsSuggestedInfo(picture)) {
                    return picture;
                }
            }
        }

        List<Picture> pictures = App.getInstance().getDatabase().getPicturesForSuggest();
        for (Picture picture : pictures) {
            if (needsSuggestedInfo(picture)) {
                return picture;
            }
        }

        return null;
    }

    /**
     * Pictures with an import site, in any other state, or already marked suggested (including
     * those marked after a failed request) are excluded.
     */
    private static boolean needsSuggestedInfo(Picture picture)
    {
        return picture != null && !picture.hasSuggested()
                && picture.getImportSite() == null
                && (picture.getState().equals(Picture.State.NEW)
                || picture.getState().equals(Picture.State.UPLOADED)
                || picture.getState().equals(Picture.State.PROCESSED));
    }

    /**
     * Sends one suggest request for suggestPicture: by server ID when it has one, otherwise by
     * uploading a downsized temp file that is deleted even if the upload throws. On success it
     * stores the ticket and the picture's local ID for waitForTicket. Any failure, including a
     * missing or non-numeric TicketId, goes through setSuggestedInfoError.
     */
    private static void suggestPictureInfo()
    {
        ApiResponse apiResponse = null;

        // Cleared first so an early return or an error leaves no stale ticket for waitForTicket.
        ticketId = 0;
        imageId = 0;

        try {

            if (suggestPicture.getServerId() > 0) {
                apiResponse = Connection.suggestImageIdInfo(Integer.toString(suggestPicture.getServerId()));
            } else {
                String filePath = getDownsizedImagePath();
                if (filePath != null) {
                    try {
                        apiResponse = Connection.suggestImageFileInfo(filePath);
                    } finally {
                        new File(filePath).delete();
                    }
                }
            }

            if (apiResponse == null) {
                setSuggestedInfoError();
                return;
            }

            // The server is still busy with an earlier request. The ticket is dropped without
            // marking the picture, then the method waits 10 s so the picture can be picked again
            // on the next pass.
            if (apiResponse.code == Connection.ERR_CODE_REQUEST_IN_PROGRESS) {
                resetTicket();
                Thread.sleep(1000 * 10);
                return;
            }

            if (apiResponse.code != 0) {
                setSuggestedInfoError();
                return;
            }

            String localTicketId = apiResponse.data.getString("TicketId");
            if (localTicketId == null || localTicketId.length() == 0) {
                setSuggestedInfoError();
                return;
            }

            ticketId = Integer.parseInt(localTicketId);
            imageId = suggestPicture.getId();
            Log.d(TAG, "suggestPictureInfo: ticketId = "+ticketId+" for "+suggestPicture.getId());

        }
        catch(Exception e)
        {
            setSuggestedInfoError();
            e.printStackTrace();
        }

        return;
    }

    /**
     * Returns null when no bitmap is available or when even the 400-pixel version exceeds
     * MAX_FILE_SIZE. Once loaded, the source bitmap is recycled on both return paths, and every
     * rejected file is deleted.
     */
    private static String getDownsizedImagePath()
    {
        int downsizedSize;
        File smallerFile;
        Bitmap bitmap = getPictureBitmap();

        if (bitmap == null) return null;

        for (downsizedSize = MAX_RESIZED_SIZE; downsizedSize >= MIN_RESIZED_SIZE; downsizedSize -= RESIZED_SIZE_INCREMENT) {
            smallerFile = getDownsizedImageFile(bitmap, downsizedSize);
            if (smallerFile != null && smallerFile.exists() && smallerFile.length() <= MAX_FILE_SIZE) {
                bitmap.recycle();
                return smallerFile.getAbsolutePath();
            }
            if (smallerFile != null) smallerFile.delete();
        }

        bitmap.recycle();
        return null;
    }

    private static Bitmap getPictureBitmap()
    {
        if (suggestPicture == null) {
            return null;
        }

        return suggestPicture.getBitmap();
    }

    /**
     * Scales so the longer side equals size while keeping the aspect ratio. For example, 3000x2000
     * at 900 gives a scale of 0.3 and 900x600, while a 600x400 source is enlarged to 900x600.
     */
    private static File getDownsizedImageFile(Bitmap bitmap, int size)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) size) / width;
        float scaleHeight = ((float) size) / height;
        float scale = Math.min(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can return the source itself when no scaling is needed. The copy keeps
        // saveDownsizedImage from recycling the source, which the caller still needs for smaller
        // sizes.
        if (resizedBitmap == bitmap) {
            resizedBitmap = bitmap.copy(bitmap.getConfig(), false);
        }
        return saveDownsizedImage(resizedBitmap, size);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to a new temp file in the cache directory, then
     * recycles the bitmap. Returns null if creating or writing the file throws.
     */
    private static File saveDownsizedImage(Bitmap bitmap, int size)
    {
        File imageFile;
        if (bitmap == null) return null;

        try {
            imageFile = File.createTempFile(
                    getDownsizedImagePrefix(size),
                    ".jpg",
                    App.getInstance().getApplicationContext().getCacheDir()
            );
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                bitmap.recycle();
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return imageFile;
    }

    /**
     * Uses the uploaded file name without its extension, else the picture ID, else the current
     * time. For example, "beach.jpg" at size 900 gives "beach-900-". The size suffix keeps the
     * prefix above the three-character minimum that File.createTempFile requires.
     */
    private static String getDownsizedImagePrefix(int size)
    {
        String prefix = Long.toString((new Date()).getTime());

        if (suggestPicture != null) {
            String uploadedFileName = suggestPicture.getUploadedFileName();
            if (!StringUtils.isEmpty(uploadedFileName)) {
                prefix = uploadedFileName.replaceAll("\\.[^\\.]+$", "");
            }
            else {
                prefix = Integer.toString(suggestPicture.getId());
            }
        }

        return prefix + "-" + size + "-";
    }

    /**
     * Polls checkTicket while a ticket is pending, waiting 5 s before each of the first two polls
     * and 10 s before each later one. The loop ends when checkTicket stores a result or when a
     * failure path zeroes ticketId. After 101 polls, about 2×5 + 99×10 = 1000 s of waiting,
     * setSuggestedInfoError gives up and marks the picture.
     */
    private static void waitForTicket()
    {
        int counter = 0;

        Log.d(TAG, "waitForTicket");

        while (ticketId > 0) {
            try {
                if (counter < 2) {
                    Thread.sleep(1000 * 5);
                } else {
                    Thread.sleep(1000 * 10);
                }
                if (checkTicket()) {
                    Log.d(TAG, "checkTicket: ok");
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            counter++;
            if (counter > 100) {
                Log.d(TAG, "checkTicket: abort");
                setSuggestedInfoError();
            }

            Log.d(TAG, "checkTicket: retry ("+counter+")");
        }
    }

    /**
     * Fetches the result for ticketId. An invalid ticket drops the ticket without marking the
     * picture and waits 10 s. "Not processed yet" returns false so polling continues. A null
     * response or any other error code marks the picture through setSuggestedInfoError. A
     * successful reply stores the keywords (empty when missing or null) and the category IDs, and
     * returns true once handled.
     */
    private static boolean checkTicket()
    {
        ApiResponse apiResponse = Connection.getImageSuggestedInfo(Integer.toString(ticketId));

        if (apiResponse == null) {
            setSuggestedInfoError();
            return false;
        }

        if (apiResponse.code != 0) {
            if (apiResponse.code == Connection.ERR_CODE_INVALID_TICKET) {
                resetTicket();
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(apiResponse.code == Connection.ERR_CODE_IMAGE_NOT_PROCESSED_YET) {
                return false;
            } else {
                setSuggestedInfoError();
            }

            return false;
        }

        try {
            String keywords = (StringUtils.jsonIsNullOrEmpty(apiResponse.data, "SuggestedKeywords"))
                    ? ""
                    : apiResponse.data.getString("SuggestedKeywords");
            ArrayList<String> categories = new ArrayList<>();

            if (apiResponse.data.has("SuggestedCategories")) {
                JSONArray categoryArray = apiResponse.data.getJSONArray("SuggestedCategories");
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject catJsonObj = categoryArray.getJSONObject(i);
                    CategoryInfo category = new CategoryInfo(catJsonObj);
                    categories.add(category.getCategoryId());
                }
            }

            setSuggestedInfo(keywords, categories);

        }
        catch(JSONException e) {
            e.printStackTrace();
            setSuggestedInfoError();
        }

        return true;
    }

    /**
     * Marks suggestPicture as suggested without keywords so it is not retried. It copies the flag
     * onto other in-memory objects with the same ID from setCurrentPicture or setCurrentPictures,
     * saves only the "suggested" column, then clears the ticket.
     */
    private static void setSuggestedInfoError()
    {
        resyncSuggestedPicture();

        if (suggestPicture != null) {
            Log.d(TAG, "Suggest error: " + suggestPicture.getId());
            suggestPicture.setSuggested(true);

            if (currentPicture != null
                    && currentPicture.getId() == suggestPicture.getId()
                    && currentPicture != suggestPicture) {
                currentPicture.setSuggested(true);
            }

            if (currentPictures != null) {
                for (Picture picture : currentPictures) {
                    if (picture != null
                            && suggestPicture != null
                            && picture.getId() == suggestPicture.getId()
                            && picture != suggestPicture) {
                        picture.setSuggested(true);
                    }
                }
            }

            App.getInstance().getDatabase().updatePicture(suggestPicture, "suggested");
        } else {
            Log.d(TAG, "Suggest error: no image");
        }

        resetTicket();
    }

    private static void resyncSuggestedPicture()
    {
        // Reloads when suggestPicture is null, or when a ticket's imageId is set and differs from
        // suggestPicture's ID. For example, suggestPicture with ID 7 and imageId 9 loads picture
        // 9.
        if (suggestPicture == null || (suggestPicture.getId() != imageId && imageId > 0)) {
            suggestPicture = App.getInstance().getDatabase().getPicture(imageId);
        }
    }

    /**
     * Ends the current request: waitForTicket's loop exits and shouldRun no longer waits on a
     * ticket.
     */
    private static void resetTicket()
    {
        suggestPicture = null;
        ticketId = 0;
        imageId = 0;
    }

    /**
     * Follows the same copying as setSuggestedInfoError but also stores keywords and categories
     * and saves those three columns. It then posts ImageSuggestedInfoLoadedEvent with the picture
     * ID on the app bus.
     */
    private static void setSuggestedInfo(String keywords, ArrayList<String> categories)
    {
        resyncSuggestedPicture();

        if (suggestPicture != null) {
            Log.d(TAG, "Suggest success: " + suggestPicture.getId());
            suggestPicture.setSuggested(true);
            suggestPicture.setSuggestedKeywords(keywords);
            suggestPicture.setSuggestedCategories(categories);

            if (currentPicture != null
                    && currentPicture.getId() == suggestPicture.getId()
                    && currentPicture != suggestPicture) {
                currentPicture.setSuggested(true);
                currentPicture.setSuggestedKeywords(keywords);
                currentPicture.setSuggestedCategories(categories);
            }

            if (currentPictures != null) {
                for (Picture picture : currentPictures) {
                    if (picture != null
                            && picture.getId() == suggestPicture.getId()
                            && picture != suggestPicture) {
                        picture.setSuggested(true);
                        picture.setSuggestedKeywords(keywords);
                        picture.setSuggestedCategories(categories);
                    }
                }
            }

            App.getInstance().getDatabase().updatePicture(
                    suggestPicture, "suggested", "suggested_keywords", "suggested_categories");
            App.getInstance().getBus().post(new ImageSuggestedInfoLoadedEvent(suggestPicture.getId()));
        }

        resetTicket();
    }

    /**
     * Synchronized on the class, the same lock that shouldRun and suggest use for jobId.
     */
    public static synchronized void setCurrentPictures(List<Picture> pictures)
    {
        currentPictures = pictures;
    }

    public static synchronized void setCurrentPicture(Picture picture)
    {
        currentPicture = picture;
    }
}
