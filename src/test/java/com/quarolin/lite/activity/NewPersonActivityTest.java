package com.quarolin.lite.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.PdfHost;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.fragments.dialogs.PdfViewDialog;
import com.quarolin.lite.fragments.dialogs.SignaturesDialog;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * U17 and B8. The host has no WebView printing nor PDF renderer: PdfHost stands in for both, so the
 * PDF file is a blank page of the printed size and the preview's pages render blank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfHost.PrintingWebView.class, PdfHost.Renderer.class, PdfHost.RendererPage.class})
public class NewPersonActivityTest {

    @Test
    public void createSignAndUploadAReleaseForAnAdult() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        ModelReleaseLibraryActivity library = Robolectric.buildActivity(ModelReleaseLibraryActivity.class).setup().get();
        library.findViewById(R.id.mr_library_add).performClick();
        NewPersonActivity form = Robolectric.buildActivity(NewPersonActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();

        form.findViewById(R.id.btn_ok).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.etFirstName)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.tv_photoid_error)).getError());

        fillModel(form, "Ana", "Moreau", R.id.rbFemale, yearsAgo(25));
        assertEquals("21-30", ((TextView) form.findViewById(R.id.tvAge)).getText().toString());
        type(form, R.id.tv_street_address, "3 rue de la Paix");
        type(form, R.id.tv_phone, "0612345678");
        type(form, R.id.tv_email, "ana@example.com");
        form.findViewById(R.id._cover_wrapper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.quarolin.lite.fileprovider", output.getAuthority());
        try (OutputStream out = form.getContentResolver().openOutputStream(output)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());

        WebView web = form.findViewById(R.id.pdf_web_view);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        form.findViewById(R.id.btn_ok).performClick();
        PdfViewDialog preview = preview(form);
        assertEquals(1, ((ViewPager2) preview.getView().findViewById(R.id.pdf_pager)).getAdapter().getItemCount());
        assertEquals(View.GONE, preview.getView().findViewById(R.id.pdf_view_add_model_release_btn).getVisibility());

        SignaturesDialog signatures = signatures(preview);
        signatures.getView().findViewById(R.id.signatures_add_btn).performClick();
        assertNotNull(((TextView) signatures.getView().findViewById(R.id.tv_model_signature_error)).getError());
        sign(form, signatures, R.id.btn_model_signature);
        sign(form, signatures, R.id.btn_photographer_signature);
        sign(form, signatures, R.id.btn_witness_signature);
        signatures.getView().findViewById(R.id.signatures_add_btn).performClick();
        PdfViewDialog signed = preview(form);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>Ana Moreau</b>") && html.contains("MODEL&#39;S signature"));
        assertEquals(3, html.split("class=\"sig\" src=\"data:image/png;base64,").length - 1);
        signed.getView().findViewById(R.id.pdf_view_add_model_release_btn).performClick();
        assertTrue(form.isFinishing());

        Person saved = App.getInstance().getDatabase().getModels((String) null).get(0);
        assertEquals(Person.State.NEW, saved.getState());
        ListView list = library.findViewById(R.id.model_release_list);
        StandIn.idleUntil("listed as uploading", () -> list.getAdapter().getCount() == 1
                && "Uploading...".equals(extra(list)));
        Person uploaded = runUpload(form);
        StandIn.idleUntil("listed as accepted", () -> extra(list) == null);
        Agency.ModelRelease release = agency.modelReleases(account.username).get(0);
        assertEquals(Person.State.ACCEPTED, uploaded.getState());
        assertEquals(release.id, uploaded.getServerId());
        assertEquals("Ana", release.firstName);
        assertEquals(1, release.gender);
        assertEquals(6, release.ageGroup);
        assertArrayEquals(Files.readAllBytes(new File(saved.getFilePath()).toPath()), Files.readAllBytes(release.file));
    }

    @Test
    public void uploadAnExistingPdfInstead() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        NewPersonActivity form = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
        form.<android.widget.CheckBox>findViewById(R.id.cb_no_mr).setChecked(true);
        assertEquals(View.GONE, form.findViewById(R.id._witness_informations).getVisibility());
        type(form, R.id.etFirstName, "Tom");
        type(form, R.id.etLastName, "Berg");
        form.findViewById(R.id.rbMale).performClick();
        pick(form, R.id.tvAge, 4);
        pick(form, R.id.tvCountry, 2);

        form.findViewById(R.id.btnUpload).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "berg.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4\n% a signed paper release, scanned\n%%EOF\n".getBytes("US-ASCII"));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertFalse(form.findViewById(R.id.btnUpload).isEnabled());
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(form.isFinishing());

        Person uploaded = runUpload(form);
        Agency.ModelRelease release = agency.modelReleases(account.username).get(0);
        assertEquals(Person.State.ACCEPTED, uploaded.getState());
        assertEquals(release.id, uploaded.getServerId());
        assertEquals(0, release.gender);
        assertEquals(5, release.ageGroup);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(release.file));
    }

    /**
     * A model is a minor until the 18th birthday: the parent section then replaces the model's
     * contact details, its fields are required, the parent signs in the model's place and the PDF
     * carries the parent's details.
     */
    @Test
    public void aMinorNeedsAParentWhoSigns() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        NewPersonActivity form = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
        View parent = form.findViewById(R.id._parent_informations);
        View modelContact = form.findViewById(R.id._model_contact_information);
        Calendar eighteenToday = yearsAgo(18);
        fillModel(form, "Lia", "Brun", R.id.rbFemale, eighteenToday);
        assertFalse(form.isMinor);
        assertEquals(View.GONE, parent.getVisibility());
        assertEquals(View.VISIBLE, modelContact.getVisibility());
        Calendar dayYounger = (Calendar) eighteenToday.clone();
        dayYounger.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthday(form, dayYounger);
        assertTrue(form.isMinor);
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertEquals(View.GONE, modelContact.getVisibility());

        File picture = new File(form.getExternalCacheDir(), "lia.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id._cover_wrapper).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        WebView web = form.findViewById(R.id.pdf_web_view);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        form.findViewById(R.id.btn_ok).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.etParentFirstName)).getError());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        type(form, R.id.etParentFirstName, "Marc");
        type(form, R.id.etParentLastName, "Brun");
        type(form, R.id.et_parent_street_address, "8 quai Est");
        type(form, R.id.et_parent_phone, "0698765432");
        type(form, R.id.et_parent_email, "marc@example.com");
        form.findViewById(R.id.btn_ok).performClick();
        SignaturesDialog signatures = signatures(preview(form));
        assertEquals(View.GONE, signatures.getView().findViewById(R.id.signatures_model_wrapper).getVisibility());
        assertEquals(View.VISIBLE, signatures.getView().findViewById(R.id.signatures_parent_wrapper).getVisibility());
        signatures.getView().findViewById(R.id.signatures_add_btn).performClick();
        assertNotNull(((TextView) signatures.getView().findViewById(R.id.tv_parent_signature_error)).getError());
        sign(form, signatures, R.id.btn_parent_signature);
        signatures.getView().findViewById(R.id.signatures_add_btn).performClick();
        preview(form);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("PARENT&#39;S/GUARDIAN&#39;S contact information"));
        assertTrue(html.contains("<b>Marc Brun</b>") && html.contains("Address: 8 quai Est") && html.contains("Email: marc@example.com"));
        assertTrue(html.contains("Adult: <span class=\"box\"></span> Minor: <span class=\"box\">x</span>"));
    }

    private static void fillModel(NewPersonActivity form, String first, String last, int gender, Calendar birthday) {
        type(form, R.id.etFirstName, first);
        type(form, R.id.etLastName, last);
        form.findViewById(gender).performClick();
        pick(form, R.id.tvEthnicity, 3);
        pick(form, R.id.tvCountry, 0);
        pickBirthday(form, birthday);
        type(form, R.id.tv_city, "Lyon");
        type(form, R.id.tv_zip, "69001");
        type(form, R.id.etPhotographerFirstName, "Paul");
        type(form, R.id.etPhotographerLastName, "Martin");
        type(form, R.id.etWitnessFirstName, "Wes");
        type(form, R.id.etWitnessLastName, "Tan");
    }

    private static void pick(NewPersonActivity form, int view, int item) {
        form.findViewById(view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void pickBirthday(NewPersonActivity form, Calendar day) {
        form.findViewById(R.id.tv_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar yearsAgo(int years) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -years);
        return day;
    }

    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        return photo;
    }

    /** The preview opens 1.5 s after the PDF is written (some 100 ms margin). */
    private static PdfViewDialog preview(NewPersonActivity form) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return (PdfViewDialog) form.getSupportFragmentManager().findFragmentByTag(PdfViewDialog.class.getCanonicalName());
    }

    private static SignaturesDialog signatures(PdfViewDialog preview) {
        preview.getView().findViewById(R.id.pdf_view_signatures).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : preview.getChildFragmentManager().getFragments()) {
            if (f instanceof SignaturesDialog) {
                return (SignaturesDialog) f;
            }
        }
        throw new AssertionError("no signatures dialog");
    }

    /** Draws a stroke on the signature pad the dialog opens, saves it and hands the result back. */
    private static void sign(NewPersonActivity form, SignaturesDialog dialog, int button) {
        dialog.getView().findViewById(button).performClick();
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        CaptureSignatureActivity pad = Robolectric.buildActivity(CaptureSignatureActivity.class, capture).setup().get();
        View surface = ((ViewGroup) pad.findViewById(R.id.signature_view)).getChildAt(0);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 20, 0));
        pad.findViewById(R.id.save).performClick();
        assertTrue(new File(shadowOf(pad).getResultIntent().getStringExtra("signaturePath")).length() > 0);
        shadowOf(form).receiveResult(capture, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    /** The upload waits for a network; the test meets that constraint as the system would. */
    private static Person runUpload(Activity activity) throws Exception {
        Device.runWork("upload_model_releases");
        StandIn.idleUntil("release upload", () ->
                App.getInstance().getDatabase().getModels((String) null).get(0).getState() != Person.State.NEW);
        return App.getInstance().getDatabase().getModels((String) null).get(0);
    }

    /** The state line of the list's first row, null when hidden. */
    private static String extra(ListView list) {
        TextView extra = list.getAdapter().getView(0, null, list).findViewById(R.id.tvExtra);
        return extra.getVisibility() == View.VISIBLE ? extra.getText().toString() : null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
