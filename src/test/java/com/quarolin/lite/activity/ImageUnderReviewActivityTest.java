package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.InReviewPicturesFragment;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUnderReviewActivityTest {

    @Test
    public void viewAndRetireAPictureInReview() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int reef = StandIn.upload(account, "reef.jpg");
        StandIn.submit(reef, "Reef");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pending).performClick();
        StandIn.idleUntil("in review list", () -> Device.fragment(main, InReviewPicturesFragment.class) != null
                && Device.fragment(main, InReviewPicturesFragment.class).getAdapter().getCount() == 1);
        ListView list = Device.view(main, InReviewPicturesFragment.class).findViewById(R.id.pictures_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageUnderReviewActivity review = Robolectric.buildActivity(ImageUnderReviewActivity.class, intent).setup().get();
        assertEquals("Reef", ((TextView) review.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Reef at dusk", ((TextView) review.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals("dusk, reef", ((TextView) review.findViewById(R.id.tvKeywords)).getText().toString());

        review.findViewById(R.id.btnCancelImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("retired", review::isFinishing);

        assertEquals(Agency.UNFINISHED, agency.picture(reef).status);
        assertEquals(Picture.State.PROCESSED, App.getInstance().getDatabase().getPictureByServerId(reef).getState());
        Intent back = shadowOf(review).getNextStartedActivity();
        assertEquals("unfinished_files", back.getStringExtra("navigation"));
    }
}
