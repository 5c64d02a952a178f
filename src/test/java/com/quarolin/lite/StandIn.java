package com.quarolin.lite;

import android.os.Looper;

import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;
import com.quarolin.standin.StandInServers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in servers (started once), the app pointed at them with a fresh set of
 * connection credentials, and a wait that runs the main looper while background work goes on.
 */
public final class StandIn {
    private static StandInServers servers;
    private static final AtomicInteger counter = new AtomicInteger();

    private StandIn() {
    }

    /** Starts the servers once, points the app at them and clears the connection's credentials. */
    public static synchronized Agency agency() {
        if (servers == null) {
            try {
                servers = StandInServers.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Debug.DEBUG_API_URL = servers.apiUrl();
        Debug.DEBUG_FTP_HOST = "127.0.0.1";
        Debug.DEBUG_FTP_PORT = servers.ftpPort();
        Connection.setCredentials("", "", "", "", "");
        return servers.agency();
    }

    /** A new account on the stand-in, with an alphanumeric password. */
    public static Agency.Account newAccount() {
        String name = "photographer" + counter.incrementAndGet() + "x" + System.nanoTime() % 100000;
        return agency().createAccount(name, "secret" + name.length(), name + "@example.com");
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (Boolean.getBoolean("standin.dump")) {
            System.out.println("verbs: " + servers.agency().verbs());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + e.getKey().getName());
                for (StackTraceElement s : e.getValue()) System.out.println("    " + s);
            }
        }
        fail("timed out waiting for " + what);
    }
}
