package com.quarolin.lite.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadActivityTest {

    @Test
    public void photosSharedToTheAppAreAdded() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Uri gallery = Device.takePhoto("Camera", "street.jpg", 2000, 1300, 1000);
        Uri chat = Device.sharedByAnotherApp(Device.takePhoto("Chat", "friends.jpg", 2000, 1300, 2000));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(gallery, chat)));
        share.setPackage(RuntimeEnvironment.getApplication().getPackageName());

        ArrayList<Picture> pictures = Device.pictures(uploadScreen(share));

        assertEquals(2, pictures.size());
        Picture copied = App.getInstance().getDatabase().getPicture(pictures.get(1).getId());
        assertTrue(copied.isLocal());
        assertNotEquals(copied.getPhotoPath(), Device.pathOf(chat));
        assertTrue(new File(copied.getPhotoPath()).isFile());
        assertTrue(App.getInstance().getDatabase().hasPicturesEligibleForUpload());

        // Shared again: the app warns that the photo was added before, then adds it again.
        ImageUploadActivity again = Robolectric.buildActivity(ImageUploadActivity.class, shadowOfNext(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, gallery))).setup().get();
        String warning = again.getString(com.quarolin.lite.R.string.warn_duplicate_upload);
        StandIn.idleUntil("duplicate warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("details", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(pictures.get(0).getId(), Device.pictures(shadowOf(again).getNextStartedActivity()).get(0).getId());
    }

    @Test
    public void theValidPhotosGoOnAfterTheErrorForTheOthers() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Uri street = Device.takePhoto("Camera", "street.jpg", 2000, 1300, 1000);
        Uri thumbnail = Device.takePhoto("Camera", "thumbnail.jpg", 400, 300, 2000);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(street, thumbnail)));
        share.setPackage(RuntimeEnvironment.getApplication().getPackageName());

        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, shadowOfNext(share)).setup().get();
        // The thumbnail is too small: the error names it, and its OK goes on with the street photo.
        String error = upload.getString(com.quarolin.lite.R.string.photos_not_eligible_wrong_resolution);
        StandIn.idleUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(error));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("details", () -> shadowOf(upload).peekNextStartedActivity() != null);
        ArrayList<Picture> pictures = Device.pictures(shadowOf(upload).getNextStartedActivity());
        assertEquals(1, pictures.size());
    }

    /** The share reaches FirstScreenActivity, which hands it to ImageUploadActivity; returns what that starts next. */
    private static Intent uploadScreen(Intent share) {
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, shadowOfNext(share)).setup().get();
        StandIn.idleUntil("details", () -> shadowOf(upload).peekNextStartedActivity() != null);
        Intent next = shadowOf(upload).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent shadowOfNext(Intent share) {
        FirstScreenActivity first = Robolectric.buildActivity(FirstScreenActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = shadowOf(first).getNextStartedActivity();
        assertEquals(ImageUploadActivity.class.getName(), upload.getComponent().getClassName());
        return upload;
    }
}
