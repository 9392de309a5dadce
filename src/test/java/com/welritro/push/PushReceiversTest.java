/*
 * Robolectric tests for the push library's broadcast receivers. deliver sends a broadcast and
 * drains the main looper, so the receivers have run before the assertions. waitFor polls a
 * condition and drains the looper between polls, for work that finishes off the main thread. The
 * wake test checks the pushService preferences, the queue of started services and the latest wake
 * lock. The install test runs a local HTTP server and switches its reply status between runs
 * through a shared array.
 */
package com.welritro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are dispatched on the main looper, so without idling no receiver would have
        // run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 250 polls of 20 ms, about five seconds, without failing; the assertion
        // that follows each call reports a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void wakeBroadcastClearsSleepAndStartsServiceWhenOnline() {
        SharedPreferences push = app.getSharedPreferences("pushService", 0);
        push.edit().putBoolean("sleep", true).commit();
        // While sleep is still true, a connectivity change starts no service.
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedService());
        // A wake lock has been taken and must already be released once the broadcast is handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The wake action clears the sleep flag and, on the default connected network, starts
        // PooshService.
        deliver(new Intent("com.welritro.mqtt.WAKE.SERVICE"));
        assertFalse(push.getBoolean("sleep", true));
        assertEquals(PooshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With no active network, neither the wake broadcast nor the connectivity broadcast starts
        // a service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        deliver(new Intent("com.welritro.mqtt.WAKE.SERVICE"));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        deliver(new Intent(app, PooshPullReceiver.class));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Android resolves PACKAGE_ADDED through the manifest's filter, then delivers it to that receiver. */
    private void packageAdded(String pkg) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // The assertion fails the test if the manifest routes this action to any receiver other
        // than VAInstallReceiver.
        String receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name;
        assertEquals(VAInstallReceiver.class.getName(), receiver);
        deliver(added.setClassName(app, receiver));
    }

    @Test
    public void installPostsCampaignTrackingAndKeepsEntryUntilSuccess() throws Exception {
        // A one-element array lets the handler lambda read a status that the test changes later.
        int[] status = {200};
        // Copy-on-write, because the server thread appends while the test thread reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records method, URI and body length, so the entry POST /acq?c=1&s=2 0 means a POST
            // with an empty body.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestBody().readAllBytes().length);
            byte[] body = (status[0] == 200 ? "{\"status\":\"success\"}" : "error").getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/acq?c=1&s=2";
            // The URL is URL-encoded inside JSON under tacq; the recorded URI shows that the
            // receiver decodes it before posting.
            String entry = "{\"tacq\": \"" + URLEncoder.encode(url, "UTF-8") + "\"}";
            SharedPreferences tracking = app.getSharedPreferences(PooshService.TRACKING, 0);
            tracking.edit().putString("com.example.game", entry).commit();
            packageAdded("com.example.game");
            // A successful reply removes the package's entry, which is what this wait watches for.
            waitFor(() -> !tracking.contains("com.example.game"));
            assertFalse(tracking.contains("com.example.game"));
            assertEquals(List.of("POST /acq?c=1&s=2 0"), requests);

            status[0] = 500;
            // With the server now answering 500, the entry stays, and the package is appended
            // after the earlier element of the existing pending JSON array.
            tracking.edit().putString("com.example.game", entry).putString("pending", "[\"com.example.earlier\"]").commit();
            packageAdded("com.example.game");
            waitFor(() -> tracking.getString("pending", "").contains("game"));
            assertEquals("[\"com.example.earlier\",\"com.example.game\"]", tracking.getString("pending", null));
            assertTrue(tracking.contains("com.example.game"));

            // A package with no tracking entry sends no request; the sleep gives any stray request
            // time to arrive before the count is checked.
            packageAdded("com.example.other");
            Thread.sleep(200);
            assertEquals(2, requests.size());
        } finally {
            server.stop(0);
        }
    }
}
