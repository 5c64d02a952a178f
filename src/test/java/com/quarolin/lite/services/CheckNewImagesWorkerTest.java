package com.quarolin.lite.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckNewImagesWorkerTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void remindsOfANewCameraPhoto() throws Exception {
        lastReminded(8);
        Device.runPeriodicWork("CheckNewImagesWorker");

        assertTrue(StandIn.agency().verbs().containsAll(Arrays.asList("GetAutoSubmittableImages", "GetUnfinishedFiles")));
        Notification reminder = shadowOf(notifications).getNotification(104);
        assertEquals(context.getString(R.string.notif_new_files), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("albums", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("navigation"));
        assertTrue(App.getInstance().getPreferences().getLastTimestampForNewImagesCheck() > System.currentTimeMillis() - DAY);
    }

    @Test
    public void remindsOnlyWithItsSettingOnAndNotWithinSevenDays() throws Exception {
        lastReminded(8);
        App.getInstance().getPreferences().setCheckNewImages(false);
        Device.runPeriodicWork("CheckNewImagesWorker");
        assertNull(shadowOf(notifications).getNotification(104));

        lastReminded(6);
        App.getInstance().getPreferences().setCheckNewImages(true);
        Device.runPeriodicWork("CheckNewImagesWorker");
        assertNull(shadowOf(notifications).getNotification(104));
    }

    @Test
    public void remindsOfGooglePhotosImportsOlderThan75Days() throws Exception {
        lastReminded(8);
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg").delete();
        Picture imported = new Picture();
        imported.setImportSite("google");
        imported.setImportDate("2020-01-02 10:00:00");
        imported.setState(Picture.State.NEW);
        App.getInstance().getDatabase().updatePicture(imported);
        Device.runPeriodicWork("CheckNewImagesWorker");

        Notification reminder = shadowOf(notifications).getNotification(104);
        assertEquals("import_google", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("navigation"));
    }

    /** A logged-in user (nothing uploaded) whose camera took a photo yesterday. */
    @Before
    public void cameraPhotoOfALoggedInUser() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_0001.jpg");
        ImageIO.write(new BufferedImage(2000, 1300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        photo.setLastModified(System.currentTimeMillis() - DAY);
        Device.addToMediaStore(photo, "Camera", System.currentTimeMillis() - DAY);
    }

    private void lastReminded(int daysAgo) {
        context.getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                .putLong("last_new_images_check_timestamp", System.currentTimeMillis() - daysAgo * DAY).commit();
    }
}
