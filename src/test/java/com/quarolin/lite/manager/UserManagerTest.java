package com.quarolin.lite.manager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /**
     * The profile counts as incomplete only when the server's message is the incomplete-profile
     * notice (7) and the account has sales to pay.
     */
    @Test
    public void profileIsIncompleteOnlyWithTheNoticeAndSales() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        UserManager users = App.getInstance().getUserService();
        Preferences prefs = App.getInstance().getPreferences();
        // A new account: the notice, no sales yet.
        assertTrue(prefs.getMessageId() == 7 && users.isAccountInfoComplete());

        agency.recordSale(StandIn.online(account, "Frozen lake"), "RF", 10, 3, "");
        StandIn.refreshAccountInfo();
        assertFalse(users.isAccountInfoComplete());

        Agency.Account a = agency.account(account.username);
        a.firstName = "Ada";
        a.lastName = "Lovelace";
        a.address = "12 Rue de la Paix";
        a.city = "Paris";
        a.zipCode = "75002";
        a.countryId = "73";
        StandIn.refreshAccountInfo();
        assertTrue(prefs.getMessageId() == 0 && users.isAccountInfoComplete());

        prefs.setMessageId(3);
        assertTrue(users.isAccountInfoComplete());
        prefs.setMessageId(7);
        prefs.setSales(0);
        assertTrue(users.isAccountInfoComplete());
        prefs.setSales(1);
        assertFalse(users.isAccountInfoComplete());
    }
}
