package com.quarolin.lite.autoimport;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.workers.WorkersManager;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoImportWorkerTest {

    @Test
    public void importsNewSitePicturesEverySixHours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        logIn(account);
        agency.addImportImage(account.username, "instagram", "i-1", "Bridge at night #bridge", jpeg(), false);

        // the user turns auto-import on in the import screen
        ImportAlbumActivity activity = Robolectric.buildActivity(ImportAlbumActivity.class,
                new Intent(app, ImportAlbumActivity.class).putExtra("site", "instagram")).setup().get();
        StandIn.idleUntil("auto-import option", () -> activity.findViewById(R.id.auto_import_l).isShown());
        activity.findViewById(R.id.auto_import_l).performClick();
        // later a new picture appears on the site
        agency.addImportImage(account.username, "instagram", "i-2", "Lighthouse in the storm #lighthouse", jpeg(), false);

        // the work the app scheduled at its start runs once the network is there
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_import").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(id);
        runImportService();
        StandIn.idleUntil("new picture queued", () -> App.getInstance().getDatabase().hasPicturesEligibleForImport()
                && !ImportImagesService.isImporting());
        assertEquals("i-2", App.getInstance().getDatabase().getPicturesByIds(
                App.getInstance().getDatabase().getPicturesEligibleForImportIds(), false).get(0).getImportSiteImageId());
        assertEquals(1, App.getInstance().getDatabase().getPicturesEligibleForImportCount());

        // it keeps polling (retry); when the app starts again within six hours the check starts nothing
        assertEquals(WorkInfo.State.ENQUEUED, workInfo(app, id).getState());
        assertEquals(1, workInfo(app, id).getRunAttemptCount());
        shadowOf(app).clearStartedServices();
        WorkersManager.initializeAllWorkers(app);
        UUID again = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_import").get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get().getId();
        driver.setAllConstraintsMet(again);
        StandIn.idleUntil("second check", () -> workInfo(app, again).getRunAttemptCount() == 1);
        assertFalse(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> ImportImagesService.class.getName().equals(i.getComponent().getClassName())));
    }

    private static WorkInfo workInfo(Application app, UUID id) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(id).get();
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
