package com.quarolin.lite.importimages.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.LoadedAutoSubmittablePicturesEvent;
import com.quarolin.lite.importimages.events.FetchImportAllImagesEvent;
import com.quarolin.lite.importimages.events.FetchImportAutoImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportAllImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportAutoImagesEvent;
import com.quarolin.lite.importimages.events.SubmitImagesEvent;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.upload.GenericPrepareTask;
import com.quarolin.lite.upload.ITaskCallbacks;
import com.quarolin.lite.upload.ImageUploadManager;
import com.quarolin.lite.upload.ImagesPrepareTask;
import com.quarolin.lite.utils.RemoteLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service that imports images from stock sites.
 * Handles list import, import all, and auto-import operations.
 */
public class ImportImagesService extends Service {

    /** Tag for logging. */
    public static final String TAG = ImportImagesService.class.getName();

    /** Whether an import is currently running. */
    private static volatile boolean running = false;
    /** Whether to restart the import after the current run. */
    private static boolean needRestart = false;

    /** The current import background task. */
    private static ImportImagesTask importTask;

    /** The current prepare task. */
    private static ImagesPrepareTask prepareTask;

    /** Callbacks instance shared across prepare tasks. */
    private static final PrepareTaskCallbacks callbacks = new PrepareTaskCallbacks();

    /** If the items imported during the current prepare task should be submitted. */
    private static boolean postSubmit = false;

    /** Import status data. */
    private static final ImportStatus importStatus = ImportStatus.getInstance();

    /** Results per page when fetching import images. */
    private static final int RESULTS_ON_PAGE = 20;

    /**
     * Helper to log messages with optional remote logging.
     *
     * @param message the message to log
     * @param remote if {@code true}, send to remote logging instead of the local log
     */
    private static void log(String message, boolean remote) {
        if (remote) {
            RemoteLog.d(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    /**
     * Helper to log messages locally.
     *
     * @param message the message to log
     */
    private static void log(String message) {
        log(message, false);
    }

    /**
     * Registers the service on the event bus during creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log("Create");
        App.getInstance().getBus().register(this);
    }

    /**
     * Unregisters the service from the event bus and resets state flags.
     */
    @Override
    public void onDestroy() {
        log("Destroy");
        App.getInstance().getBus().unregister(this);
        // Clearing the static flags lets the next directRun start a fresh task instead of
        // scheduling a restart on a task that belonged to this instance.
        running = false;
        needRestart = false;
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Checks whether an import operation is currently in progress.
     *
     * @return {@code true} if importing is in progress
     */
    public static boolean isImporting() {
        return running;
    }

    /**
     * Called when the service is started; triggers the import process.
     *
     * @param intent the starting Intent
     * @param flags additional data about this start request
     * @param startId a unique integer representing this specific request
     * @return {@link android.app.Service#START_REDELIVER_INTENT}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Start command");
        super.onStartCommand(intent, flags, startId);
        directRun(this);
        log("Start command ended");
        // If the process is killed, the system restarts the service and delivers the same intent
        // again, which triggers another full import pass.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Launches the import task if not already running.
     * If an import is already in progress, schedules a restart after the current run.
     *
     * @param s the service instance passed to the import task
     */
    public static synchronized void directRun(ImportImagesService s) {
        Log.d(TAG, "directRun started");
        // running is static, so the check covers every subclass and service instance. A busy
        // import is never run twice in parallel; the request is recorded as a restart that the
        // running task picks up in its loop.
        if (running) {
            log("Service already running, scheduling restart");
            needRestart = true;
        } else {
            // Because running is false here, any previous task has already left importImages.
            // Cancelling it only stops a stale instance before the reference is replaced.
            if (importTask != null) {
                importTask.cancel(true);
            }
            importTask = new ImportImagesTask();
            // SERIAL_EXECUTOR queues import tasks one after another, so a new task never overlaps
            // a previous one on the executor.
            importTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, s);
        }
        Log.d(TAG, "directRun ended");
    }

    /**
     * Main import routine. Processes list imports, import-all imports, auto-submittable
     * imports, and auto-imports in sequence for all configured stock sites.
     *
     * @param s the service instance
     */
    private static void importImages(ImportImagesService s) {
        // Each pass runs four steps in a fixed order: explicit lists, import-all,
        // auto-submittable, then auto-import. Each step reads its own preference flags, so a step
        // with nothing pending just falls through.
        running = true;

        log("Check for image lists to import");
        importListImages();

        log("Check for images to import all");
        importAllImages(s);

        log("Check for auto submittable images to set as submitted");
        importAutoSubmittableImages(s);

        log("Check for images to auto import");
        autoImportImages(s);
    }

    /**
     * Imports specific lists of images for each stock site that has a pending import list.
     * Filters returned pictures to only include those with {@link Picture.ImportStatus#NEW} status.
     */
    private static void importListImages() {
        for (String stockSite : importStatus.getSites()) {
            List<Integer> ids = App.getInstance().getPreferences().getImportList(stockSite);
            // A null or empty list means nothing is pending for this site.
            if (ids != null && ids.size() > 0) {
                log("Importing list images for site " + stockSite, true);

                // Retrieve requested images from local database
                List<Picture> pictures = App.getInstance().getDatabase().getPicturesByIds(ids, false);

                // Filter out pictures whose import status is not NEW
                Iterator<Picture> it = pictures.iterator();
                while (it.hasNext()) {
                    Picture picture = it.next();
                    if (picture.getImportStatus() != Picture.ImportStatus.NEW) {
                        it.remove();
                    }
                }

                // Process the list of pictures to import
                processChunk(pictures, true);

                // Remove the import list
                App.getInstance().getPreferences().setImportList(stockSite, null);
            }
        }
    }

    /**
     * Imports all images for stock sites that have the "import all" flag set.
     * Skips a site if 500 or more unprocessed pictures exist locally.
     *
     * @param s the service instance (unused)
     */
    private static void importAllImages(ImportImagesService s) {
        for (String stockSite : importStatus.getSites()) {
            boolean importAll = App.getInstance().getPreferences().getImportAll(stockSite);
            if (importAll) {
                int maxId = App.getInstance().getPreferences().getMaxImportId(stockSite);
                // With maxId zero or less there is no upper bound to fetch against, so the
                // import-all flag stays set and the site is skipped.
                if (maxId > 0) {
                    int unprocessed = App.getInstance().getDatabase().getUnprocessedPicturesCount();
                    // The unprocessed count is checked once, before paging. Pages fetched in this
                    // run can push the local count past 500 without stopping the loop.
                    if (unprocessed >= 500) {
                        log("More than 500 unprocessed pictures, aborting import all", true);
                        continue;
                    }
                    int page = 1;
                    do {
                        log("Importing all images for site " + stockSite + " up to " + maxId + ", page " + page, true);
                        FetchImportAllImagesEvent evt = new FetchImportAllImagesEvent(stockSite, page, RESULTS_ON_PAGE, maxId);
                        LoadedImportAllImagesEvent result = (LoadedImportAllImagesEvent) PictureManager.getImportImagesSync(evt);

                        if (result.isOffline) {
                            log("Event is offline, stopping service", true);
                            return;
                        }

                        List<Picture> newPictures = result.getPictures();
                        log("Loaded " + newPictures.size() + " pictures from " + stockSite + " for all import, page " + page);

                        // Filter out pictures whose import status is not NEW
                        Iterator<Picture> it = newPictures.iterator();
                        while (it.hasNext()) {
                            Picture picture = it.next();
                            if (picture.getImportStatus() != Picture.ImportStatus.NEW) {
                                it.remove();
                            }
                        }

                        // Post submit if processing first page
                        processChunk(newPictures, (page == 1));

                        if (!result.hasMore()) {
                            log("All images imported for site " + stockSite);
                            App.getInstance().getPreferences().setImportAll(stockSite, false);
                            // This return leaves the loop over sites, so any further sites with
                            // the import-all flag wait for a later pass. The import-all flag is
                            // cleared only for the site whose pages all loaded.
                            return;
                        }
                        page++;
                    } while (true);
                }
            }
        }
    }

    /**
     * Marks auto-submittable images as submitted, page by page, then posts a submit event.
     * Aborts if 500 or more submitted pictures exist locally.
     *
     * @param s the service instance (unused)
     * @return {@code true} if any pictures were newly marked as submitted
     */
    private static boolean importAutoSubmittableImages(ImportImagesService s) {
        boolean updated = false;
        boolean importAutoSubmittable = App.getInstance().getPreferences().getImportAutoSubmittable();
        if (importAutoSubmittable) {
            int submitted = App.getInstance().getDatabase().getSubmittedPicturesCount();
            // The submitted count is read once. Pictures marked submitted during this loop do not
            // stop it at 500.
            if (submitted >= 500) {
                log("More than 500 submitted pictures, aborting import auto submittable", true);
                return false;
            }
            int page = 1;
            do {
                log("Importing auto submittable images, page " + page, true);
                FetchAutoSubmittablePicturesEvent evt = new FetchAutoSubmittablePicturesEvent(page, RESULTS_ON_PAGE, false);
                LoadedAutoSubmittablePicturesEvent result = PictureManager.getAutoSubmittableImagesSync(evt);

                if (result.isOffline) {
                    log("Event is offline, stopping service", true);
                    // A submit event with a null list is posted even when offline. The
                    // auto-submittable preference stays set, so the next pass retries from page 1.
                    App.getInstance().getBus().post(new SubmitImagesEvent(null));
                    return updated;
                } else {
                    List<Picture> newPictures = result.getPictures();
                    log("Loaded " + newPictures.size() + " pictures for auto submittable import, page " + page);

                    // Mark loaded images that can be auto submitted as submitted
                    for (Picture picture : newPictures) {
                        if (picture.getImportCanBeAutoSubmitted()) {
                            Log.d("IMPORT", "importAutoSubmittableImages: [" + picture.getId() + "]: set submitted true");
                            picture.setSubmitted(true);
                            App.getInstance().getDatabase().updatePicture(picture, "submitted");
                            updated = true;
                        }
                    }

                    if (!result.hasMore()) {
                        // Process auto submittable images stored locally
                        List<Picture> previouslyImported = App.getInstance().getDatabase().getAutoSubmittablePictures();
                        for (Picture picture : previouslyImported) {
                            if (picture.getImportCanBeAutoSubmitted() && !picture.isSubmitted()) {
                                Log.d("IMPORT", "importAutoSubmittableImages: [" + picture.getId() + "]: set submitted true");
                                picture.setSubmitted(true);
                                App.getInstance().getDatabase().updatePicture(picture, "submitted");
                                updated = true;
                            }
                        }
                        log("All auto submittable images imported");
                        // Clearing the preference only after the last page means an interrupted
                        // run repeats the whole operation next time.
                        App.getInstance().getPreferences().setImportAutoSubmittable(false);
                        App.getInstance().getBus().post(new SubmitImagesEvent(null));
                        return updated;
                    }
                }
                page++;
            } while (true);
        }
        return updated;
    }

    /**
     * Automatically imports new images since the last import for all configured stock sites
     * that have auto-import enabled and are in "Imported" state. Continues until all
     * new items are retrieved.
     *
     * @param s the service instance (unused)
     */
    private static void autoImportImages(ImportImagesService s) {
        for (String stockSite : importStatus.getSites()) {
            boolean importAuto = App.getInstance().getPreferences().getImportAuto(stockSite);
            // Auto-import runs only for sites whose status text is exactly "Imported"; any other
            // value, including null, skips the site.
            boolean imported = ("Imported".equals(importStatus.getImportStatus(stockSite)));
            if (importAuto && imported) {
                int minId = App.getInstance().getPreferences().getMinImportId(stockSite);
                // A minId of zero or less means no boundary has been recorded yet, and auto-import
                // is skipped for that site.
                if (minId > 0) {
                    int page = 1;
                    do {
                        log("Importing auto images for site " + stockSite + " from id " + minId + ", page " + page, true);
                        FetchImportAutoImagesEvent evt = new FetchImportAutoImagesEvent(stockSite, page, RESULTS_ON_PAGE, minId);
                        LoadedImportAutoImagesEvent result = (LoadedImportAutoImagesEvent) PictureManager.getImportImagesSync(evt);

                        if (result.isOffline) {
                            log("Event is offline, stopping service", true);
                            return;
                        }

                        List<Picture> newPictures = result.getPictures();
                        log("Loaded " + newPictures.size() + " pictures from " + stockSite + " for auto import, page " + page, true);

                        // Keep only NEW pictures that were not previously imported
                        Iterator<Picture> it = newPictures.iterator();
                        while (it.hasNext()) {
                            Picture picture = it.next();
                            if (picture.getImportStatus() != Picture.ImportStatus.NEW) {
                                it.remove();
                            } else if (picture.previouslyImported()) {
                                it.remove();
                            }
                        }

                        processChunk(newPictures, false);

                        if (!result.hasMore()) {
                            log("All images auto imported", true);
                            // Update minimum ID
                            int maxId = importStatus.getMaxImportId(stockSite);
                            // minImportId only advances after every page has been loaded. An
                            // offline stop leaves it unchanged, so the next run fetches again from
                            // the same id. For example, maxId 1200 gives minImportId 1201.
                            if (maxId > 0) {
                                int minImportId = maxId + 1;
                                log("No more auto images for site " + stockSite + ", updating minImportId to " + minImportId, true);
                                App.getInstance().getPreferences().setMinImportId(stockSite, minImportId);
                            }
                            // This break ends auto-import for the current site only; the loop
                            // moves on to the next site. The offline return above ends all sites.
                            break;
                        }
                        page++;
                    } while (true);
                }
            }
        }
    }

    /**
     * Prepares a batch of pictures for processing by running a prepare task synchronously.
     *
     * @param pictures the list of pictures to prepare
     * @param postSubmit if {@code true}, post a submit event for the processed pictures
     *                   when the app is in the foreground
     */
    private static void processChunk(List<Picture> pictures, boolean postSubmit) {
        // The prepare callbacks read this static flag instead of receiving it as an argument, so
        // it must be set before the task runs. It is cleared afterwards so that a later chunk, or
        // a callback fired after executeSync returns, sees false and posts no submit event.
        ImportImagesService.postSubmit = postSubmit;
        prepareTask = new ImagesPrepareTask(pictures, callbacks);
        // The flag handling above and below depends on onDone having fired by the time this call
        // returns. If preparation ran asynchronously, doProcessPictures would read postSubmit
        // after it had been reset.
        prepareTask.executeSync();
        ImportImagesService.postSubmit = false;
    }

    /**
     * After a prepare task completes, dispatches the prepared pictures for processing
     * and optionally posts a submit event.
     *
     * @param valid the pictures that are ready for upload
     * @param importOnly the pictures that only need metadata import
     */
    private static void doProcessPictures(List<Picture> valid, List<Picture> importOnly) {
        log("Process pictures, " + valid.size() + " to upload, " + importOnly.size() + " to import");
        // Both lists are handed over with 0 as the last argument.
        ImageUploadManager.doProcessPictures(valid, importOnly, 0);

        // The combined list is built after both lists have been dispatched. It is posted only when
        // postSubmit is set and the app is in the foreground; otherwise nothing is posted.
        List<Picture> pictures = new ArrayList<Picture>();
        pictures.addAll(valid);
        pictures.addAll(importOnly);
        if (App.isInForeground()) {
            if (postSubmit) {
                App.getInstance().getBus().post(new SubmitImagesEvent(pictures));
            }
        }
    }

    /**
     * Handles a start request if the import feature is enabled.
     *
     * @param context the application context
     */
    public static void startService(Context context) {
        if (importStatus.isEnabled()) {
            Log.d(TAG, "startService ImportImagesService");
            context.startService(new Intent(context, ImportImagesService.class));
        }
    }

    /**
     * Enqueues a list of images for importing from a specific stock site.
     *
     * @param stockSite the stock photo site identifier
     * @param pictures the pictures to import
     */
    public static void importList(String stockSite, List<Picture> pictures) {
        // Setting a list clears import-all and auto-submittable, so only the most recent request
        // stays pending.
        App.getInstance().getPreferences().setImportList(stockSite, Picture.getIds(pictures));
        App.getInstance().getPreferences().setImportAll(stockSite, false);
        App.getInstance().getPreferences().setImportAutoSubmittable(false);
        int maxId = importStatus.getMaxImportId(stockSite);
        if (maxId > 0) {
            // Both bounds come from the highest id known right now. Auto-import later starts just
            // past it; for example, maxId 850 stores 850 and 851.
            App.getInstance().getPreferences().setMaxImportId(stockSite, maxId);
            App.getInstance().getPreferences().setMinImportId(stockSite, maxId + 1);
        }
        startService(App.getInstance().getApplicationContext());
    }

    /**
     * Enqueues the "import all" operation for a specific stock site.
     *
     * @param stockSite the stock photo site identifier
     */
    public static void importAll(String stockSite) {
        App.getInstance().getPreferences().setImportList(stockSite, null);
        App.getInstance().getPreferences().setImportAll(stockSite, true);
        App.getInstance().getPreferences().setImportAutoSubmittable(false);
        // With maxId zero or less, the stored bounds keep their previous values.
        int maxId = importStatus.getMaxImportId(stockSite);
        if (maxId > 0) {
            App.getInstance().getPreferences().setMaxImportId(stockSite, maxId);
            App.getInstance().getPreferences().setMinImportId(stockSite, maxId + 1);
        }
        startService(App.getInstance().getApplicationContext());
    }

    /**
     * Enqueues the "import auto submittable" operation across all sites.
     */
    public static void importAutoSubmittable() {
        // Auto-submittable clears every site's list and import-all flag, leaving it as the only
        // pending mode apart from auto-import.
        App.getInstance().getPreferences().setImportAutoSubmittable(true);
        for (String stockSite : importStatus.getSites()) {
            App.getInstance().getPreferences().setImportList(stockSite, null);
            App.getInstance().getPreferences().setImportAll(stockSite, false);
        }
        startService(App.getInstance().getApplicationContext());
    }

    /**
     * Callbacks handler for image prepare operations. Responds to prepare task
     * lifecycle events by dispatching processing or cleaning up.
     */
    private static class PrepareTaskCallbacks implements ITaskCallbacks {

        @Override
        public void onProgress(int current, int total) {
        }

        @Override
        public void onStart(GenericPrepareTask task) {
        }

        @Override
        public void onDone(GenericPrepareTask task) {
            log("Prepare task done, processing pictures");
            doProcessPictures(task.getValidPictures(), task.getImportPictures());
            // The reference is dropped once the pictures are dispatched, so prepareTask is only
            // non-null while a chunk is being prepared.
            prepareTask = null;
        }

        @Override
        public void onCancel(GenericPrepareTask task) {
            // A cancelled task cleans up its own resources and is forgotten. No pictures are
            // dispatched in this case.
            task.cleanup();
            prepareTask = null;
        }
    }

    /**
     * Async task that runs the full import cycle in the background.
     * Supports restart if new imports are scheduled while the current one is running.
     */
    private static class ImportImagesTask extends AsyncTask<ImportImagesService, Void, Void> {

        /**
         * Executes the import cycle, repeating it while a restart is requested.
         *
         * @param s the service instance passed as parameter
         * @return null
         */
        @Override
        protected Void doInBackground(ImportImagesService... s) {

            // Get service as parameter
            ImportImagesService service = s[0];
            log("Import task, starting");
            importImages(service);
            // needRestart is cleared before each rerun. A directRun call that arrives during the
            // rerun sets it again and causes one more full pass. Several requests during one pass
            // collapse into a single extra pass.
            while (true) {
                synchronized (ImportImagesService.class) {
                    if (!needRestart) {
                        running = false;
                        break;
                    }
                    needRestart = false;
                    running = true;
                }
                log("Import task, restarting");
                importImages(service);
            }
            // service is the first task parameter. It is stopped once no restart is pending.
            if (service != null) {
                log("Import task, stopping service");
                service.stopSelf();
            }
            return null;
        }
    }
}
