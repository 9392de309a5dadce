/*
 * Runs the SDK inside Robolectric and prints what each host sees. One test walks three scenes in
 * order: a Unity-style caller driving EvsalinUnityPlugin, an app activity using EvsalinHelper, and
 * broadcasts delivered through the Android host. After each step idle() drains the main looper and
 * echoes any new "Unity" log lines, so printed output interleaves with the SDK's callbacks. The
 * last scene starts a local HTTP server, plants a tracking entry whose URL points at it, and polls
 * until the install broadcast removes the entry or the wait runs out.
 */
package com.evsalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.evsalin.sdk.lib.and.unity.EvsalinHelper;
import com.evsalin.sdk.lib.and.unity.EvsalinUnityPlugin;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.welritro.analytics.VAnalyser;
import com.welritro.push.PooshService;

import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The hosts' part, with Robolectric as the Android host: a Unity script driving the plug-in, an
 * app's activity using EvsalinHelper, and Android delivering the push broadcasts. Run it with
 * mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Index of the next "Unity" log entry not yet printed. It persists across idle() calls, and
     * the log list only grows within a test, so each message prints exactly once.
     */
    private int unitySeen;

    /** An app's own activity that shows an interstitial through EvsalinHelper. */
    public static class AppActivity extends Activity implements EvsalinViewCallback {
        /**
         * Null until onCreate runs. Robolectric's setup() drives onCreate, so the field is set by
         * the time the test reads it.
         */
        EvsalinHelper ads;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity is passed twice: once as the host Activity and once as the
            // EvsalinViewCallback that receives every ad event.
            ads = new EvsalinHelper(this, this);
            // The request is made during creation, so the test only needs to idle before calling
            // showInterstitalAd on "app-int".
            ads.requestInterstitalAd("app-int");
        }

        /**
         * All eight callbacks route here and print only the event name and app ID. Extra arguments
         * such as succeed, the exception or the HTTP code are dropped.
         */
        private void got(String event, EvsalinView view) {
            System.out.println("App got " + event + " for " + view.getAppID());
        }

        public void onAdmAdLoaded(EvsalinView view, boolean succeed) { got("onAdmAdLoaded", view); }
        public void onAdmAdReady(EvsalinView view) { got("onAdmAdReady", view); }
        public void onAdmAdClicked(EvsalinView view) { got("onAdmAdClicked", view); }
        public void onAdmErrorNoNetwork(EvsalinView view) { got("onAdmErrorNoNetwork", view); }
        public void onAdmException(EvsalinView view, Exception e) { got("onAdmException", view); }
        public void onAdmIllegalHttpStatusCode(EvsalinView view, int code, String m) { got("onAdmIllegalHttpStatusCode", view); }
        public void onAdmCompleted(EvsalinView view) { got("onAdmCompleted", view); }
        public void onAdmNoAd(EvsalinView view) { got("onAdmNoAd", view); }
    }

    /**
     * Runs every task queued on the main looper first, so callbacks the SDK posted have fired. It
     * then prints only the "Unity" log lines added since the previous call.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        // The loop has no initializer, so it resumes from where the last call stopped and advances
        // unitySeen as it prints.
        for (; unitySeen < unity.size(); unitySeen++) {
            System.out.println("Unity got " + unity.get(unitySeen).msg);
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("== (a) a Unity script calls the plug-in");
        // An activity is built through create, start and resume, then published as
        // UnityPlayer.currentActivity before the plugin singleton is fetched.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        EvsalinUnityPlugin plugin = EvsalinUnityPlugin.instance();
        // The comma-separated list registers one holder per app ID, here "banner-1" and "int-1".
        plugin.mInit(UnityPlayer.currentActivity, "banner-1,int-1", "vs-1");
        plugin.showBannerAd("banner-1", 5);
        idle();
        plugin.requestInterstitalAd("int-1");
        idle();
        // Readiness is read after idle(), so the load callbacks for "int-1" have already run.
        System.out.println("IsReadyInterstitalAd1(int-1) = " + plugin.IsReadyInterstitalAd1("int-1"));
        plugin.showInterstitalAd("int-1");
        idle();
        plugin.requestIncentiviseAd("reward-1");
        idle();
        // The wallet calls follow the incentivised request for the same ID and an idle(), the same
        // order the plugin tests use when they see wallet results reach Unity.
        plugin.addToWallet("reward-1", "coins", 50);
        plugin.getWalletStatus("reward-1");
        idle();
        // The event JSON carries a name and a segment object. The plugin records segment values as
        // strings and skips an event that has no segment.
        plugin.recordEvent("{\"event\":\"level_up\",\"segment\":{\"level\":\"3\"}}");
        // Reads the first recorded event straight from the analytics singleton's list, so it
        // relies on no earlier event in this run.
        VAnalyser.Event event = VAnalyser.getInstance().events.get(0);
        System.out.println("Analytics recorded " + event.name + " " + event.segments + " x" + event.count);

        System.out.println("== (b) an app's activity uses EvsalinHelper");
        // Building AppActivity runs its onCreate, which requests "app-int". The idle() that
        // follows lets that load complete before the show.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        app.ads.showInterstitalAd("app-int");
        idle();

        System.out.println("== (c) Android delivers the push broadcasts");
        Application context = RuntimeEnvironment.getApplication();
        // The "sleep" flag is set in the push preferences before the wake broadcast. The print
        // after idle() then reports which service that broadcast started.
        context.getSharedPreferences("pushService", 0).edit().putBoolean("sleep", true).commit();
        context.sendBroadcast(new Intent("com.welritro.mqtt.WAKE.SERVICE"));
        idle();
        // Robolectric records startService intents instead of running them; this reads the first
        // one recorded.
        System.out.println("Started service: " + shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Port 0 lets the system pick a free port, and backlog 0 means the default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is logged with its method and URI and answered with 200 and the body
        // "success".
        server.createContext("/", exchange -> {
            System.out.println("Tracking server got " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "success".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The tracking URL is built from the port the server actually bound.
        String tacq = "http://127.0.0.1:" + server.getAddress().getPort() + "/acquire?campaign=1";
        // Tracking entries are keyed by package name. The value is JSON whose "tacq" field holds
        // the form-encoded tracking URL.
        context.getSharedPreferences(PooshService.TRACKING, 0).edit()
                .putString("com.example.game", "{\"tacq\":\"" + URLEncoder.encode(tacq, "UTF-8") + "\"}").commit();
        // Android resolves the receiver from the manifest's filter, then delivers to it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // The intent is made explicit by naming the first manifest receiver that matches it.
        // get(0) throws if no receiver is registered.
        added.setClassName(context, context.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        System.out.println("PACKAGE_ADDED goes to " + added.getComponent().getClassName());
        context.sendBroadcast(added);
        // Polls at most 250 times with a 20 ms sleep, about five seconds in all. It idles each
        // round so main-thread work posted by the receiver can run, and stops as soon as the entry
        // is gone.
        for (int i = 0; i < 250 && context.getSharedPreferences(PooshService.TRACKING, 0).contains("com.example.game"); i++) {
            Thread.sleep(20);
            idle();
        }
        // Stops the server with no grace delay.
        server.stop(0);
        // Prints false when the entry was removed within the wait, true when the loop ran out
        // first.
        System.out.println("Tracking entry kept after install: "
                + context.getSharedPreferences(PooshService.TRACKING, 0).contains("com.example.game"));
    }
}
