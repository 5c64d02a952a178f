package com.quarolin.lite.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void reauthenticatesOnTokenErrorsOnly() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Preferences prefs = App.getInstance().getPreferences();
        int start = agency.verbs().size();
        // logged in by e-mail, as UserManager.login keeps it
        ApiResponse login = Connection.authenticate(account.email, account.password);
        String token = login.data.getString("AuthToken");
        Connection.setCredentials(account.email, account.password, null, token, null);

        agency.expireTokens();
        assertTrue(Connection.getAccountInfo(null).isSuccess());
        assertEquals(List.of("Authenticate", "GetAccountInfo", "Authenticate", "GetAccountInfo"), since(agency, start));
        assertNotEquals(token, prefs.getToken());

        // an error that is not about the token goes back to the caller
        start = agency.verbs().size();
        assertEquals(1604, Connection.getPendingFile("1", null).code);
        assertEquals(List.of("GetPendingFile"), since(agency, start));

        // a combined request refused for its token is sent again whole after the login; answers
        // are found by verb
        agency.expireTokens();
        start = agency.verbs().size();
        ApiCombinedResponse pending = Connection.pendingRequests(1, 10, true);
        assertEquals(0, pending.code);
        assertEquals(List.of("Authenticate", "GetAutoSubmittableImages", "GetUnfinishedFiles", "GetPendingImages",
                "GetRefusedImages"), since(agency, start));
        assertEquals("GetPendingImages_3", pending.getResponseByRequestId("GetPendingImages").requestId);
        assertTrue(pending.getResponseByRequestId("GetRefusedImages").isSuccess());
        assertTrue(pending.getResponseByRequestId("GetUnfinishedFiles").data.has("UnfinishedFiles"));
    }

    @Test
    public void anonymousAndUserTokensAreKeptApart() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Preferences prefs = App.getInstance().getPreferences();
        int start = agency.verbs().size();
        AtomicInteger invalid = new AtomicInteger();
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalid.incrementAndGet();
            }
        }, new IntentFilter(Connection.ACTION_INVALID_TOKEN));

        // the checks before an account exists get an anonymous token first
        assertTrue(Connection.checkUsername("somebody").isSuccess());
        assertEquals(List.of("Authenticate", "CheckUsername"), since(agency, start));
        String anonymous = prefs.getAnonymousToken();
        assertNull(prefs.getToken());
        // a user call without stored credentials fails quietly
        assertEquals(-1, Connection.getAccountInfo(null).code);
        ShadowLooper.idleMainLooper();
        assertEquals(0, invalid.get());

        ApiResponse login = Connection.authenticate(account.username, account.password);
        Connection.setCredentials(account.username, account.password, null, login.data.getString("AuthToken"), null);
        String user = prefs.getToken();
        assertEquals(anonymous, prefs.getAnonymousToken());

        agency.expireTokens();
        assertEquals(3002, Connection.checkEmail(account.email).code);
        assertNotEquals(anonymous, prefs.getAnonymousToken());
        assertEquals(user, prefs.getToken());
        assertTrue(Connection.getAccountInfo(null).isSuccess());
        assertNotEquals(user, prefs.getToken());

        // a login the server refuses tells the app the session is dead
        account.password = "changed elsewhere";
        agency.expireTokens();
        assertFalse(Connection.getAccountInfo(null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(1, invalid.get());
    }

    private static List<String> since(Agency agency, int start) {
        List<String> verbs = agency.verbs();
        return verbs.subList(start, verbs.size());
    }
}
