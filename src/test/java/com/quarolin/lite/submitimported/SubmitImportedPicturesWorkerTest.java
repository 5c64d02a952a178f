package com.quarolin.lite.submitimported;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.events.FetchAutoSubmittablePicturesEvent;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitImportedPicturesWorkerTest {

    @Test
    public void marksTheSubmittedImportAtTheSite() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        logIn(account);
        File jpeg = File.createTempFile("import", ".jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Agency.ImportImage image = agency.addImportImage(account.username, "instagram", "i-7",
                "Harbour at dawn. Fishing boats wait in the calm water #harbour #boats #dawn #sea #fishing", jpeg.toPath(), false);

        // imported as the import screen and the import worker do
        ImportAlbumActivity screen = Robolectric.buildActivity(ImportAlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImportAlbumActivity.class).putExtra("site", "instagram")).setup().get();
        StandIn.idleUntil("import list", () -> screen.findViewById(R.id.select_all_btn).isShown());
        screen.findViewById(R.id.select_all_btn).performClick();
        screen.findViewById(R.id.submit_btn).performClick();
        runImportService();
        StandIn.idleUntil("queued", () -> App.getInstance().getDatabase().hasPicturesEligibleForImport() && !ImportImagesService.isImporting());
        runEnqueued("import_pictures");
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

        runEnqueued("submit_imported_pictures");
        StandIn.idleUntil("submitted at the site", () -> image.submitted);
        assertTrue(agency.verbs().contains("SetImportImageSubmitted"));
        StandIn.idleUntil("marked", () -> App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", "i-7").getImportSubmitted());
        assertEquals(0, App.getInstance().getDatabase().getImportPicturesToSubmit().size());
    }

    private static void runEnqueued(String name) throws Exception {
        for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setAllConstraintsMet(work.getId());
            }
        }
    }

    /** Runs ImportImagesService as the system does, with the Intent the app started it with. */
    private static void runImportService() {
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

    private static void logIn(Agency.Account account) throws Exception {
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.getString("AuthToken"));
        App.getInstance().getBus().post(new FetchAccountInfoEvent(App.getInstance().getPreferences().getLastServerDate()));
        StandIn.idleUntil("account info", () -> !TextUtils.isEmpty(App.getInstance().getPreferences().getClientId()));
    }
}
