package com.quarolin.lite.autoimport;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.workers.WorkersManager;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoImportWorkerTest {

    @Test
    public void importsNewSitePicturesEverySixHours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.addImportImage(account.username, "instagram", "i-1", "Bridge at night #bridge", StandIn.jpeg(800, 600), false);

        // the user turns auto-import on in the import screen
        ImportAlbumActivity activity = Robolectric.buildActivity(ImportAlbumActivity.class,
                new Intent(app, ImportAlbumActivity.class).putExtra("site", "instagram")).setup().get();
        StandIn.idleUntil("auto-import option", () -> activity.findViewById(R.id.auto_import_l).isShown());
        activity.findViewById(R.id.auto_import_l).performClick();
        // later a new picture appears on the site
        agency.addImportImage(account.username, "instagram", "i-2", "Lighthouse in the storm #lighthouse", StandIn.jpeg(800, 600), false);

        // the work the app scheduled at its start runs once the network is there
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_import").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(id);
        Device.runImportService();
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
}
