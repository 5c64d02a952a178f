package com.quarolin.lite.sendinreview;

import androidx.work.WorkInfo;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendPictureInReviewWorkerTest {
    private static final String WORK = "send_picture_in_review";

    @Test
    public void aSubmittedPictureGoesInReview() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Agency.ModelRelease release = agency.addModelRelease(account.username, "Anna", "Berg", 1, 13, 4, 1, "berg.pdf", new byte[] {'%', 'P', 'D', 'F'});
        StandIn.logIn(account);
        Picture picture = processed(1).get(0);
        submit(picture, "25", String.valueOf(release.id));

        Device.runWork(WORK);

        Agency.Picture sent = agency.picture(picture.getServerId());
        assertEquals(Agency.PENDING, sent.status);
        assertEquals("Boat in the harbour", sent.title);
        assertEquals("red sailing boat harbour dawn", sent.keywords);
        assertEquals(Collections.singletonList("25"), sent.categoryIds);
        assertEquals(Collections.singletonList(release.id), sent.modelReleaseIds);
        List<String> verbs = agency.verbs();
        assertTrue(verbs.lastIndexOf("SetImageModelReleases") < verbs.lastIndexOf("SetFileCategories"));
        assertTrue(verbs.lastIndexOf("SetFileCategories") < verbs.lastIndexOf("UpdateFileInfo"));
        Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
        assertEquals(Picture.State.IN_REVIEW, stored.getState());
        assertFalse(stored.isSubmitted());
        assertEquals(WorkInfo.State.SUCCEEDED, Device.workState(WORK));
    }

    @Test
    public void aRefusalCancelsUnlessItCanBeRetried() throws Exception {
        Agency agency = StandIn.agency();
        StandIn.logIn(StandIn.newAccount());
        List<Picture> pictures = processed(2);
        Picture refused = pictures.get(0);
        Picture retried = pictures.get(1);
        // The agency no longer has category 99; and its review desk is closed for a while.
        submit(refused, "99", null);
        submit(retried, "25", null);
        agency.closeReview(true);

        Device.runWork(WORK);

        DatabaseHandler db = App.getInstance().getDatabase();
        assertFalse(db.getPicture(refused.getId()).isSubmitted());
        assertEquals(Picture.State.PROCESSED, db.getPicture(refused.getId()).getState());
        assertTrue(agency.verbs().contains("CancelPendingImage"));
        assertTrue(db.getPicture(retried.getId()).isSubmitted());
        assertEquals(Agency.UNFINISHED, agency.picture(retried.getServerId()).status);
        assertEquals(WorkInfo.State.ENQUEUED, Device.workState(WORK));

        agency.closeReview(false);
        Device.runWork(WORK);

        assertEquals(Picture.State.IN_REVIEW, db.getPicture(retried.getId()).getState());
        assertEquals(Agency.PENDING, agency.picture(retried.getServerId()).status);
        assertEquals(Agency.UNFINISHED, agency.picture(refused.getServerId()).status);
        assertEquals(WorkInfo.State.SUCCEEDED, Device.workState(WORK));
    }

    /** Photos taken, added, uploaded and matched to their server ids. */
    private static List<Picture> processed(int count) throws Exception {
        android.net.Uri[] photos = new android.net.Uri[count];
        for (int i = 0; i < count; i++) {
            photos[i] = Device.takePhoto("Camera", "photo" + i + ".jpg", 2000, 1300, 1000 + i);
        }
        ArrayList<Picture> added = Device.pictures(Device.addToApp(photos));
        Device.runWork("upload_pictures");
        Device.runWork("check_picture_ids");
        List<Picture> pictures = new ArrayList<>();
        for (Picture picture : added) {
            pictures.add(App.getInstance().getDatabase().getPicture(picture.getId()));
        }
        return pictures;
    }

    /** Stores the fields and marks the picture submitted, as ImageDetailsActivity's submit does. */
    private static void submit(Picture picture, String category, String serverModels) {
        picture.setTitle("Boat in the harbour");
        picture.setDescription("A red sailing boat in the harbour at dawn");
        picture.setKeywords("red sailing boat harbour dawn");
        picture.setCategories(new ArrayList<>(Collections.singletonList(category)));
        picture.setServerModels(serverModels);
        picture.setSubmitted(true);
        App.getInstance().getDatabase().updatePicture(true, picture, new ArrayList<>(Arrays.asList(
                "title", "description", "keywords", "categories", "server_models", "submitted")));
    }
}
