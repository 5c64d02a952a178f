package com.quarolin.lite.categories;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryInfoWorkerTest {

    @Test
    public void storesTheAgencyCategoriesOnLoginAndPeriodically() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        ApiResponse auth = Connection.authenticate(account.username, account.password);
        App.getInstance().getUserService().login(account.username, account.password, auth.data.getString("AuthToken"));

        // after the login the first screen moves on and syncs at once
        Device.launch();
        StandIn.idleUntil("GetCategories on login", () -> Collections.frequency(agency.verbs(), "GetCategories") == 1);
        CategoryInfo textures = App.getInstance().getDatabase().getCategoryInfo("3");
        assertEquals("Textures", textures.getCategoryName());
        assertEquals("1", textures.getParentCategoryId());
        assertTrue(App.getInstance().getPreferences().getLastCategoryInfoUpdate() > 0);

        // and the six-hourly sync goes on
        Device.runPeriodicWork("CategoryInfoWorker");
        assertEquals(2, Collections.frequency(agency.verbs(), "GetCategories"));
    }
}
