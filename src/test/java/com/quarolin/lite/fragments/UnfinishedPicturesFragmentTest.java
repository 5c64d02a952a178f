package com.quarolin.lite.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.activity.ImageUploadActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.activity.Navigation;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnfinishedPicturesFragmentTest {

    @Test
    public void finishAnUnfinishedPictureOrRetryAFailedOne() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        // Begun on the agency's website: uploaded, described, not yet sent.
        Agency.Picture begun = agency.addUploadedPicture(account.username, "mill.jpg", Files.readAllBytes(
                Paths.get(Device.pathOf(Device.takePhoto("Camera", "mill.jpg", 2000, 1300, 1000)))));
        begun.title = "Old mill";
        begun.description = "An old mill by the river";
        begun.keywords = "mill river water wheel stone";
        StandIn.logIn(account);
        // An Instagram photo whose import failed.
        Picture failed = new Picture();
        failed.setImportSite("instagram");
        failed.setImportSiteImageId("ig-17");
        failed.setState(Picture.State.IMPORT);
        failed.setImportStatus(Picture.ImportStatus.ERRORED);
        failed.setId(App.getInstance().getDatabase().updatePicture(failed));

        Intent pending = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Navigation.EXTRA_NAVIGATE, Navigation.EXTRA_NAV_UNFINISHED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, pending).setup().get();
        StandIn.idleUntil("unfinished rows", () -> rows(main) != null && rows(main).getCount() == 2);
        PicturesListAdapter rows = rows(main);

        row(rows, begun.id).findViewById(R.id.btn_submit).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        ImageDetailsActivity form = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get();
        assertEquals("Old mill", ((EditText) form.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("An old mill by the river", ((EditText) form.findViewById(R.id.etDescription)).getText().toString());
        assertEquals(5, ((LinearLayout) form.findViewById(R.id.llKeywords)).getChildCount());

        row(rows, 0).findViewById(R.id.btn_submit).performClick();
        Intent retry = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageUploadActivity.class.getName(), retry.getComponent().getClassName());
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, retry).setup().get();
        StandIn.idleUntil("details", () -> shadowOf(upload).peekNextStartedActivity() != null);
        Picture again = App.getInstance().getDatabase().getPicture(failed.getId());
        assertEquals(Picture.ImportStatus.NEW, again.getImportStatus());
        assertEquals(Picture.State.NEW, again.getState());
        assertTrue(App.getInstance().getDatabase().hasPicturesEligibleForImport());
    }

    private static PicturesListAdapter rows(MainActivity main) {
        for (Fragment tabs : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (f instanceof UnfinishedPicturesFragment && f.getView() != null) {
                    return ((UnfinishedPicturesFragment) f).getAdapter();
                }
            }
        }
        return null;
    }

    /** The row of the picture with this server id (0: the one without). */
    private static View row(PicturesListAdapter rows, int serverId) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Picture) rows.getItem(i)).getServerId() == serverId) {
                return rows.getView(i, null, new ListView(RuntimeEnvironment.getApplication()));
            }
        }
        throw new AssertionError("no row for " + serverId);
    }
}
