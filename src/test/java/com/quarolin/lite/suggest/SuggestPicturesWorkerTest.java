package com.quarolin.lite.suggest;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.entity.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SuggestPicturesWorkerTest {

    @Test
    public void suggestionsFillTheOpenForm() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Intent details = Device.addToApp(Device.takePhoto("Camera", "garden_flowers.jpg", 2000, 1300, 1000));
        Picture picture = Device.pictures(details).get(0);
        Device.runWork("upload_pictures");
        Device.runWork("check_picture_ids");
        ImageDetailsActivity form = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get();

        Device.runWork("suggest_pictures");

        Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
        assertTrue(stored.hasSuggested());
        assertEquals("garden, flowers", stored.getSuggestedKeywords());
        assertEquals(Collections.singletonList("15"), stored.getSuggestedCategories());
        LinearLayout keywords = form.findViewById(R.id.llKeywords);
        StandIn.idleUntil("suggested keywords", () -> keywords.getChildCount() == 2);
        assertEquals("Flowers", ((TextView) form.findViewById(R.id.subcategory_first)).getText().toString());
    }
}
