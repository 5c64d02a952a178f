package com.quarolin.lite.modelrelease;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * B9: the hourly run caches the releases sent from elsewhere, page after page.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelReleaseCacheWorkerTest {

    @Test
    public void theScheduledRunCachesEveryPageOfReleases() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Agency.ModelRelease first = null;
        for (int i = 0; i < 81; i++) {
            Agency.ModelRelease r = agency.addModelRelease(account.username, "Model" + i, "Roy", i % 2, 38, 6, 3,
                    "r" + i + ".pdf", "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
            first = first == null ? r : first;
        }

        Device.runPeriodicWork("ModelReleaseCacheWorker");
        DatabaseHandler db = App.getInstance().getDatabase();
        StandIn.idleUntil("releases cached", () -> db.getModels((String) null).size() == 81);

        Person cached = db.getModelByServerId(first.id);
        assertEquals(Person.State.ACCEPTED, cached.getState());
        assertEquals("Model0", cached.getFirstName());
        assertEquals(38, cached.getCountry());
        assertEquals(6, cached.getAgeGroups());
        assertEquals(3, cached.getEthnics());
    }
}
