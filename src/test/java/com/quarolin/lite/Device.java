package com.quarolin.lite;

import android.Manifest;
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

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.activity.ImageUploadActivity;
import com.quarolin.lite.categories.CategoryInfoDispatcher;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.modelrelease.ModelInfoDispatcher;
import com.quarolin.standin.Agency;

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
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the device's stand-in for the media store (a provider under MediaStore's "media"
 * authority, holding the photos a test takes), a user logged in as the app's login does it, photos
 * handed to the app's upload screen, and the system's job scheduler running the app's work.
 */
public final class Device {
    private static Object providerApp;
    private static Object chatApp;

    private Device() {
    }

    /** Takes a photo of the given size (JPEG, RGB) into a bucket (album) and registers it; returns its content uri. */
    public static Uri takePhoto(String album, String name, int width, int height, long dateTaken) throws IOException {
        if (providerApp != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
            providerApp = RuntimeEnvironment.getApplication();
            // The user allowed what the app asks for: its photos and notifications.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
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
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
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
        // The app's stream of it (a provider's file descriptor cannot be closed on this JVM without --add-opens).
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

    /**
     * Logs the account in as LoginFragment and FirstScreenActivity do: Authenticate, UserManager.login,
     * GetAccountInfo, then the category and model info sync.
     */
    public static void logIn(Agency.Account account) {
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.optString("AuthToken"));
        ApiResponse info = Connection.getAccountInfo(null);
        App.getInstance().getUserService().updateProfilePreferences(info.data, info.serverDate);
        ModelInfoDispatcher.runNow(App.getInstance());
        CategoryInfoDispatcher.runNow(App.getInstance());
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
