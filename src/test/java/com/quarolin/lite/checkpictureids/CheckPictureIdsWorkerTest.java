package com.quarolin.lite.checkpictureids;

import android.net.Uri;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckPictureIdsWorkerTest {
    private static final String WORK = "check_picture_ids";

    @Test
    public void anUploadedPictureGetsItsServerId() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Picture picture = Device.pictures(Device.addToApp(Device.takePhoto("Camera", "lake.jpg", 2000, 1300, 1000))).get(0);
        Device.runWork("upload_pictures");

        // The check App.onCreate scheduled runs once the network is there.
        Device.runWork(WORK);

        Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
        assertEquals(Picture.State.PROCESSED, stored.getState());
        List<Agency.Picture> online = agency.pictures(account.username);
        assertEquals(1, online.size());
        assertEquals(online.get(0).id, stored.getServerId());
        assertEquals(stored.getUploadedFileName(), online.get(0).fileName);
    }

    @Test
    public void aFileOfAnotherSizeIsSentAgain() throws Exception {
        StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Uri near = Device.takePhoto("Camera", "near.jpg", 2000, 1300, 1000);
        Uri far = Device.takePhoto("Camera", "far.jpg", 2000, 1300, 2000);
        List<Picture> pictures = Device.pictures(Device.addToApp(near, far));
        Device.runWork("upload_pictures");
        DatabaseHandler db = App.getInstance().getDatabase();
        // After the upload the photos change on the device: one by 1 KB, the other by 4 KB.
        grow(db.getPicture(pictures.get(0).getId()).getPhotoPath(), 1024);
        grow(db.getPicture(pictures.get(1).getId()).getPhotoPath(), 4096);

        Device.runWork(WORK);

        Picture withinTwoKb = db.getPicture(pictures.get(0).getId());
        assertEquals(Picture.State.PROCESSED, withinTwoKb.getState());
        assertTrue(withinTwoKb.hasServerId());
        Picture other = db.getPicture(pictures.get(1).getId());
        assertEquals(Picture.State.NEW, other.getState());
        assertFalse(other.isSubmitted());
        assertTrue(db.hasPicturesEligibleForUpload());
    }

    private static void grow(String path, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(new byte[bytes]);
        }
    }
}
