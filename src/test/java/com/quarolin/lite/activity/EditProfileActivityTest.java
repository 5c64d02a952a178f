package com.quarolin.lite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.utils.LocaleUtils;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EditProfileActivityTest {

    @Test
    public void completeTheProfileAskedForBeforeAnUpload() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.recordSale(StandIn.online(account, "Frozen lake"), "RF", 10, 3, "");
        StandIn.refreshAccountInfo();

        // Upload with sales and an incomplete profile (message 7): the prompt, then the form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.profile_incomplete_text), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(),
                ((Intent) intent.getParcelableExtra(EditProfileActivity.KEY_RETURN_TO)).getComponent().getClassName());

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        StandIn.idleUntil("countries", () -> !LocaleUtils.getCountryNames().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.findViewById(R.id.noticeLayout).isShown());
        assertEquals(View.GONE, edit.findViewById(R.id.tableRowState).getVisibility());
        type(edit, R.id.firstNameET, "Ada");
        type(edit, R.id.lasyNameET, "Lovelace");
        type(edit, R.id.addressET, "1 Main Street");
        type(edit, R.id.zipcodeET, "12207");
        type(edit, R.id.phoneET, "555 0100");
        edit.findViewById(R.id.countryET).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .clickOnItem(LocaleUtils.getCountryNames().indexOf("United States"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tableRowState).getVisibility());
        edit.findViewById(R.id.stateET).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .clickOnItem(LocaleUtils.getStateNames().indexOf("New York"));
        assertFalse(edit.findViewById(R.id.btn_upload).isEnabled());
        type(edit, R.id.cityET, "Albany");

        edit.findViewById(R.id.profile_pic).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File face = new File(edit.getCacheDir(), "face.jpg");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", face);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face)));
        // Picasso hands finished loads to the main thread in batches, 200 ms later on the clock.
        StandIn.idleUntil("photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) edit.findViewById(R.id.profile_pic)).getDrawable() != null;
        });

        edit.findViewById(R.id.btn_upload).performClick();
        StandIn.idleUntil("return to the upload", () -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(AlbumsActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        Agency.Account saved = agency.account(account.username);
        assertEquals(Arrays.asList("Ada", "Lovelace", "1 Main Street", "Albany", "12207", "555 0100", "NY", "224"),
                Arrays.asList(saved.firstName, saved.lastName, saved.address, saved.city, saved.zipCode, saved.phone,
                        saved.state, saved.countryId));
        assertTrue(saved.face != null && saved.face.toFile().length() == face.length());
        assertEquals(0, App.getInstance().getPreferences().getMessageId());
        assertFalse(edit.findViewById(R.id.btn_upload).isEnabled());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
