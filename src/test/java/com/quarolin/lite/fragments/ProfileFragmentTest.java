package com.quarolin.lite.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ProfileFragmentTest {

    @Test
    public void earningsAndOnlineFilesOfSoldPictures() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int harbour = StandIn.online(account, "Sunset harbour");
        int lake = StandIn.online(account, "Frozen lake");
        agency.recordSale(lake, "RF", 250, 120.25, "frozen lake");
        for (int i = 0; i < 80; i++) {
            agency.recordSale(harbour, "RF", 10, 0.5, "");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil("profile", () -> Device.view(main, ProfileFragment.class) != null);
        View root = Device.view(main, ProfileFragment.class);
        ListView list = root.findViewById(R.id.list);
        // The profile header, one day's section header, then page 1 (80 sales) and page 2 (1 sale).
        StandIn.idleUntil("two pages of earnings", () -> list.getAdapter().getCount() == 1 + 1 + 81);
        assertEquals("$160.25", text(root, R.id.earnings));
        assertEquals("81", text(root, R.id.sales));
        assertEquals("2", text(root, R.id.uploads));
        assertTrue(subtitle(root.findViewById(R.id.subtitle_message)).startsWith("Please complete your name"));
        assertEquals("Hello, " + account.username.substring(0, 1).toUpperCase() + account.username.substring(1) + "!",
                text(root, R.id.hello_message));
        assertEquals("Sunset harbour", texts(list, R.id.tvTitle).get(1));
        assertEquals("$0.50", texts(list, R.id.tvAmount).get(0));

        shadowOf(main).clickMenuItem(R.id.menu_ids);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ID: " + harbour, texts(list, R.id.image_id).get(0));

        root.findViewById(R.id.type_online).performClick();
        StandIn.idleUntil("online files", () -> texts(list, R.id.tvTitle).contains("Frozen lake"));
        assertEquals(Arrays.asList("1 downloads RF", "80 downloads RF"), texts(list, R.id.tvDescription));
        assertEquals(Arrays.asList("$120.25", "$40.00"), texts(list, R.id.tvAmount));

        shadowOf(main).clickMenuItem(R.id.menu_change_view);
        View grid = root.findViewById(R.id.gridList);
        assertTrue(grid.getParent() != null && list.getVisibility() == View.GONE);
        shadowOf(main).clickMenuItem(R.id.menu_change_view);
        assertTrue(grid.getParent() == null && list.getVisibility() == View.VISIBLE);

        View row = row(list, "Frozen lake");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageSalesDetailsActivity details = Robolectric.buildActivity(ImageSalesDetailsActivity.class, intent).setup().get();
        StandIn.idleUntil("details", () -> page(details) != null
                && ((ListView) page(details).findViewById(R.id.salesList)).getAdapter() != null);
        View page = page(details);
        assertEquals(Arrays.asList("Frozen lake", "Frozen lake at dusk", "dusk, frozen lake", "$120.25", "RF"),
                Arrays.asList(text(page, R.id.imageTitle), text(page, R.id.imageDescription),
                        text(page, R.id.imageKeywords), text(page, R.id.totalSales), text(page, R.id.imageSymbol)));
        ListView sales = page.findViewById(R.id.salesList);
        assertEquals(Arrays.asList("250.00/64x48"), texts(sales, R.id.details));
        assertEquals(Arrays.asList("Buyer searched for: frozen lake"), texts(sales, R.id.imageDownloadedKeywords));

        details.getViewPager().setCurrentItem(1);
        StandIn.idleUntil("next file", () -> page(details) != null
                && "Sunset harbour".equals(text(page(details), R.id.imageTitle))
                && ((ListView) page(details).findViewById(R.id.salesList)).getAdapter() != null);
        assertEquals(80, ((ListView) page(details).findViewById(R.id.salesList)).getAdapter().getCount());
        assertTrue(agency.verbs().containsAll(Arrays.asList("GetOnlineFile", "GetFileCategories")));
    }

    @Test
    public void requestPaymentAndRateTheApp() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.recordSale(StandIn.online(account, "Frozen lake"), "RF", 250, 120.25, "");
        StandIn.refreshAccountInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil("profile", () -> Device.view(main, ProfileFragment.class) != null);

        // Earnings of $120.25: the payment page in the browser, signed in.
        shadowOf(main).clickMenuItem(R.id.menu_payment_request);
        Intent payment = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertTrue(payment.getDataString().startsWith("https://www.quarolin.com/account/request-payment?"));
        assertTrue(payment.getDataString().endsWith("=" + App.getInstance().getPreferences().getToken()));

        shadowOf(main).clickMenuItem(R.id.menu_please_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.quarolin.lite", rate.getDataString());
    }

    /** A payment can be requested with earnings over $100; otherwise a notice shows for 5 seconds. */
    @Test
    public void paymentNeedsEarningsOverOneHundred() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Preferences prefs = App.getInstance().getPreferences();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil("profile", () -> Device.view(main, ProfileFragment.class) != null);
        TextSwitcher subtitle = Device.view(main, ProfileFragment.class).findViewById(R.id.subtitle_message);
        String message = subtitle(subtitle);
        assertEquals(prefs.getProfileMessage(), message);
        // Under the test host views are not drawn, so the notice's animation never ends and
        // further taps stay ignored: the notice case comes last.
        for (float earnings : new float[]{100.01f, 2500f, 100f}) {
            prefs.setEarnings(earnings);
            shadowOf(main).clickMenuItem(R.id.menu_payment_request);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (earnings > 100) {
                assertTrue(next.getDataString().startsWith("https://www.quarolin.com/account/request-payment"));
            } else {
                assertNull(next);
                assertEquals(main.getString(R.string.alert_settings_payment_request_message), subtitle(subtitle));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals(message, subtitle(subtitle));
            }
        }
    }

    /**
     * The subtitle's text. Robolectric's ViewAnimator keeps its own displayed index, so the view
     * TextSwitcher.setText writes is always the one getNextView() names.
     */
    private static String subtitle(TextSwitcher switcher) {
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View page(ImageSalesDetailsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getArguments().getInt(ImageSalesDetailsFragment.BUNDLE_POSITION)
                    == activity.getViewPager().getCurrentItem()) {
                return f.getView();
            }
        }
        return null;
    }
}
