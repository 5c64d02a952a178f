package com.quarolin.lite.services;

import android.content.Intent;
import android.view.View;

import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;
import com.quarolin.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PingServiceTest {

    @Test
    public void noConnectionBarWhileTheServerIsAway() throws Exception {
        StandIn.agency();
        // servers of this test's own, so they can go away and come back on the same port
        StandInServers servers = StandInServers.start();
        int port = URI.create(servers.apiUrl()).getPort();
        Debug.DEBUG_API_URL = servers.apiUrl();
        Agency.Account account = StandIn.logIn(servers.agency().createAccount("pinger1", "secret1", "pinger1@example.com"));

        FirstScreenActivity first = Device.launch();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        View bar = main.findViewById(R.id.no_connection_layout);
        // the system runs the service the app started
        ServiceController<PingService> service = Robolectric.buildService(PingService.class, started).create()
                .startCommand(0, 1);
        try {
            StandInServers away = servers;
            StandIn.idleUntil("a ping", () -> away.agency().verbs().contains("Loopback"));
            assertEquals(View.GONE, bar.getVisibility());

            servers.stop();
            StandIn.idleUntil("the bar", () -> bar.getVisibility() == View.VISIBLE);

            servers = StandInServers.start(port, 0);
            StandInServers back = servers;
            back.agency().createAccount(account.username, account.password, account.email);
            StandIn.idleUntil("no bar", () -> bar.getVisibility() == View.GONE);
            assertTrue(back.agency().verbs().contains("Loopback"));
        } finally {
            service.destroy();
            servers.stop();
        }
    }
}
