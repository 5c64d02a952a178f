package com.quarolin.lite.checkinreview;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarolin.lite.App;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.events.FetchInReviewPicturesEvent;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckImagesInReviewWorkerTest {

    @Test
    public void checksWhilePicturesAreInReview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());

        // Scheduled on start; with nothing in review it ends.
        WorkInfo atStart = work(context);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(atStart.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(atStart.getId()).get().getState());

        // A picture goes in review and the list shows it; the app comes to the foreground.
        int bay = StandIn.upload(account, "bay.jpg");
        StandIn.submit(bay, "Bay");
        PictureManager.getInReviewPicturesSync(new FetchInReviewPicturesEvent(1, 20, false));
        assertTrue(App.getInstance().getDatabase().hasImagesInReview());
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        WorkInfo inForeground = work(context);
        int asked = Collections.frequency(agency.verbs(), "GetPendingImages");
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(inForeground.getId());
        WorkInfo after = WorkManager.getInstance(context).getWorkInfoById(inForeground.getId()).get();
        assertEquals(asked + 1, Collections.frequency(agency.verbs(), "GetPendingImages"));
        assertEquals(WorkInfo.State.ENQUEUED, after.getState());
        assertEquals(1, after.getRunAttemptCount());
    }

    private static WorkInfo work(Context context) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("check_images_in_review").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        }
        throw new AssertionError("check_images_in_review is not enqueued");
    }
}
