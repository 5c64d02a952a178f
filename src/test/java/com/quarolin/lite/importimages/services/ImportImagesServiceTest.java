package com.quarolin.lite.importimages.services;

import android.app.Application;
import android.content.Intent;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportImagesServiceTest {

    @Test
    public void importModesReplaceEachOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = App.getInstance().getPreferences();
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int maxId = agency.addImportImage(account.username, "google", "g-1", "Dunes #sand", StandIn.jpeg(800, 600), false).importId;

        // nothing known of the sites yet: the mode is stored, no import starts
        ImportImagesService.importAll("google");
        assertTrue(prefs.getImportAll("google"));
        assertEquals(-1, prefs.getMaxImportId("google"));
        assertFalse(importStarted(app));

        ImportStatus.getInstance().fromEvent(new LoadedImportStatusEvent("google", Connection.getImportStatus("google")));
        ImportImagesService.importList("google", Arrays.asList(picture(5), picture(0), picture(9)));
        assertEquals(List.of(5, 9), prefs.getImportList("google"));
        assertFalse(prefs.getImportAll("google"));
        assertEquals(maxId, prefs.getMaxImportId("google"));
        assertEquals(maxId + 1, prefs.getMinImportId("google"));
        assertTrue(importStarted(app));

        ImportImagesService.importAutoSubmittable();
        assertTrue(prefs.getImportAutoSubmittable());
        assertTrue(prefs.getImportList("google").isEmpty());
        assertFalse(prefs.getImportAll("google"));

        ImportImagesService.importAll("google");
        assertTrue(prefs.getImportAll("google"));
        assertFalse(prefs.getImportAutoSubmittable());
        assertTrue(prefs.getImportList("google").isEmpty());

        ImportImagesService.importList("google", Arrays.asList(picture(3)));
        assertFalse(prefs.getImportAll("google"));
        assertEquals(List.of(3), prefs.getImportList("google"));
        prefs.setImportList("instagram", Arrays.asList(4, -1, 0, 8));
        assertEquals(List.of(4, 8), prefs.getImportList("instagram"));
    }

    private static boolean importStarted(Application app) {
        boolean started = false;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started |= ImportImagesService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    private static Picture picture(int id) {
        Picture picture = new Picture();
        picture.setId(id);
        return picture;
    }
}
