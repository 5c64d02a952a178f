package com.quarolin.lite.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailsActivityTest {

    @Test
    public void describeAndSubmitAPicture() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Agency.ModelRelease release = agency.addModelRelease(account.username, "Anna", "Berg", 1, 13, 4, 1, "berg.pdf", new byte[] {'%', 'P', 'D', 'F'});
        StandIn.logIn(account);
        Intent details = Device.addToApp(Device.takePhoto("Camera", "boat.jpg", 2000, 1300, 1000),
                Device.takePhoto("Camera", "boat2.jpg", 2000, 1300, 2000));
        Picture picture = Device.pictures(details).get(0);
        ImageDetailsActivity activity = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get();

        activity.findViewById(R.id.btn_submit_disabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.validation_error_no_title), message());

        // The title gives keywords and a description; the stand-in rates its originality.
        ((EditText) activity.findViewById(R.id.etTitle)).setText("Red sailing boat harbour");
        LinearLayout keywords = activity.findViewById(R.id.llKeywords);
        EditText description = activity.findViewById(R.id.etDescription);
        StandIn.idleUntil("keywords from the title", () -> keywords.getChildCount() == 4);
        assertEquals("Red sailing boat harbour", description.getText().toString());
        StandIn.idleUntil("originality", () -> activity.findViewById(R.id.title_originality_face).getVisibility() == View.VISIBLE);
        StandIn.idleUntil("title shown beside the dot", () -> activity.findViewById(R.id.titleScroll).getWidth() > 0);
        activity.findViewById(R.id.btn_submit_disabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.validation_error_keywords_not_enough_words), message());

        EditText typed = activity.findViewById(R.id.etKeywords);
        typed.setText("regatta ");
        description.setText("A red sailing boat in the harbour at dawn");
        StandIn.idleUntil("keywords from the description", () -> keywords.getChildCount() == 6);

        activity.findViewById(R.id.optional_text_details).performClick();
        activity.findViewById(R.id.category_first).performClick();
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectCategoryActivity categories = Robolectric.buildActivity(SelectCategoryActivity.class, select).setup().get();
        ListView list = categories.findViewById(R.id.lvLayout);
        StandIn.idleUntil("categories", () -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, index(list, "Travel"), 0);
        StandIn.idleUntil("subcategories", () -> index(list, "Beaches") >= 0);
        list.performItemClick(null, index(list, "Beaches"), 0);
        assertTrue(categories.isFinishing());
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("Beaches", ((TextView) activity.findViewById(R.id.subcategory_first)).getText().toString());

        activity.findViewById(R.id.tvModelReleases).performClick();
        select = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectModelReleaseActivity releases = Robolectric.buildActivity(SelectModelReleaseActivity.class, select).setup().get();
        ListView models = releases.findViewById(R.id.model_release_list);
        StandIn.idleUntil("model releases", () -> models.getAdapter() != null && models.getAdapter().getCount() == 1);
        models.measure(1080, 1920);
        models.layout(0, 0, 1080, 1920);
        models.performItemClick(models.getChildAt(0), 0, 0);
        releases.findViewById(R.id.tvOkAddPerson).performClick();
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(releases).getResultIntent());
        assertEquals(activity.getString(R.string.one_model_release_document),
                ((TextView) activity.findViewById(R.id.tvModelReleases)).getText().toString());

        activity.findViewById(R.id.btn_submit_enabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
        assertTrue(stored.isSubmitted());
        assertEquals("Red sailing boat harbour", stored.getTitle());
        assertEquals("A red sailing boat in the harbour at dawn", stored.getDescription());
        assertEquals(Arrays.asList("red", "sailing", "boat", "harbour", "regatta", "dawn"),
                Arrays.asList(stored.getKeywords().split(" ")));
        assertEquals(1, stored.getCategoriesCount());
        assertEquals(String.valueOf(release.id), stored.getServerModels());
        assertEquals(WorkInfo.State.ENQUEUED, Device.workState("send_picture_in_review"));

        // The second picture is offered the values just sent.
        TextView usePrevious = activity.findViewById(R.id.tvTitleValidator);
        assertEquals(activity.getString(R.string.use_previous), usePrevious.getText().toString());
        usePrevious.performClick();
        activity.findViewById(R.id.tvDescriptionValidator).performClick();
        activity.findViewById(R.id.tvCategoriesValidator).performClick();
        assertEquals("Red sailing boat harbour", ((EditText) activity.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("A red sailing boat in the harbour at dawn", description.getText().toString());
        assertEquals("Beaches", ((TextView) activity.findViewById(R.id.subcategory_first)).getText().toString());
        activity.findViewById(R.id.tvKeywordsValidator).performClick();
        assertEquals(6, keywords.getChildCount());
        activity.findViewById(R.id.btn_submit_enabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.getInstance().getDatabase().getPicture(Device.pictures(details).get(1).getId()).isSubmitted());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Navigation.EXTRA_NAV_AWAITING_FILES, next.getStringExtra(Navigation.EXTRA_NAVIGATE));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int index(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CategoryInfo) list.getAdapter().getItem(i)).getCategoryName())) {
                return i;
            }
        }
        return -1;
    }
}
