package com.quarolin.lite.delete;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.standin.Agency;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteLocalPicturesWorkerTest {

    public static class Loaded {
        boolean done;

        @Subscribe
        public void unfinished(LoadedUnfinishedPicturesEvent event) {
            done = true;
        }
    }

    @Test
    public void uploadedImportedAndServerPicturesAreDeletedOnceTheStandInIsBack() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        DatabaseHandler db = App.getInstance().getDatabase();

        // An upload the server took while the app does not know its id yet.
        int dawnId = StandIn.upload(account, "dawn.jpg");
        Path dawnFile = agency.picture(dawnId).file;
        Picture dawn = new Picture();
        dawn.setState(Picture.State.UPLOADED);
        dawn.setUploadedFilename("dawn.jpg");
        dawn.setId(db.updatePicture(false, dawn));
        // An imported picture and a server picture, as the unfinished list brings them.
        agency.addImportImage(account.username, "instagram", "ig7", "Sea at noon #sea", StandIn.jpeg(640, 480), false);
        Connection.importImages(List.of(List.of("instagram", "ig7")));
        int noonId = StandIn.upload(account, "noon.jpg");
        Loaded loaded = new Loaded();
        App.getInstance().getBus().register(loaded);
        App.getInstance().getBus().post(new FetchUnfinishedPicturesEvent(1, 20, false));
        StandIn.idleUntil("unfinished list", () -> loaded.done);
        Picture sea = db.getPictureByImportSiteAndId("instagram", "ig7");
        Picture noon = db.getPictureByServerId(noonId);

        // Deleted while the stand-in is stopped: each is kept locally.
        StandIn.standInReachable(false);
        try {
            for (Picture p : List.of(dawn, sea, noon)) {
                App.getInstance().getPictureManager().deleteImage(p);
                assertEquals(Picture.State.LOCALLY_DELETED, db.getPicture(p.getId()).getState());
            }
        } finally {
            StandIn.standInReachable(true);
        }
        assertEquals(3, agency.pictures(account.username).size());

        // The worker the app enqueued runs once the network is there.
        Device.runWork("delete_local_pictures");
        assertTrue(agency.pictures(account.username).isEmpty());
        assertFalse(Files.exists(dawnFile));
        assertTrue(agency.verbs().contains("CancelImportImage"));
        assertNull(db.getPicture(dawn.getId()));
        assertNull(db.getPicture(noon.getId()));
        // The imported picture stays on the import list, ready to be imported again.
        assertEquals(Picture.State.IMPORT, db.getPicture(sea.getId()).getState());
    }
}
