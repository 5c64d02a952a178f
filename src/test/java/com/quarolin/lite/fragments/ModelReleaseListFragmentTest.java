package com.quarolin.lite.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.quarolin.lite.PdfHost;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageRejectedActivity;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.activity.ModelReleaseLibraryActivity;
import com.quarolin.lite.activity.ViewModelReleaseImagesActivity;
import com.quarolin.lite.fragments.dialogs.ModelReleaseImageDialog;
import com.quarolin.lite.fragments.dialogs.PdfViewDialog;
import com.quarolin.lite.models.Earning;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * U18 and B9: the releases sent earlier are listed, searched, viewed, and their pictures shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfHost.Renderer.class, PdfHost.RendererPage.class})
public class ModelReleaseListFragmentTest {

    @Test
    public void browseViewAndSeeTheImagesOfReleases() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Agency.ModelRelease paper = agency.addModelRelease(account.username, "Ines", "Roy", 1, 13, 6, 3, "roy.pdf",
                ("%PDF-1.4\n1 0 obj<</Type/Page/MediaBox[0 0 612 792]>>endobj\n"
                        + "2 0 obj<</Type/Page/MediaBox[0 0 612 792]>>endobj\n%%EOF\n").getBytes("US-ASCII"));
        Agency.ModelRelease scan = agency.addModelRelease(account.username, "Omar", "Said", 0, 38, 7, 1, "said.jpg", jpeg());
        Agency.Picture online = agency.addUploadedPicture(account.username, "market.jpg", jpeg());
        online.title = "Market day";
        online.status = Agency.PENDING;
        agency.approve(online.id);
        Agency.Picture refused = agency.addUploadedPicture(account.username, "street.jpg", jpeg());
        refused.status = Agency.PENDING;
        agency.refuse(refused.id, "Blurry");
        online.modelReleaseIds.add(paper.id);
        refused.modelReleaseIds.add(paper.id);

        ModelReleaseLibraryActivity library = Robolectric.buildActivity(ModelReleaseLibraryActivity.class).setup().get();
        ListView list = library.findViewById(R.id.model_release_list);
        StandIn.idleUntil("releases listed", () -> list.getAdapter().getCount() == 2);
        assertTrue(agency.verbs().contains("GetModelReleases"));
        TextView count = library.findViewById(R.id.model_release_count_tv);
        assertEquals("2 model releases", count.getText().toString());
        View ines = row(list, "Ines Roy");
        assertEquals("female 21-30 y/o Caucasian",
                ((TextView) ines.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(View.GONE, ines.findViewById(R.id.tvExtra).getVisibility());

        ((EditText) library.findViewById(R.id.keywords_et)).setText("said");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 model release", count.getText().toString());
        ((EditText) library.findViewById(R.id.keywords_et)).setText("");

        tap(list, "Omar Said");
        StandIn.idleUntil("release image", () -> dialog(library.getSupportFragmentManager().getFragments(),
                ModelReleaseImageDialog.class) != null);
        ModelReleaseImageDialog image = dialog(library.getSupportFragmentManager().getFragments(), ModelReleaseImageDialog.class);
        assertNotNull(((BitmapDrawable) ((ImageView) image.getView().findViewById(R.id.image_view)).getDrawable()).getBitmap());
        image.dismiss();

        tap(list, "Ines Roy");
        Fragment fragment = library.getSupportFragmentManager().findFragmentById(R.id.mr_library_list_wrapper);
        StandIn.idleUntil("release PDF", () -> dialog(fragment.getChildFragmentManager().getFragments(),
                PdfViewDialog.class) != null);
        PdfViewDialog pdf = dialog(fragment.getChildFragmentManager().getFragments(), PdfViewDialog.class);
        assertTrue(agency.verbs().contains("DownloadModelRelease"));
        assertEquals(2, ((ViewPager2) pdf.getView().findViewById(R.id.pdf_pager)).getAdapter().getItemCount());
        assertEquals(View.GONE, pdf.getView().findViewById(R.id.pdf_view_signatures).getVisibility());
        pdf.getView().findViewById(R.id.pdf_view_view_images_btn).performClick();
        Intent images = shadowOf(library).getNextStartedActivity();
        assertEquals(String.valueOf(paper.id), images.getStringExtra("ModelReleaseId"));

        // Left before the first page arrives (the stand-in holds its answer), then back: the first
        // page is asked for again.
        ActivityController<ViewModelReleaseImagesActivity> opened;
        synchronized (agency) {
            opened = Robolectric.buildActivity(ViewModelReleaseImagesActivity.class, images).setup().pause();
        }
        ViewModelReleaseImagesActivity viewer = opened.get();
        StandIn.idleUntil("first page asked", () -> agency.verbs().contains("GetModelReleaseImages"));
        long answered = System.currentTimeMillis() + 1000;
        StandIn.idleUntil("first page dropped", () -> System.currentTimeMillis() > answered);
        opened.resume();
        RecyclerView recycler = viewer.findViewById(R.id.mr_images_recycle_view);
        StandIn.idleUntil("release images", () -> recycler.getAdapter().getItemCount() == 2);
        assertEquals("Photos with Ines Roy", viewer.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        imageRow(recycler, "Online").performClick();
        Intent sales = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageSalesDetailsActivity.class.getName(), sales.getComponent().getClassName());
        ArrayList<Earning> earnings = sales.getParcelableArrayListExtra("earningsList");
        assertEquals(String.valueOf(online.id), earnings.get(0).getImageId());
        imageRow(recycler, "Refused").performClick();
        assertEquals(ImageRejectedActivity.class.getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View imageRow(RecyclerView recycler, String status) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (status.equals(((TextView) row.findViewById(R.id.status_tv)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no image row " + status);
    }

    private static <T> T dialog(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
