package com.quarolin.lite.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.activity.PendingImagesViewPagerActivity;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PendingTabsFragmentTest {

    @Test
    public void browsePendingPictures() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        for (int i = 1; i <= 21; i++) {
            StandIn.upload(account, "field" + i + ".jpg");
        }
        int hill = StandIn.upload(account, "hill.jpg");
        int dune = StandIn.upload(account, "dune.jpg");
        StandIn.submit(hill, "Hill");
        StandIn.submit(dune, "Dune");

        // The Pending tab: a tab for each list that holds pictures, the first page of each.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pending).performClick();
        StandIn.idleUntil("pending tabs", () -> tabTitles(main).equals(List.of("Unfinished", "Pending")));
        assertEquals(20, Device.fragment(main, UnfinishedPicturesFragment.class).getAdapter().getCount());
        ListView inReview = list(main, InReviewPicturesFragment.class);
        assertEquals("Dune", title(inReview, 0));

        // Long press -> the pager on that picture, swiping on to the next.
        View row = inReview.getAdapter().getView(2, null, inReview);
        inReview.getOnItemLongClickListener().onItemLongClick(inReview, row, 2, 0);
        Intent pagerIntent = shadowOf(main).getNextStartedActivity();
        PendingImagesViewPagerActivity pager = Robolectric.buildActivity(PendingImagesViewPagerActivity.class, pagerIntent).setup().get();
        ViewPager pages = pager.findViewById(R.id.pending_images_vp);
        List<Picture> shown = pagerIntent.getParcelableArrayListExtra("pictures");
        assertEquals(hill, shown.get(pages.getCurrentItem()).getServerId());
        pages.setCurrentItem(0);
        assertEquals(dune, shown.get(pages.getCurrentItem()).getServerId());

        // Show IDs: each row shows its picture's id.
        shadowOf(main).clickMenuItem(R.id.menu_ids);
        View first = inReview.getAdapter().getView(1, null, inReview);
        assertEquals("ID: " + dune, ((TextView) first.findViewById(R.id.image_id)).getText().toString());

        // Pull to refresh after the staff refused a picture: its tab appears.
        agency.refuse(dune, "Blurred");
        pull(Device.fragment(main, InReviewPicturesFragment.class));
        StandIn.idleUntil("refused tab", () -> tabTitles(main).equals(List.of("Unfinished", "Pending", "Refused")));

        // Make available offline: the further pages are cached, then shown with the stand-in gone.
        shadowOf(main).clickMenuItem(R.id.menu_offline);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilPrompt("offline done", () -> Device.fragment(main, UnfinishedPicturesFragment.class).getAdapter().getCount() == 21
                && !App.getInstance().getPreferences().shouldCachePendingPhotos());

        StandIn.standInReachable(false);
        try {
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            offline.findViewById(R.id.btn_pending).performClick();
            StandIn.idleUntil("offline tabs", () -> tabTitles(offline).equals(List.of("Unfinished", "Pending", "Refused")));
            StandIn.idleUntil("offline lists", () -> Device.fragment(offline, UnfinishedPicturesFragment.class).getAdapter().getCount() == 21);
            assertEquals("Hill", title(list(offline, InReviewPicturesFragment.class), 0));
        } finally {
            StandIn.standInReachable(true);
        }
    }

    @Test
    public void deletePictures() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        StandIn.upload(account, "cliff.jpg");
        StandIn.upload(account, "cove.jpg");
        int moor = StandIn.upload(account, "moor.jpg");
        int fen = StandIn.upload(account, "fen.jpg");
        StandIn.submit(moor, "Moor");
        StandIn.submit(fen, "Fen");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pending).performClick();
        StandIn.idleUntil("pending tabs", () -> tabTitles(main).equals(List.of("Unfinished", "Pending")));

        // Edit mode: one picture's delete button deletes it on the stand-in.
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        ListView inReview = list(main, InReviewPicturesFragment.class);
        View moorRow = inReview.getAdapter().getView(2, null, inReview);
        assertEquals(View.VISIBLE, moorRow.findViewById(R.id.btn_delete).getVisibility());
        moorRow.findViewById(R.id.btn_delete).performClick();
        StandIn.idleUntil("moor deleted", () -> Device.fragment(main, InReviewPicturesFragment.class).getAdapter().getCount() == 1);
        assertNull(agency.picture(moor));

        // Delete all on the Unfinished tab: kept locally, then the delete worker clears the stand-in.
        shadowOf(main).clickMenuItem(R.id.menu_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("unfinished tab gone", () -> tabTitles(main).equals(List.of("Pending")));
        Device.runWork("delete_local_pictures");
        assertEquals(List.of(fen), ids(agency.pictures(account.username)));

        // With the stand-in stopped the delete is kept locally; the worker finishes it later.
        StandIn.standInReachable(false);
        View fenRow = inReview.getAdapter().getView(1, null, inReview);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        fenRow.findViewById(R.id.btn_delete).performClick();
        StandIn.idleUntil("fen kept locally", () -> App.getInstance().getDatabase().getPictureByServerId(fen)
                .getState() == Picture.State.LOCALLY_DELETED);
        assertNotNull(agency.picture(fen));
        StandIn.standInReachable(true);
        Device.runWork("delete_local_pictures");
        assertNull(agency.picture(fen));
        assertNull(App.getInstance().getDatabase().getPictureByServerId(fen));
    }

    @Test
    public void tabsFollowTheListsThatHoldPictures() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.addImportImage(account.username, "instagram", "ig3", "Sea at noon #sea", StandIn.jpeg(640, 480), false);
        Connection.importImages(List.of(List.of("instagram", "ig3")));
        int wave = StandIn.upload(account, "wave.jpg");
        StandIn.submit(wave, "Wave");
        agency.refuse(wave, "Soft");
        int gull = StandIn.upload(account, "gull.jpg");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pending).performClick();
        StandIn.idleUntil("tabs without pictures in review",
                () -> tabTitles(main).equals(List.of("Ready to submit", "Unfinished", "Refused")));

        // A picture goes in review: its tab takes its place between the others.
        StandIn.submit(gull, "Gull");
        pull(Device.fragment(main, UnfinishedPicturesFragment.class));
        StandIn.idleUntil("all four tabs",
                () -> tabTitles(main).equals(List.of("Ready to submit", "Unfinished", "Pending", "Refused")));
    }

    static List<Integer> ids(List<Agency.Picture> pictures) {
        List<Integer> ids = new ArrayList<>();
        for (Agency.Picture p : pictures) ids.add(p.id);
        return ids;
    }

    /** Runs the main looper with its clock moving on, for the waits the screen posts. */
    static void idleUntilPrompt(String what, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** What a pull on the list does: the refresh layout's listener runs. */
    static void pull(PicturesListFragment fragment) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.mSwipeRefreshLayout)).onRefresh();
    }

    static String title(ListView list, int index) {
        View row = list.getAdapter().getView(index + 1, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    static ListView list(MainActivity main, Class<? extends PicturesListFragment> type) {
        return Device.fragment(main, type).listView;
    }

    static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        PendingTabsFragment tabs = Device.fragment(main, PendingTabsFragment.class);
        if (tabs == null || tabs.getView() == null) return titles;
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(R.id.pager_header)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) strip.getChildAt(i)).getText()));
        }
        return titles;
    }
}
