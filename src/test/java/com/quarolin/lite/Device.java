package com.quarolin.lite;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.activity.ImageUploadActivity;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.LoginFragment;
import com.quarolin.lite.fragments.ProfileFragment;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.models.ListModel;
import com.quarolin.lite.models.OnlineFile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the device's stand-in for the media store (a provider under MediaStore's "media"
 * authority, holding the photos a test takes), the app started from the launcher and its first
 * screen's login typed in, photos handed to the app's upload screen, screens and fragments found
 * as the app opens them, and the system running the app's work and import service.
 */
public final class Device {
    private static Object providerApp;
    private static Object chatApp;

    private Device() {
    }

    /** Takes a photo of the given size (JPEG, RGB) into a bucket (album) and registers it; returns its content uri. */
    public static Uri takePhoto(String album, String name, int width, int height, long dateTaken) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Random random = new Random(name.hashCode());
        for (int i = 0; i < 40; i++) {
            g.setColor(new Color(random.nextInt(0xffffff)));
            g.fillOval(random.nextInt(width), random.nextInt(height), width / 4, height / 4);
        }
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return addToMediaStore(file, album, dateTaken);
    }

    /** Registers a JPEG file in a bucket (album) as the media scanner does; returns its content uri. */
    public static Uri addToMediaStore(File file, String album, long dateTaken) {
        if (providerApp != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
            providerApp = RuntimeEnvironment.getApplication();
            // The user allowed what the app asks for: its photos and notifications.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.hashCode()));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.SIZE, file.length());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** The pictures an ImageDetailsActivity intent carries. */
    public static ArrayList<Picture> pictures(Intent details) {
        return details.getParcelableArrayListExtra("pictures");
    }

    /** The photo as a chat app shares it: through its own provider, with a name and a stream but no file path. */
    public static Uri sharedByAnotherApp(Uri photo) {
        if (chatApp != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(ChatProvider.class, ChatProvider.AUTHORITY);
            chatApp = RuntimeEnvironment.getApplication();
        }
        Uri shared = Uri.parse("content://" + ChatProvider.AUTHORITY + "/shared/" + ContentUris.parseId(photo));
        // The stream the app reads through its content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(shared, () -> {
            try {
                return new FileInputStream(pathOf(shared));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return shared;
    }

    /** The file behind a photo uri, shared or of the media store. */
    public static String pathOf(Uri photo) {
        return ChatProvider.path(photo);
    }

    /** Hands the photos to ImageUploadActivity as AlbumActivity does; returns the ImageDetailsActivity intent it starts. */
    public static Intent addToApp(Uri... photos) {
        ArrayList<Picture> chosen = new ArrayList<>();
        for (Uri photo : photos) {
            Picture picture = new Picture();
            picture.setGalleryId((int) ContentUris.parseId(photo));
            picture.setPhotoPath(ImageManager.getRealPathFromURI(RuntimeEnvironment.getApplication().getContentResolver(), photo));
            chosen.add(picture);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageUploadActivity.class)
                .putExtra(ImageUploadActivity.EXTRA_PICTURES, chosen);
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, intent).setup().get();
        StandIn.idleUntil("pictures added", () -> shadowOf(upload).peekNextStartedActivity() != null);
        return shadowOf(upload).getNextStartedActivity();
    }

    /** Starts the app from the launcher, as the user does: its MAIN/LAUNCHER activity, the first screen. */
    public static FirstScreenActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarolin.lite");
        return Robolectric.buildActivity(FirstScreenActivity.class, launch).setup().get();
    }

    /** The activity's first fragment of the type, at any depth (a pager's pages, a tab's lists), or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The view of the activity's first fragment of the type, or null. */
    public static View view(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment fragment = fragment(activity, type);
        return fragment == null ? null : fragment.getView();
    }

    /** Types the user and password on the first screen's login page and taps its login button, as a user does. */
    public static void logInOnTheFirstScreen(FirstScreenActivity activity, String user, String password) {
        activity.findViewById(R.id.login_message).performClick();
        StandIn.idleUntil("login page", () -> view(activity, LoginFragment.class) != null
                && view(activity, LoginFragment.class).isShown());
        View login = view(activity, LoginFragment.class);
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** What ProfileFragment starts ImageSalesDetailsActivity with for a tap on the first online file. */
    public static Intent onlineFilesIntent() throws Exception {
        JSONObject files = Connection.getOnlineFiles(1, ProfileFragment.RESULTS_PER_PAGE).data.getJSONObject("OnlineFiles");
        List<OnlineFile> list = new ArrayList<>();
        for (Iterator<String> ids = files.keys(); ids.hasNext(); ) {
            list.add(new OnlineFile(files.getJSONObject(ids.next())));
        }
        return new Intent(App.getInstance(), ImageSalesDetailsActivity.class)
                .putExtra(ImageSalesDetailsActivity.EXTRA_POSITION, 0)
                .putExtra(ImageSalesDetailsActivity.EXTRA_TYPE, ListModel.Type.ONLINE)
                .putExtra(ImageSalesDetailsActivity.EXTRA_PAGE, 2)
                .putParcelableArrayListExtra(ImageSalesDetailsActivity.EXTRA_EARNINGS_LIST,
                        ProfileFragment.getListOfEarningsFromTypeOnline(list));
    }

    /** Imports all the site's pictures from ImportAlbumActivity, as the user does, until they are queued for import. */
    public static void importAll(String site) {
        ImportAlbumActivity screen = Robolectric.buildActivity(ImportAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImportAlbumActivity.class).putExtra("site", site)).setup().get();
        StandIn.idleUntil("import list", () -> screen.findViewById(R.id.select_all_btn).isShown());
        screen.findViewById(R.id.select_all_btn).performClick();
        screen.findViewById(R.id.submit_btn).performClick();
        runImportService();
        StandIn.idleUntil("queued", () -> App.getInstance().getDatabase().hasPicturesEligibleForImport()
                && !ImportImagesService.isImporting());
    }

    /** Runs ImportImagesService as the system does, with the Intent the app started it with. */
    public static void runImportService() {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.idleUntil("import service", () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (ImportImagesService.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildService(ImportImagesService.class, i).create().startCommand(0, 1);
                    return true;
                }
            }
            return false;
        });
    }

    /** The system's job scheduler runs the app's unique work now that the network is there, on its own thread. */
    public static void runWork(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(uniqueName).get();
        WorkInfo work = infos.get(infos.size() - 1);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        Thread scheduler = new Thread(() -> {
            driver.setAllConstraintsMet(work.getId());
            if (work.getRunAttemptCount() > 0) {
                driver.setInitialDelayMet(work.getId());
            }
        });
        scheduler.start();
        StandIn.idleUntil(uniqueName, () -> !scheduler.isAlive());
    }

    /** The system's job scheduler runs the app's periodic unique work as its period comes round. */
    public static void runPeriodicWork(String uniqueName) throws Exception {
        WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setPeriodDelayMet(WorkManager
                .getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get().get(0).getId());
    }

    /** The state of the app's unique work. */
    public static WorkInfo.State workState(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(uniqueName).get();
        return infos.get(infos.size() - 1).getState();
    }

    /** The images table of the media store: query by selection, one row by id, open its file. */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " _display_name TEXT, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                    + " mime_type TEXT, _size INTEGER)");
            return true;
        }

        private static boolean isImages(Uri uri) {
            return uri.getPath().startsWith("/external/images/media");
        }

        private static String where(Uri uri, String selection) {
            if (!uri.getPath().matches("/external/images/media/\\d+")) {
                return selection;
            }
            String byId = "_id = " + ContentUris.parseId(uri);
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!isImages(uri)) {
                return null;
            }
            return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, where(uri, selection), args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                if (c == null || !c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    /** Another app's files: the photo of the media store row with the uri's id, by name only. */
    public static class ChatProvider extends ContentProvider {
        static final String AUTHORITY = "com.example.chat.files";

        private static String path(Uri uri) {
            Uri media = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri));
            return ImageManager.getRealPathFromURI(RuntimeEnvironment.getApplication().getContentResolver(), media);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {new File(path(uri)).getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
