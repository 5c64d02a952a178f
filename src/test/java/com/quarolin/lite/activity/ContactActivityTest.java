package com.quarolin.lite.activity;

import android.widget.EditText;
import android.widget.TextView;

import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void sendAMessageButNotAnEmptyOrGreetingOnlyOne() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());

        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertTrue(((TextView) contact.findViewById(R.id.tvDescription)).getText().toString().contains(account.email));
        TextView send = contact.findViewById(R.id.btn_upload);
        EditText message = contact.findViewById(R.id.etMessage);
        assertFalse(send.isEnabled());
        for (String refused : new String[]{"Hello!", " h-e-l-l-o ", "???"}) {
            message.setText(refused);
            send.performClick();
            assertEquals(contact.getString(R.string.looks_like_you_didnt_complete_your_message),
                    ShadowToast.getTextOfLatestToast());
        }
        assertTrue(agency.contactMessages().isEmpty());

        message.setText("Hello, my payout did not arrive.");
        send.performClick();
        StandIn.idleUntil("message sent", contact::isFinishing);
        assertEquals(contact.getString(R.string.alert_contact_message_sent), ShadowToast.getTextOfLatestToast());
        List<Agency.ContactMessage> sent = agency.contactMessages();
        assertEquals(1, sent.size());
        assertEquals(account.email, sent.get(0).email);
        assertTrue(sent.get(0).message.endsWith("\nHello, my payout did not arrive."));
        assertTrue(sent.get(0).message.contains("App version: "));
    }
}
