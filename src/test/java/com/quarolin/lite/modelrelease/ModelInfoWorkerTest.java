package com.quarolin.lite.modelrelease;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * B10: the model lists come with the login, and the six-hourly run fills them again.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelInfoWorkerTest {

    @Test
    public void theScheduledRunFillsTheModelLists() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        FirstScreenActivity activity = Device.launch();
        Device.logInOnTheFirstScreen(activity, account.username, account.password);
        StandIn.idleUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null && MainActivity.class
                .getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        DatabaseHandler db = App.getInstance().getDatabase();
        assertEquals(9, db.getModelsInfo(ModelInfo.Type.AGE_GROUP).size());
        db.updateModelsInfo(new ArrayList<ModelInfo>());

        Device.runPeriodicWork("ModelInfoWorker");
        StandIn.idleUntil("model lists", () -> db.getModelsInfo(ModelInfo.Type.COUNTRY).size() == 15);

        assertEquals(2, Collections.frequency(agency.verbs(), "GetModelReleaseLists"));
        assertEquals(List.of("male", "female"), values(db, ModelInfo.Type.GENDER));
        assertEquals("16-20", db.getModelInfo(ModelInfo.Type.AGE_GROUP, 5).getValue());
        assertEquals("Caucasian", values(db, ModelInfo.Type.ETHNIC).get(3));
        assertEquals("Canada", db.getModelInfo(ModelInfo.Type.COUNTRY, 38).getValue());
        assertTrue(App.getInstance().getPreferences().getLastModelInfoUpdate() > 0);
    }

    private static List<String> values(DatabaseHandler db, ModelInfo.Type type) {
        List<String> values = new ArrayList<>();
        for (ModelInfo info : db.getModelsInfo(type)) {
            values.add(info.getValue());
        }
        return values;
    }
}
