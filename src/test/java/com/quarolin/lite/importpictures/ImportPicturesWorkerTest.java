package com.quarolin.lite.importpictures;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportPicturesWorkerTest {

    @Test
    public void importsTheChosenPicturesMatchedByPosition() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        logIn(account);
        agency.addImportImage(account.username, "instagram", "i-1", "Market street #market", jpeg(), false);
        agency.addImportImage(account.username, "instagram", "i-2", "Cliffs at noon #cliffs", jpeg(), false);

        // the import screen lists the site's pictures and the user imports all
        ImportAlbumActivity screen = Robolectric.buildActivity(ImportAlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImportAlbumActivity.class).putExtra("site", "instagram")).setup().get();
        StandIn.idleUntil("import list", () -> screen.findViewById(R.id.select_all_btn).isShown());
        screen.findViewById(R.id.select_all_btn).performClick();
        screen.findViewById(R.id.submit_btn).performClick();
        runImportService();
        StandIn.idleUntil("queued", () -> App.getInstance().getDatabase().getPicturesEligibleForImportCount() == 2
                && !ImportImagesService.isImporting());

        // meanwhile the user deletes the first of them on the site
        String gone = App.getInstance().getDatabase().getPicturesByIds(
                App.getInstance().getDatabase().getPicturesEligibleForImportIds(), false).get(0).getImportSiteImageId();
        String kept = gone.equals("i-1") ? "i-2" : "i-1";
        agency.removeImportImage(account.username, "instagram", gone);

        WorkInfo work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("import_pictures").get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setAllConstraintsMet(work.getId());
        StandIn.idleUntil("import done", () -> WorkInfo.State.SUCCEEDED == state(work));

        assertEquals(2, agency.verbs().stream().filter("ImportImage"::equals).count());
        assertEquals(1, agency.pictures(account.username).size());
        assertEquals(kept, agency.pictures(account.username).get(0).importImage.siteId);
        assertEquals(Picture.State.UPLOADED, App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", kept).getState());
        Picture failed = App.getInstance().getDatabase().getPictureByImportSiteAndId("instagram", gone);
        assertEquals(Picture.State.IMPORT, failed.getState());
        assertNull(failed.getUploadedFileName());
    }

    private static WorkInfo.State state(WorkInfo work) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(work.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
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

    private static Path jpeg() throws Exception {
        File file = File.createTempFile("import", ".jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.toPath();
    }
}
