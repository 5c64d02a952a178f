package com.quarolin.lite.upload;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.activity.MobileDialogActivity;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadPicturesWorkerTest {
    private static final String WORK = "upload_pictures";

    @Test
    public void sendsNewPicturesByFtp() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Uri photo = Device.takePhoto("Camera", "lake.jpg", 2000, 1300, 1000);
        List<Float> progress = listen(UploadManager.ACTION_UPLOAD_SEQUENCE_PROGRESS);
        Picture picture = Device.pictures(Device.addToApp(photo)).get(0);

        Device.runWork(WORK);

        Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
        assertEquals(Picture.State.UPLOADED, stored.getState());
        assertEquals(Long.valueOf(new File(stored.getPhotoPath()).length()),
                agency.ftpFiles(account.username).get(stored.getUploadedFileName()));
        assertEquals(1f, progress.get(progress.size() - 1), 0.001f);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(UploadNotificationManager.getUploadNotificationId()) != null);
        assertEquals(WorkInfo.State.SUCCEEDED, Device.workState(WORK));
    }

    @Test
    public void asksBeforeGoingOnOverACellularNetwork() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Uri first = Device.takePhoto("Camera", "a.jpg", 2000, 1300, 1000);
        Uri second = Device.takePhoto("Camera", "b.jpg", 2000, 1300, 2000);
        // Cellular upload is off in the settings; the phone is on Wi-Fi.
        App.getInstance().getPreferences().setCellularUpload(false);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ArrayList<Picture> pictures = Device.pictures(Device.addToApp(first, second));
        // Wi-Fi goes away while the first photo is being sent; the phone falls back to cellular.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setNetwork(ConnectivityManager.TYPE_MOBILE);
            }
        }, new IntentFilter(UploadManager.ACTION_UPLOAD_PHOTO_STARTED));

        Device.runWork(WORK);

        assertEquals(1, agency.ftpFiles(account.username).size());
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MobileDialogActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(MobileDialogActivity.class, prompt).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.getInstance().getPreferences().isCellularUpload());

        Device.runWork(WORK);

        assertEquals(2, agency.ftpFiles(account.username).size());
        for (Picture picture : pictures) {
            assertEquals(Picture.State.UPLOADED, App.getInstance().getDatabase().getPicture(picture.getId()).getState());
        }
    }

    @Test
    public void theNetworkComingBackStartsTheUpload() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Robolectric.buildActivity(MainActivity.class).setup();
        setNetwork(-1);
        Uri photo = Device.takePhoto("Camera", "offline.jpg", 2000, 1300, 1000);
        Device.addToApp(photo);
        StandIn.idleUntil("app in front", App::isInForeground);
        UUID before = current();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(before, current());

        Device.runWork(WORK);
        assertEquals(1, agency.ftpFiles(account.username).size());
        assertFalse(App.getInstance().getDatabase().hasPicturesEligibleForUpload());
    }

    private static UUID current() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(WORK).get();
        return infos.get(infos.size() - 1).getId();
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<Float> listen(String action) {
        List<Float> values = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getFloatExtra(UploadManager.EXTRA_PROGRESS, -1));
            }
        }, new IntentFilter(action));
        return values;
    }
}
