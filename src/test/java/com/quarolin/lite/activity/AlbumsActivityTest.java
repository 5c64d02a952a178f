package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.fragments.AutoSubmittablePicturesFragment;
import com.quarolin.lite.importimages.models.ImportAlbumImage;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    @Test
    public void importFromGooglePhotos() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());

        ActivityController<AlbumsActivity> albums = Robolectric.buildActivity(AlbumsActivity.class).setup();
        StandIn.idleUntil("import buttons", () -> albums.get().findViewById(R.id.import_google).isShown());
        albums.get().findViewById(R.id.import_google).performClick();
        Intent tab = shadowOf(albums.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().contains("/api/import/google/?reauth=1"));

        // the sign-in fails: the tab hands back the error link
        Intent error = link("dts://auth_google_error");
        assertEquals(AlbumsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(error, 0).activityInfo.name);
        albums.newIntent(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Photos authorization failed", ShadowToast.getTextOfLatestToast());

        // the sign-in succeeds: the agency finds the pictures, the tab hands back the success link
        agency.addImportImage(account.username, "google", "g-1", "Harbour at dawn #harbour #boats", StandIn.jpeg(800, 600), false);
        agency.addImportImage(account.username, "google", "g-2", "Old mill in the fog #mill #fog", StandIn.jpeg(800, 600), false);
        agency.addImportImage(account.username, "google", "g-3", "Tiny #small", StandIn.jpeg(320, 240), false);
        agency.addImportImage(account.username, "google", "g-0", "Winter lake #lake #ice", StandIn.jpeg(800, 600), true);
        Intent success = link("dts://auth_google_success");
        assertEquals(ImportAlbumActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(success, 0).activityInfo.name);
        ImportAlbumActivity activity = Robolectric.buildActivity(ImportAlbumActivity.class, success).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        StandIn.idleUntil("import list", () -> grid.getAdapter().getCount() == 3);

        // older pictures: asked for, with the transfer animation while they come in
        StandIn.idleUntil("older button", () -> activity.findViewById(R.id.status_images_older_l).isShown());
        activity.findViewById(R.id.status_images_older_l).performClick();
        assertTrue(activity.findViewById(R.id.transfer_bottom_pv).isShown());
        StandIn.idleUntil("older request", () -> agency.verbs().contains("FetchOlderImportImages"));

        activity.findViewById(R.id.auto_import_l).performClick();
        assertTrue(App.getInstance().getPreferences().getImportAuto("google"));

        // import the selected picture, then all
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("g-1".equals(((ImportAlbumImage) grid.getAdapter().getItem(i)).getPicture().getImportSiteImageId())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        activity.findViewById(R.id.submit_btn).performClick();
        Device.runImportService();
        StandIn.idleUntil("g-1 queued", () -> queued().equals(List.of("g-1")) && !ImportImagesService.isImporting());
        activity.findViewById(R.id.select_all_btn).performClick();
        activity.findViewById(R.id.submit_btn).performClick();
        Device.runImportService();
        StandIn.idleUntil("all queued", () -> queued().equals(List.of("g-1", "g-2")) && !ImportImagesService.isImporting());

        // the server-side import, then the auto-submittable list the screen moved on to
        Device.runWork("import_pictures");
        StandIn.idleUntil("server import", () -> agency.pictures(account.username).size() == 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("auto_submittable_files", next.getStringExtra("navigation"));
        // the user has granted the app's permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.quarolin.lite", PackageManager.GET_PERMISSIONS).requestedPermissions);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIn.idleUntil("auto-submittable list", () -> Device.fragment(main, AutoSubmittablePicturesFragment.class) != null
                && Device.fragment(main, AutoSubmittablePicturesFragment.class).getAdapter() != null
                && Device.fragment(main, AutoSubmittablePicturesFragment.class).getAdapter().getCount() == 2);

        // submit all from the header: the pictures reach the site through the work the app scheduled
        main.findViewById(R.id.auto_submittable_header_l).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.auto_submittable_header_title_submitting),
                ((TextView) main.findViewById(R.id.auto_submittable_header_text)).getText().toString());
        Device.runImportService();
        StandIn.idleUntil("marked submitted", () -> App.getInstance().getDatabase().getImportPicturesToSubmit().size() == 2);
        Device.runWork("submit_imported_pictures");
        StandIn.idleUntil("submitted at the site", () -> agency.verbs().contains("SetImportImageSubmitted")
                && App.getInstance().getDatabase().getImportPicturesToSubmit().isEmpty());
    }

    private static List<String> queued() {
        return App.getInstance().getDatabase().getPicturesByIds(App.getInstance().getDatabase().getPicturesEligibleForImportIds(), false)
                .stream().map(p -> p.getImportSiteImageId()).sorted().collect(Collectors.toList());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
