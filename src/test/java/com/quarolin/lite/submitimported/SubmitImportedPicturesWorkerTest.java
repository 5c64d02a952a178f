package com.quarolin.lite.submitimported;

import android.content.Intent;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchAutoSubmittablePicturesEvent;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubmitImportedPicturesWorkerTest {

    @Test
    public void marksTheSubmittedImportAtTheSite() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Agency.ImportImage image = agency.addImportImage(account.username, "instagram", "i-7",
                "Harbour at dawn. Fishing boats wait in the calm water #harbour #boats #dawn #sea #fishing", StandIn.jpeg(800, 600), false);

        // imported as the import screen and the import worker do
        Device.importAll("instagram");
        Device.runWork("import_pictures");
        StandIn.idleUntil("imported", () -> image.picture != null);

        // the user opens it from the auto-submittable list and submits it as described
        ArrayList<Picture> pictures = new ArrayList<>(PictureManager.getAutoSubmittableImagesSync(
                new FetchAutoSubmittablePicturesEvent(1, 20, false)).getPictures());
        Intent details = new Intent(RuntimeEnvironment.getApplication(), ImageDetailsActivity.class)
                .putExtra("picture_index", 0).putExtra("prefill", true).putExtra("pictures_num", pictures.size())
                .putParcelableArrayListExtra("pictures", pictures);
        ImageDetailsActivity activity = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get();
        StandIn.idleUntil("form", () -> activity.findViewById(R.id.btn_submit_enabled).isShown());
        activity.findViewById(R.id.btn_submit_enabled).performClick();

        Device.runWork("submit_imported_pictures");
        StandIn.idleUntil("submitted at the site", () -> image.submitted);
        assertTrue(agency.verbs().contains("SetImportImageSubmitted"));
        StandIn.idleUntil("marked", () -> App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", "i-7").getImportSubmitted());
        assertEquals(0, App.getInstance().getDatabase().getImportPicturesToSubmit().size());
    }
}
