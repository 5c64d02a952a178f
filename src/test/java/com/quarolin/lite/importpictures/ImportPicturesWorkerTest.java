package com.quarolin.lite.importpictures;

import androidx.work.WorkInfo;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImportPicturesWorkerTest {

    @Test
    public void importsTheChosenPicturesMatchedByPosition() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.addImportImage(account.username, "instagram", "i-1", "Market street #market", StandIn.jpeg(800, 600), false);
        agency.addImportImage(account.username, "instagram", "i-2", "Cliffs at noon #cliffs", StandIn.jpeg(800, 600), false);

        // the import screen lists the site's pictures and the user imports all
        Device.importAll("instagram");
        assertEquals(2, App.getInstance().getDatabase().getPicturesEligibleForImportCount());

        // meanwhile the user deletes the first of them on the site
        String gone = App.getInstance().getDatabase().getPicturesByIds(
                App.getInstance().getDatabase().getPicturesEligibleForImportIds(), false).get(0).getImportSiteImageId();
        String kept = gone.equals("i-1") ? "i-2" : "i-1";
        agency.removeImportImage(account.username, "instagram", gone);

        Device.runWork("import_pictures");
        assertEquals(WorkInfo.State.SUCCEEDED, Device.workState("import_pictures"));

        assertEquals(2, agency.verbs().stream().filter("ImportImage"::equals).count());
        assertEquals(1, agency.pictures(account.username).size());
        assertEquals(kept, agency.pictures(account.username).get(0).importImage.siteId);
        assertEquals(Picture.State.UPLOADED, App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", kept).getState());
        Picture failed = App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", gone);
        assertEquals(Picture.State.IMPORT, failed.getState());
        assertNull(failed.getUploadedFileName());
    }
}
