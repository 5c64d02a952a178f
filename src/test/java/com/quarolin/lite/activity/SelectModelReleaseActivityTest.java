package com.quarolin.lite.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * U18's picking of releases for a picture, sent with it, and the fixing of a refused release.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectModelReleaseActivityTest {

    @Test
    public void pickReleasesForAPictureAndSendThemWithIt() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        Agency.ModelRelease release = agency.addModelRelease(account.username, "Ines", "Roy", 1, 13, 6, 3, "roy.pdf",
                "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        Agency.Picture uploaded = agency.addUploadedPicture(account.username, "harbor.jpg", new byte[]{1, 2, 3});
        uploaded.title = "Harbor at dawn";
        uploaded.description = "Fishing boats in the harbor at dawn";
        uploaded.keywords = "boat, harbor, dawn, sea, water";
        App.getInstance().getBus().post(new FetchUnfinishedPicturesEvent(1, 20, true));
        DatabaseHandler db = App.getInstance().getDatabase();
        StandIn.idleUntil("picture listed", () -> db.getPictureByServerId(uploaded.id) != null);

        Intent describe = new Intent(App.getInstance(), ImageDetailsActivity.class)
                .putParcelableArrayListExtra("pictures", new ArrayList<>(Collections.singletonList(db.getPictureByServerId(uploaded.id))));
        ImageDetailsActivity details = Robolectric.buildActivity(ImageDetailsActivity.class, describe).setup().get();
        details.findViewById(R.id.tvModelReleases).performClick();
        Intent select = shadowOf(details).getNextStartedActivityForResult().intent;
        SelectModelReleaseActivity picker = Robolectric.buildActivity(SelectModelReleaseActivity.class, select).setup().get();
        ListView list = picker.findViewById(R.id.model_release_list);
        StandIn.idleUntil("releases listed", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.ckSelect)).isChecked());
        picker.findViewById(R.id.tvOkAddPerson).performClick();
        shadowOf(details).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1 model release", ((TextView) details.findViewById(R.id.tvModelReleases)).getText().toString());

        details.findViewById(R.id.btn_submit_enabled).performClick();
        Device.runWork("send_picture_in_review");
        StandIn.idleUntil("picture sent", () -> agency.verbs().contains("SetImageModelReleases"));
        assertEquals(Collections.singletonList(release.id), agency.picture(uploaded.id).modelReleaseIds);
    }

    @Test
    public void fixARefusedRelease() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        DatabaseHandler db = App.getInstance().getDatabase();
        Person earlier = new Person();
        earlier.setFirstName("Tom");
        earlier.setLastName("Berg");
        earlier.setAgeGroups(5);
        earlier.setCountry(38);
        earlier.setEthnics(2);
        earlier.setState(Person.State.INVALID);
        db.updateModel(earlier);
        int localId = db.getModels((String) null).get(0).getLocalId();

        SelectModelReleaseActivity picker = Robolectric.buildActivity(SelectModelReleaseActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.model_release_list);
        StandIn.idleUntil("releases listed", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(picker.getString(R.string.person_error), ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ckSelect).getVisibility());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));

        NewPersonActivity form = Robolectric.buildActivity(NewPersonActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        assertEquals("Tom", ((TextView) form.findViewById(R.id.etFirstName)).getText().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.rbMale)).isChecked());
        assertEquals("16-20", ((TextView) form.findViewById(R.id.tvAge)).getText().toString());
        assertEquals("Canada", ((TextView) form.findViewById(R.id.tvCountry)).getText().toString());
        assertEquals("African", ((TextView) form.findViewById(R.id.tvEthnicity)).getText().toString());
        form.<CheckBox>findViewById(R.id.cb_no_mr).setChecked(true);
        form.findViewById(R.id.btnUpload).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        File pdf = new File(form.getExternalCacheDir(), "berg-signed.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n% signed again\n%%EOF\n".getBytes("US-ASCII"));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        form.findViewById(R.id.btn_ok).performClick();

        List<Person> models = db.getModels((String) null);
        assertEquals(1, models.size());
        assertEquals(localId, models.get(0).getLocalId());
        assertEquals(Person.State.NEW, models.get(0).getState());
        Device.runWork("upload_model_releases");
        StandIn.idleUntil("release upload", () -> db.getModel(localId).getState() == Person.State.ACCEPTED);
        assertEquals(agency.modelReleases(account.username).get(0).id, db.getModel(localId).getServerId());
    }
}
