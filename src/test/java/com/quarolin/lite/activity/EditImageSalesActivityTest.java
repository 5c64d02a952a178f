package com.quarolin.lite.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EditImageSalesActivityTest {

    @Test
    public void editAnOnlineImage() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int lake = StandIn.online(account, "Frozen lake", "2");

        ImageSalesDetailsActivity details = Robolectric.buildActivity(ImageSalesDetailsActivity.class,
                Device.onlineFilesIntent()).setup().get();
        StandIn.idleUntil("edit button", () -> details.findViewById(R.id.editbutton) != null
                && details.findViewById(R.id.editbutton).isEnabled());
        details.findViewById(R.id.editbutton).performClick();
        EditImageSalesActivity edit = Robolectric.buildActivity(EditImageSalesActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Frozen lake", "Frozen lake at dusk", "Abstract", "Backgrounds"),
                Arrays.asList(text(edit, R.id.etTitle), text(edit, R.id.etDescription),
                        text(edit, R.id.category_first), text(edit, R.id.subcategory_first)));
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Frozen lake at dawn");
        ((EditText) edit.findViewById(R.id.etDescription)).setText("Ice on a lake under pink clouds");
        EditText keywords = edit.findViewById(R.id.etKeywords);
        keywords.setText("clouds");
        keywords.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        edit.findViewById(R.id.category_second).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        SelectCategoryActivity select = Robolectric.buildActivity(SelectCategoryActivity.class, pick).setup().get();
        ListView categories = select.findViewById(R.id.lvLayout);
        StandIn.idleUntil("categories", () -> categories.getAdapter().getCount() > 0);
        click(categories, "Animals");
        StandIn.idleUntil("subcategories", () -> row(categories, "Birds") != null);
        click(categories, "Birds");
        assertTrue(select.isFinishing());
        shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Animals / Birds", text(edit, R.id.category_second) + " / " + text(edit, R.id.subcategory_second));

        // The title's and description's words join the keywords a second after typing stops.
        StandIn.idleUntil("form valid", () -> edit.findViewById(R.id.btn_save_enabled).isShown());
        edit.findViewById(R.id.btn_save_enabled).performClick();
        StandIn.idleUntil("saved", edit::isFinishing);
        Agency.Picture picture = agency.picture(lake);
        assertEquals("Frozen lake at dawn", picture.title);
        assertEquals("Ice on a lake under pink clouds", picture.description);
        assertTrue(picture.keywords, Arrays.asList(picture.keywords.split(" ")).containsAll(Arrays.asList("dusk", "clouds", "dawn")));
        assertEquals(Arrays.asList("2", "5"), picture.categoryIds);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvCategoryTitle);
            if (name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(ListView list, String name) {
        View row = row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}
