package com.quarolin.lite.activity;

import android.content.Intent;

import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSalesDetailsActivityTest {

    @Test
    public void shareAnOnlineImage() throws Exception {
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int lake = StandIn.online(account, "Frozen lake");

        ImageSalesDetailsActivity details = Robolectric.buildActivity(ImageSalesDetailsActivity.class,
                Device.onlineFilesIntent()).setup().get();
        StandIn.idleUntil("share button", () -> details.findViewById(R.id.sharebutton) != null
                && details.findViewById(R.id.sharebutton).isEnabled());
        details.findViewById(R.id.sharebutton).performClick();

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Frozen lake", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The file's DetailUrl from GetOnlineFile, the app's tag after it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "See my photo: " + Debug.DEBUG_API_URL.replace("/api/", "/photos/") + lake + " #"));
    }

    @Test
    public void editWaitsForTheDetailsOfTheSwipedToPage() throws Exception {
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        for (String title : new String[] {"Dunes", "Harbour", "Orchard", "Bridge"}) {
            StandIn.online(account, title);
        }
        ImageSalesDetailsActivity details = Robolectric.buildActivity(ImageSalesDetailsActivity.class,
                Device.onlineFilesIntent()).setup().get();
        StandIn.idleUntil("edit button", () -> details.findViewById(R.id.editbutton) != null
                && details.findViewById(R.id.editbutton).isEnabled());

        // The last page has not loaded its details yet, so the first page's edit must not stay on.
        details.getViewPager().setCurrentItem(3);
        assertFalse(details.findViewById(R.id.editbutton).isEnabled());
    }

    @Test
    public void withoutAPageTheScreenCloses() {
        ImageSalesDetailsActivity details = Robolectric.buildActivity(ImageSalesDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageSalesDetailsActivity.class)).setup().get();
        assertTrue(details.isFinishing());
    }
}
