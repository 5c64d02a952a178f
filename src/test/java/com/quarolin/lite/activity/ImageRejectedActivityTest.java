package com.quarolin.lite.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.RefusedPicturesFragment;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageRejectedActivityTest {

    @Test
    public void readTheReasonAndResubmit() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int pond = StandIn.upload(account, "pond.jpg");
        StandIn.submit(pond, "Pond");
        agency.refuse(pond, "The horizon is tilted.");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pending).performClick();
        StandIn.idleUntil("refused list", () -> Device.fragment(main, RefusedPicturesFragment.class) != null
                && Device.fragment(main, RefusedPicturesFragment.class).getAdapter().getCount() == 1);
        ListView list = Device.view(main, RefusedPicturesFragment.class).findViewById(R.id.pictures_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        Intent rejectedIntent = shadowOf(main).getNextStartedActivity();
        ImageRejectedActivity rejected = Robolectric.buildActivity(ImageRejectedActivity.class, rejectedIntent).setup().get();
        assertEquals("Pond", ((TextView) rejected.findViewById(R.id.tvTitle)).getText().toString());
        WebView reason = rejected.findViewById(R.id.wvReason);
        assertTrue(shadowOf(reason).getLastLoadDataWithBaseURL().data.contains("The horizon is tilted."));

        rejected.findViewById(R.id.button_retry).performClick();
        Intent detailsIntent = shadowOf(rejected).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals(pond, ((Picture) detailsIntent.getParcelableExtra("image_object")).getServerId());
        ImageDetailsActivity details = Robolectric.buildActivity(ImageDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("Pond", ((EditText) details.findViewById(R.id.etTitle)).getText().toString());
    }
}
