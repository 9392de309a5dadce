/*
 * Exercises EvsalinHelper from an app's side under Robolectric. Each test builds a fresh activity
 * and a helper wired to one App object, which records every view and offers callback as a string.
 * Tests then check both the view tree the helper builds and the exact callback sequence. The
 * static idle, idleFor and setOnline helpers from Host, shared with the plugin test, pace each
 * step. Static state in EvsalinHelper, the hmHolder map keyed by app ID and BANNER_RETRY_TIMEOUT,
 * is reached through reflection; the map is cleared before each test and the timeout is restored
 * by the test that changes it.
 */
package com.evsalin.sdk.lib.and.unity;

import static com.evsalin.sdk.lib.and.unity.Host.idle;
import static com.evsalin.sdk.lib.and.unity.Host.idleFor;
import static com.evsalin.sdk.lib.and.unity.Host.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinUtil;
import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinOffersCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinReward;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EvsalinHelperTest {

    /** The app's own callbacks: each event as "method(appID)", wallet events with the balance. */
    static class App implements EvsalinViewCallback, EvsalinOffersCallback {
        /**
         * Callbacks are appended in arrival order, so tests can compare exact sequences or
         * sublists by index.
         */
        final List<String> got = new ArrayList<>();

        /**
         * Counts exact matches, used to track how many times an ID became ready across reloads.
         */
        long count(String event) {
            return got.stream().filter(event::equals).count();
        }

        public void onAdmAdLoaded(EvsalinView v, boolean succeed) { got.add("onAdmAdLoaded(" + v.getAppID() + ")"); }
        public void onAdmAdReady(EvsalinView v) { got.add("onAdmAdReady(" + v.getAppID() + ")"); }
        public void onAdmAdClicked(EvsalinView v) { got.add("onAdmAdClicked(" + v.getAppID() + ")"); }
        public void onAdmErrorNoNetwork(EvsalinView v) { got.add("onAdmErrorNoNetwork(" + v.getAppID() + ")"); }
        public void onAdmException(EvsalinView v, Exception e) { got.add("onAdmException(" + v.getAppID() + ")"); }
        public void onAdmIllegalHttpStatusCode(EvsalinView v, int c, String m) { got.add("onAdmIllegalHttpStatusCode(" + v.getAppID() + ")"); }
        public void onAdmCompleted(EvsalinView v) { got.add("onAdmCompleted(" + v.getAppID() + ")"); }
        public void onAdmNoAd(EvsalinView v) { got.add("onAdmNoAd(" + v.getAppID() + ")"); }
        /**
         * Wallet events record the reward's currency value, so balances can be asserted, e.g.
         * "success(hr1:50)".
         */
        public void onAdmWalletGetStatus(EvsalinView v, EvsalinReward r, String m) { got.add("status(" + v.getAppID() + ":" + r.getCurrencyValue() + ")"); }
        public void onAdmWalletTransactionSuccess(EvsalinView v, EvsalinReward r, String m) { got.add("success(" + v.getAppID() + ":" + r.getCurrencyValue() + ")"); }
        public void onAdmWalletFailed(EvsalinView v, String m) { got.add("failed(" + v.getAppID() + ")"); }
        public void onAdmWalletException(EvsalinView v, Exception e, String m) { got.add("exception(" + v.getAppID() + ")"); }
    }

    private Activity activity;
    private App app;
    private EvsalinHelper helper;

    @Before
    public void startInAnAppActivity() {
        // hmHolder is static, so without this clear the holders from earlier tests would carry
        // over into this one.
        holders().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = new App();
        // The three-argument form supplies both the view callback and the offers callback. The
        // two-argument form used later omits the offers callback, and the four-argument form adds
        // the offline-image flag.
        helper = new EvsalinHelper(activity, app, app);
    }

    /**
     * Generic reflective read of the static map; the result type is inferred at the call site
     * without a check.
     */
    private static Map<String, EvsalinHelper.EvsalinHelperHolder> holders() {
        return ReflectionHelpers.getStaticField(EvsalinHelper.class, "hmHolder");
    }

    /**
     * Scans the EVSALIN_HELPER log tag for the message written when a listener was never supplied.
     */
    private static boolean notSetLogged(String listener) {
        return ShadowLog.getLogsForTag("EVSALIN_HELPER").stream()
                .anyMatch(item -> item.msg.contains("The listener for " + listener + " is not set"));
    }

    @Test
    public void bannerShowsHidesRefreshesAndDestroys() {
        helper.showBannerAd("b1", EvsalinHelper.BANNER_ALIGNMENT_TOP_RIGHT);
        idle();
        EvsalinHelper.EvsalinHelperHolder holder = holders().get("b1");
        EvsalinView view = holder.mEvsalin;
        // Walks the tree the helper builds. EvsalinView sits in mAdLayout, two levels up is the
        // container that carries the alignment rules, and above that is a full-height overlay
        // added to android.R.id.content.
        View placed = (View) holder.mAdLayout.getParent().getParent();
        View overlay = (View) placed.getParent();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, overlay.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertSame(holder.mAdLayout, view.getParent());
        int[] rules = ((RelativeLayout.LayoutParams) placed.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // A successful banner load produces exactly loaded, then ready, and nothing else.
        assertEquals(Arrays.asList("onAdmAdLoaded(b1)", "onAdmAdReady(b1)"), app.got);

        helper.hideBannerAd("b1", true);
        // After hiding, 30 idle steps bring no further onAdmAdReady, so a hidden banner does not
        // reload.
        idleFor(30);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, app.count("onAdmAdReady(b1)"));
        // Showing again reuses the same EvsalinView, makes the overlay visible and loads once
        // more, bringing the ready count to 2.
        helper.showBannerAd("b1", EvsalinHelper.BANNER_ALIGNMENT_TOP_RIGHT);
        idle();
        assertSame(view, holder.mEvsalin);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, app.count("onAdmAdReady(b1)"));
        helper.refreshBannerAd("b1");
        idle();
        assertEquals(3, app.count("onAdmAdReady(b1)"));

        // Destroy detaches the overlay at once, with no idle needed. The same holder entry then
        // gets a new view whose chain reaches content four parents above mAdLayout.
        helper.destroyBannerAd("b1");
        assertNull(overlay.getParent());
        helper.showBannerAd("b1", EvsalinHelper.BANNER_ALIGNMENT_TOP_RIGHT);
        assertTrue(holder.mEvsalin != view && holder.mAdLayout.getParent().getParent().getParent().getParent() == content);
    }

    @Test
    public void twoBannersHideAndDestroyTheirOwnOverlays() throws Exception {
        // A holder-less ID is destroyed from a non-main thread; the test only requires that this
        // does not throw, then idles to run anything it posted.
        Thread unity = new Thread(() -> helper.destroyBannerAd("none"));
        unity.start();
        unity.join();
        idle();
        // Both banners are shown without idling, since the view tree is built synchronously.
        helper.showBannerAd("b1", EvsalinHelper.BANNER_ALIGNMENT_TOP_LEFT);
        helper.showBannerAd("b2", EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_RIGHT);
        // Three parents above mAdLayout is each banner's own overlay.
        View first = (View) holders().get("b1").mAdLayout.getParent().getParent().getParent();
        View second = (View) holders().get("b2").mAdLayout.getParent().getParent().getParent();
        // Hiding or destroying one banner leaves the other overlay visible and attached to
        // content.
        helper.hideBannerAd("b1", true);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        helper.destroyBannerAd("b1");
        assertNull(first.getParent());
        assertSame(activity.findViewById(android.R.id.content), second.getParent());
        helper.hideBannerAd("b2", true);
        assertEquals(View.GONE, second.getVisibility());
        helper.destroyBannerAd("b2");
        assertNull(second.getParent());
    }

    @Test
    public void failedBannerShowsOfflineImageWhenAskedAndRetriesOnce() throws Exception {
        ReflectionHelpers.setStaticField(EvsalinHelper.class, "BANNER_RETRY_TIMEOUT", 1);
        // The fourth argument turns on the offline image. The plain helper used for "o2" has it
        // off.
        EvsalinHelper offline = new EvsalinHelper(activity, app, app, true);
        setOnline(false);
        offline.showBannerAd("o1", EvsalinHelper.BANNER_ALIGNMENT_TOP_CENTER);
        idle();
        EvsalinView view = holders().get("o1").mEvsalin;
        // After a failed load, the first child of the EvsalinView is an ImageView.
        ImageView image = (ImageView) view.getChildAt(0);
        assertNotNull(image.getDrawable());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, image.getLayoutParams().width);
        // The height keeps a 468:60 ratio to the screen width using integer math, e.g. width 320
        // gives 320*60/468 = 19200/468 = 41.
        assertEquals(width * 60 / 468, image.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        // Once back online, the single retry produces one ready for "o1" and replaces the image.
        setOnline(true);
        Thread.sleep(1500);
        idle();
        assertEquals(1, app.count("onAdmAdReady(o1)"));
        assertFalse(view.getChildAt(0) instanceof ImageView);

        // Calling the error callback directly with HTTP 500 puts the image back synchronously.
        offline.onAdmIllegalHttpStatusCode(view, 500, "error");
        assertTrue(view.getChildAt(0) instanceof ImageView);
        helper.showBannerAd("o2", EvsalinHelper.BANNER_ALIGNMENT_TOP_CENTER);
        idle();
        EvsalinView plain = holders().get("o2").mEvsalin;
        // The helper without the flag shows no image on an exception.
        helper.onAdmException(plain, new Exception("boom"));
        assertFalse(plain.getChildAt(0) instanceof ImageView);
        Thread.sleep(1500);
        idle();
        // Each banner retried once more after its error, so each now counts two readies.
        assertEquals(2, app.count("onAdmAdReady(o1)"));
        assertEquals(2, app.count("onAdmAdReady(o2)"));
        ReflectionHelpers.setStaticField(EvsalinHelper.class, "BANNER_RETRY_TIMEOUT", 15);
    }

    @Test
    public void interstitialBecomesReadyShowsOnceAndRefetchesAtOnce() {
        // The duplicate request does not start a second load: after showing, only two readies
        // exist, one from the request and one from the refetch.
        helper.requestInterstitalAd("i1");
        helper.requestInterstitalAd("i1");
        assertFalse(helper.IsReadyInterstitalAd("i1"));
        idle();
        assertTrue(helper.IsReadyInterstitalAd("i1"));
        // An ID with no holder reports not ready.
        assertFalse(helper.IsReadyInterstitalAd("unknown"));
        // The second show is ignored, giving one completion. Unlike the plugin, the helper
        // refetches right away, so a plain idle() makes "i1" ready again.
        helper.showInterstitalAd("i1");
        helper.showInterstitalAd("i1");
        idle();
        assertEquals(1, app.count("onAdmCompleted(i1)"));
        assertEquals(2, app.count("onAdmAdReady(i1)"));
        assertTrue(helper.IsReadyInterstitalAd("i1"));
        // A forced refresh adds a third ready.
        helper.refreshInterstitialAd("i1");
        idle();
        assertEquals(3, app.count("onAdmAdReady(i1)"));
    }

    @Test
    public void walletReachesTheOffersCallbackOrIsLogged() {
        // Adding before the ad is requested produces no callback; the sublist from index 2 skips
        // only the request's loaded and ready entries.
        helper.addToWallet("hr1", "coins", 50);
        helper.requestIncentiviseAd("hr1");
        idle();
        // IsReadyInterstitalAd also answers for incentivised IDs.
        assertTrue(helper.IsReadyInterstitalAd("hr1"));
        // Balance trace: +50 gives 50, −20 gives 30, status reports 30, and −31 fails because it
        // exceeds 30.
        helper.addToWallet("hr1", "coins", 50);
        helper.consumeFromWallet("hr1", "coins", 20);
        helper.getWalletStatus("hr1");
        helper.consumeFromWallet("hr1", "coins", 31);
        assertEquals(Arrays.asList("success(hr1:50)", "success(hr1:30)", "status(hr1:30)", "failed(hr1)"),
                app.got.subList(2, app.got.size()));

        // Without an offers callback, ad events still arrive. The wallet call adds nothing to got
        // and logs the not-set message instead. Index 6 skips the four earlier entries plus the
        // two above.
        EvsalinHelper noOffers = new EvsalinHelper(activity, app);
        noOffers.requestIncentiviseAd("hr2");
        idle();
        noOffers.addToWallet("hr2", "coins", 5);
        assertEquals(Arrays.asList("onAdmAdLoaded(hr2)", "onAdmAdReady(hr2)"), app.got.subList(6, app.got.size()));
        assertTrue(notSetLogged("EvsalinOffersCallback"));
    }

    @Test
    public void nativeAdIsReadyWithItsAd() {
        // Empty and null IDs return false without throwing.
        assertFalse(helper.IsReadyNativeAd(""));
        assertFalse(helper.IsReadyNativeAd(null));
        helper.requestNativeAd("n1");
        // Before idling, the native ad is neither available nor ready.
        assertNull(helper.getNativeAd("n1"));
        assertFalse(helper.IsReadyNativeAd("n1"));
        idle();
        assertTrue(helper.IsReadyNativeAd("n1"));
        assertNotNull(helper.getNativeAd("n1"));
        // getNativeAd hands back the same object the holder's view holds.
        assertSame(holders().get("n1").mEvsalin.getNativeAd(), helper.getNativeAd("n1"));
    }

    @Test
    public void adErrorsClearReadinessRetryAndReachTheApp() {
        helper.requestInterstitalAd("i2");
        helper.requestNativeAd("n2");
        idle();
        // A LinkedHashMap keeps the errors in insertion order, so each test run walks them
        // identically.
        Map<String, Consumer<EvsalinView>> errors = new java.util.LinkedHashMap<>();
        errors.put("onAdmErrorNoNetwork", helper::onAdmErrorNoNetwork);
        errors.put("onAdmNoAd", helper::onAdmNoAd);
        errors.put("onAdmException", v -> helper.onAdmException(v, new Exception("boom")));
        errors.put("onAdmIllegalHttpStatusCode", v -> helper.onAdmIllegalHttpStatusCode(v, 500, "error"));
        for (String id : Arrays.asList("i2", "n2")) {
            EvsalinView view = holders().get(id).mEvsalin;
            for (Map.Entry<String, Consumer<EvsalinView>> error : errors.entrySet()) {
                error.getValue().accept(view);
                // The same readiness check is used for the native ID "n2", so it covers native
                // holders too.
                assertFalse(error.getKey(), helper.IsReadyInterstitalAd(id));
                assertEquals(error.getKey() + "(" + id + ")", app.got.get(app.got.size() - 1));
                // Every error type clears readiness, stays not ready after 9 idle steps and is
                // ready again after the 10th, which leaves the holder ready for the next error.
                idleFor(9);
                assertFalse(error.getKey(), helper.IsReadyInterstitalAd(id));
                idleFor(1);
                assertTrue(error.getKey(), helper.IsReadyInterstitalAd(id));
            }
        }
        // A helper with a null view callback logs the not-set message instead of throwing. It can
        // use the "i2" view because hmHolder is shared across helpers.
        new EvsalinHelper(activity, null).onAdmNoAd(holders().get("i2").mEvsalin);
        assertTrue(notSetLogged("EvsalinViewCallback"));
    }

    @Test
    public void clickReachesTheAppAsClick() {
        helper.requestInterstitalAd("i4");
        idle();
        // A click is forwarded as a click only and never counted as a completion.
        helper.onAdmAdClicked(holders().get("i4").mEvsalin);
        assertEquals("onAdmAdClicked(i4)", app.got.get(app.got.size() - 1));
        assertEquals(0, app.count("onAdmCompleted(i4)"));
    }

    @Test
    public void trackingSendsOneGetWithTheUserAgent() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t";
            // An empty URL sends nothing, which is why the server sees exactly one request.
            helper.vSendTracking("", "impression");
            helper.vSendTracking(url, "impression");
            // The request is sent off the main thread. The test waits up to about five seconds for
            // the first EvsalinView log line.
            for (int i = 0; i < 250 && ShadowLog.getLogsForTag("EvsalinView").isEmpty(); i++) {
                Thread.sleep(20);
            }
            // Exactly one GET arrives, carrying the user agent from EvsalinUtil.getUA().
            assertEquals(Arrays.asList("GET " + EvsalinUtil.getUA()), requests);
            // The log line takes the form "Tracking:<event>:<status>:<url>" and contains the 204
            // the server answered.
            assertEquals("Tracking:impression:204:" + url, ShadowLog.getLogsForTag("EvsalinView").get(0).msg);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void lifecyclePausesResumesCleansUpAndRebinds() {
        // The partner ID set before the request shows up in the view's load log.
        helper.setPartnerID("p-8");
        helper.requestInterstitalAd("i3");
        // Pausing right after the request holds the load: even after 60 idle steps nothing is
        // ready until actResume.
        helper.actPause();
        idleFor(60);
        assertFalse(helper.IsReadyInterstitalAd("i3"));
        helper.actResume();
        idle();
        assertTrue(helper.IsReadyInterstitalAd("i3"));
        assertTrue(ShadowLog.getLogsForTag("EvsalinView").stream()
                .anyMatch(item -> item.msg.equals("i3: ad loaded (type 2, partner p-8)")));

        // docleanup clears mActivity, so the refresh then adds no ready. setCurrentActivity
        // restores it, and a new request loads again.
        helper.docleanup("i3");
        assertNull(helper.mActivity);
        helper.refreshInterstitialAd("i3");
        idle();
        assertEquals(1, app.count("onAdmAdReady(i3)"));
        helper.setCurrentActivity(activity);
        helper.requestInterstitalAd("i3");
        idle();
        assertEquals(2, app.count("onAdmAdReady(i3)"));
    }
}
