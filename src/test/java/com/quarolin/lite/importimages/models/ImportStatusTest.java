package com.quarolin.lite.importimages.models;

import com.quarolin.lite.App;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.standin.Agency;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportStatusTest {

    @Test
    public void statusIsKeptPerSite() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.addImportImage(account.username, "google", "g-1", "Dunes #sand", StandIn.jpeg(800, 600), false);
        int newest = agency.addImportImage(account.username, "google", "g-2", "Salt flats #salt", StandIn.jpeg(800, 600), false).importId;
        agency.addImportImage(account.username, "google", "g-0", "Old quay #quay", StandIn.jpeg(800, 600), true);

        ImportStatus status = ImportStatus.getInstance();
        assertFalse(status.isEnabled());
        assertEquals(-1, status.getImagesCount("google"));

        status.fromEvent(new LoadedImportStatusEvent("google", Connection.getImportStatus("google")));
        assertEquals("Imported", status.getImportStatus("google"));
        assertEquals(2, status.getImagesCount("google"));
        assertEquals(newest, status.getMaxImportId("google"));
        assertTrue(status.canAutoImport("google"));
        assertTrue(status.hasOlder("google"));
        assertNull(status.getImportStatus("instagram"));
        assertFalse(status.isEnabled("instagram"));
        assertTrue(status.isEnabled());

        status.fromEvent(new LoadedImportStatusEvent("instagram", Connection.getImportStatus("instagram")));
        assertEquals("NotAuthenticated", status.getImportStatus("instagram"));
        assertEquals(0, status.getImagesCount("instagram"));
        assertFalse(status.hasOlder("instagram"));
        assertTrue(status.isEnabled("instagram"));
        // an answer for a site the app does not know changes nothing
        status.fromEvent(new LoadedImportStatusEvent("flickr", Connection.getImportStatus("google")));
        assertEquals(0, status.getImagesCount("instagram"));

        // kept in the preferences, where the next start reads them back
        JSONObject saved = App.getInstance().getPreferences().getImportStatus();
        assertEquals(2, saved.getJSONObject("google").getInt("ImagesCount"));
        assertEquals("NotAuthenticated", saved.getJSONObject("instagram").getString("ImportStatus"));
        SiteImportStatus reread = new SiteImportStatus("google");
        assertEquals(newest, reread.getMaxImportId());
        assertTrue(reread.hasOlder());

        status.setImportStatus("google", "NotAllowed");
        assertTrue(status.isEnabled());
        status.setImportStatus("instagram", "NotAllowed");
        assertFalse(status.isEnabled());

        App.getInstance().getPreferences().setImportAuto("instagram", true);
        assertTrue(status.hasAutoImport("instagram"));
        assertFalse(status.hasAutoImport("google"));
        assertTrue(status.hasAutoImport());
    }
}
