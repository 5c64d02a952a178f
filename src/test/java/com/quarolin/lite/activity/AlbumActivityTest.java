package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.work.WorkInfo;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.models.Album;
import com.quarolin.lite.utils.LocaleUtils;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void pickPhotosFromAnAlbumAndUploadThem() throws Exception {
        StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Device.takePhoto("Holidays", "beach.jpg", 2000, 1300, 3000);
        Device.takePhoto("Holidays", "harbour.jpg", 2000, 1300, 2000);
        Device.takePhoto("Garden", "roses.jpg", 2000, 1300, 1000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_upload).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(), next.getComponent().getClassName());

        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, next).setup().get();
        ListView list = albums.findViewById(R.id.lvAlbums);
        StandIn.idleUntil("albums", () -> list.getAdapter().getCount() == 2);
        assertEquals("Holidays", ((Album) list.getAdapter().getItem(0)).mName);
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_alpha));
        StandIn.idleUntil("albums by name", () -> list.getAdapter().getCount() == 2
                && "Garden".equals(((Album) list.getAdapter().getItem(0)).mName));

        list.performItemClick(null, 1, 1);
        next = shadowOf(albums).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
        GridView grid = album.findViewById(R.id.gridview);
        StandIn.idleUntil("album grid", () -> grid.getAdapter().getCount() == 2);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(2, album.getListAdapter().countSelectedImages());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, album.findViewById(R.id.full_screen_layout).getVisibility());
        album.onBackPressed();

        album.findViewById(R.id.btn_upload).performClick();
        StandIn.idleUntil("upload screen", () -> shadowOf(album).peekNextStartedActivity() != null);
        next = shadowOf(album).getNextStartedActivity();
        assertEquals(ImageUploadActivity.class.getName(), next.getComponent().getClassName());
        ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, next).setup().get();
        StandIn.idleUntil("details screen", () -> shadowOf(upload).peekNextStartedActivity() != null);
        next = shadowOf(upload).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Picture> pictures = Device.pictures(next);
        assertEquals(2, pictures.size());
        for (Picture picture : pictures) {
            Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
            assertEquals(Picture.State.NEW, stored.getState());
            assertTrue(stored.getPhotoPath().contains("/DCIM/Holidays/"));
        }
        assertEquals(WorkInfo.State.ENQUEUED, Device.workState("upload_pictures"));
    }

    @Test
    public void anIncompleteProfileIsCompletedFirst() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Uri photo = Device.takePhoto("Holidays", "beach.jpg", 2000, 1300, 3000);
        Agency.Picture sold = agency.addUploadedPicture(account.username, "beach.jpg",
                Files.readAllBytes(Paths.get(Device.pathOf(photo))));
        sold.title = sold.description = sold.keywords = "Beach";
        sold.status = Agency.PENDING;
        agency.approve(sold.id);
        agency.recordSale(sold.id, "RF", 10, 3, "beach");
        StandIn.logIn(account);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());

        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
        StandIn.idleUntil("countries", () -> !LocaleUtils.getCountryNames().isEmpty());
        ((EditText) profile.findViewById(R.id.firstNameET)).setText("Ana");
        ((EditText) profile.findViewById(R.id.lasyNameET)).setText("Lima");
        ((EditText) profile.findViewById(R.id.addressET)).setText("1 Harbour Road");
        ((EditText) profile.findViewById(R.id.cityET)).setText("Sydney");
        ((EditText) profile.findViewById(R.id.zipcodeET)).setText("2000");
        profile.findViewById(R.id.countryET).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(countries).clickOnItem(LocaleUtils.getCountryNames().indexOf("Australia"));
        profile.findViewById(R.id.btn_upload).performClick();
        StandIn.idleUntil("back to the albums", () -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(AlbumsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
