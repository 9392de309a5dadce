/*
 * Exercises EvsalinUnityPlugin, the singleton a Unity script calls, under Robolectric. Before each
 * test, the static instance and holder map are reset and the default uncaught-exception handler is
 * cleared. A fresh activity is then published as UnityPlayer.currentActivity before mInit
 * registers "a1" and "a2". Results are read back from Host.unity() as "event(arg)" strings, so
 * tests assert their order and counts. Compared with EvsalinHelperTest, the banner view tree is
 * one level shallower and an interstitial is refetched only after a ten-step delay.
 */
package com.evsalin.sdk.lib.and.unity;

import static com.evsalin.sdk.lib.and.unity.Host.idle;
import static com.evsalin.sdk.lib.and.unity.Host.idleFor;
import static com.evsalin.sdk.lib.and.unity.Host.setOnline;
import static com.evsalin.sdk.lib.and.unity.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.exhandler.ExceptionHandler;
import com.unity3d.player.UnityPlayer;
import com.welritro.analytics.VAnalyser;

import java.util.Arrays;
import java.util.HashMap;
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
public class EvsalinUnityPluginTest {

    private Activity activity;
    private EvsalinUnityPlugin plugin;

    @Before
    public void startAsUnityDoes() {
        // instance() keeps a static singleton. Without this reset it would return the previous
        // test's plugin, which is bound to an old activity.
        ReflectionHelpers.setStaticField(EvsalinUnityPlugin.class, "mInstance", null);
        holders().clear();
        // Cleared so that the later assertion proves mInit itself installs the ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = EvsalinUnityPlugin.instance();
        plugin.mInit(activity, "a1,a2", "vs-1");
    }

    private static Map<String, EvsalinUnityPlugin.EvsalinHelperHolder> holders() {
        return ReflectionHelpers.getStaticField(EvsalinUnityPlugin.class, "hmHolder");
    }

    /**
     * Counts exact matches among the messages sent to Unity.
     */
    private long count(String message) {
        return unity().stream().filter(message::equals).count();
    }

    @Test
    public void mInitMakesOneInstanceHoldersCrashHandlerAndAsksPermissions() {
        // A second mInit with another activity returns the same singleton and keeps the first
        // activity, but still adds its IDs, giving holders a1, a2 and a3.
        plugin.mInit(Robolectric.buildActivity(Activity.class).get(), "a3", "vs-1");
        assertSame(plugin, EvsalinUnityPlugin.instance());
        assertSame(activity, plugin.mActivity);
        assertEquals(new java.util.HashSet<>(Arrays.asList("a1", "a2", "a3")), holders().keySet());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // Reads the most recent permission request made on the first activity and checks that it
        // includes both permissions.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains("android.permission.GET_TOP_ACTIVITY_INFO"));
        assertTrue(asked.contains("android.permission.WRITE_CALENDAR"));
    }

    @Test
    public void addAppIDsAddsHoldersAndStartsAnalytics() {
        // addAppIDs adds holders and configures analytics with the current activity and the "vs-1"
        // ID given to mInit.
        plugin.addAppIDs("r1,n1");
        assertTrue(holders().keySet().containsAll(Arrays.asList("r1", "n1")));
        assertSame(activity, VAnalyser.getInstance().activity);
        assertEquals("vs-1", VAnalyser.getInstance().id);
    }

    @Test
    public void recordEventRecordsSegmentsAsStrings() {
        // The events list lives on the analytics singleton, so it is cleared before counting.
        List<VAnalyser.Event> events = VAnalyser.getInstance().events;
        events.clear();
        // The numeric level 3 is recorded as "3". The event with no segment records nothing,
        // leaving one event with count 1.
        plugin.recordEvent("{\"event\":\"level_up\",\"segment\":{\"level\":3,\"mode\":\"hard\"}}");
        plugin.recordEvent("{\"event\":\"no_segment\"}");
        assertEquals(1, events.size());
        assertEquals("level_up", events.get(0).name);
        HashMap<String, String> expected = new HashMap<>();
        expected.put("level", "3");
        expected.put("mode", "hard");
        assertEquals(expected, events.get(0).segments);
        assertEquals(1, events.get(0).count);
    }

    @Test
    public void bannerShowsHidesRefreshesAndDestroys() {
        // Hiding an ID that has no holder must not throw.
        plugin.hideBannerAd("none", true);
        plugin.showBannerAd("a1", EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_CENTER);
        idle();
        EvsalinUnityPlugin.EvsalinHelperHolder holder = holders().get("a1");
        EvsalinView view = holder.mEvsalin;
        // Here the parent of mAdLayout is the overlay, and mAdLayout itself carries the alignment
        // rules.
        View overlay = (View) holder.mAdLayout.getParent();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, overlay.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertSame(holder.mAdLayout, view.getParent());
        int[] rules = ((RelativeLayout.LayoutParams) holder.mAdLayout.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(Arrays.asList("onAdmAdLoaded(a1)", "onAdmAdReady(a1)"), unity());

        plugin.hideBannerAd("a1", true);
        // After hiding, 30 idle steps bring no new ready, and the view, layout and overlay are all
        // GONE.
        idleFor(30);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.GONE, holder.mAdLayout.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, count("onAdmAdReady(a1)"));

        plugin.showBannerAd("a1", EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_CENTER);
        idle();
        assertSame(view, holder.mEvsalin);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, count("onAdmAdReady(a1)"));
        plugin.refreshBannerAd("a1");
        idle();
        assertEquals(3, count("onAdmAdReady(a1)"));

        // Destroy detaches the overlay at once. The next show builds a new view whose layout sits
        // two levels below content.
        plugin.destroyBannerAd("a1");
        assertNull(overlay.getParent());
        plugin.showBannerAd("a1", EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_CENTER);
        assertTrue(holder.mEvsalin != view && holder.mAdLayout.getParent().getParent() == content);
    }

    @Test
    public void twoBannersHideAndDestroyTheirOwnOverlays() {
        // Destroying an ID with no holder is a no-op.
        plugin.destroyBannerAd("none");
        plugin.showBannerAd("a1", EvsalinHelper.BANNER_ALIGNMENT_TOP_LEFT);
        plugin.showBannerAd("a2", EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_RIGHT);
        View first = (View) holders().get("a1").mAdLayout.getParent();
        View second = (View) holders().get("a2").mAdLayout.getParent();
        plugin.hideBannerAd("a1", true);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        plugin.destroyBannerAd("a1");
        assertNull(first.getParent());
        assertSame(activity.findViewById(android.R.id.content), second.getParent());
        plugin.hideBannerAd("a2", true);
        assertEquals(View.GONE, second.getVisibility());
        plugin.destroyBannerAd("a2");
        assertNull(second.getParent());
    }

    @Test
    public void interstitialBecomesReadyShowsOnceAndRefetchesAfterCompletion() {
        // The duplicate request yields a single ready.
        plugin.requestInterstitalAd("a2");
        plugin.requestInterstitalAd("a2");
        assertFalse(plugin.IsReadyInterstitalAd1("a2"));
        idle();
        assertTrue(plugin.IsReadyInterstitalAd1("a2"));
        assertFalse(plugin.IsReadyInterstitalAd1("unknown"));
        assertEquals(1, count("onAdmAdReady(a2)"));

        // Showing clears readiness immediately. The second show is then ignored, so only one
        // completion arrives.
        plugin.showInterstitalAd("a2");
        assertFalse(plugin.IsReadyInterstitalAd1("a2"));
        plugin.showInterstitalAd("a2");
        idle();
        assertEquals(1, count("onAdmCompleted(a2)"));
        // After completion the refetch waits: 9 idle steps leave one ready, and the 10th makes
        // "a2" ready again.
        idleFor(9);
        assertEquals(1, count("onAdmAdReady(a2)"));
        idleFor(1);
        assertTrue(plugin.IsReadyInterstitalAd1("a2"));

        // The count reaches 3: one from the first request, one from the refetch after completion,
        // and one from this refresh.
        plugin.refreshInterstitialAd("a2");
        idleFor(10);
        assertEquals(3, count("onAdmAdReady(a2)"));
    }

    @Test
    public void incentivisedAdBecomesReadyAndShows() {
        // "r0" was not passed to mInit, so the request creates its holder. The incentivised view
        // reports ad type 2 and is shown with the same showInterstitalAd call.
        plugin.requestIncentiviseAd("r0");
        idle();
        assertTrue(plugin.IsReadyInterstitalAd1("r0"));
        assertEquals(2, holders().get("r0").mEvsalin.getAdType());
        plugin.showInterstitalAd("r0");
        idle();
        assertEquals(1, count("onAdmCompleted(r0)"));
    }

    @Test
    public void walletReportsBalancesToUnity() {
        // Wallet results reach Unity as the ID, "_admw_" and the balance, e.g. "r1_admw_30". A
        // failure carries only the ID.
        plugin.addToWallet("r1", "coins", 50);
        plugin.requestIncentiviseAd("r1");
        idle();
        plugin.addToWallet("r1", "coins", 50);
        plugin.consumeFromWallet("r1", "coins", 20);
        plugin.getWalletStatus("r1");
        // 31 exceeds the balance of 30, so this call fails.
        plugin.consumeFromWallet("r1", "coins", 31);
        List<String> got = unity();
        assertEquals(Arrays.asList("onAdmWalletTransactionSuccess(r1_admw_50)", "onAdmWalletTransactionSuccess(r1_admw_30)",
                "onAdmWalletGetStatus(r1_admw_30)", "onAdmWalletFailed(r1)"), got.subList(got.size() - 4, got.size()));
    }

    @Test
    public void adErrorsClearReadinessRetryAndTellUnity() {
        // An offline request reports onAdmErrorNoNetwork and stays not ready. Once back online,
        // ten idle steps make it ready.
        setOnline(false);
        plugin.requestInterstitalAd("a2");
        idle();
        assertEquals("onAdmErrorNoNetwork(a2)", unity().get(unity().size() - 1));
        assertFalse(plugin.IsReadyInterstitalAd1("a2"));
        setOnline(true);
        idleFor(10);
        assertTrue(plugin.IsReadyInterstitalAd1("a2"));

        // Each error type is forwarded to Unity, clears readiness, and becomes ready again after
        // ten idle steps.
        EvsalinView view = holders().get("a2").mEvsalin;
        Map<String, Consumer<EvsalinView>> errors = new java.util.LinkedHashMap<>();
        errors.put("onAdmNoAd", plugin::onAdmNoAd);
        errors.put("onAdmException", v -> plugin.onAdmException(v, new Exception("boom")));
        errors.put("onAdmIllegalHttpStatusCode", v -> plugin.onAdmIllegalHttpStatusCode(v, 500, "error"));
        for (Map.Entry<String, Consumer<EvsalinView>> error : errors.entrySet()) {
            error.getValue().accept(view);
            assertFalse(error.getKey(), plugin.IsReadyInterstitalAd1("a2"));
            assertEquals(error.getKey() + "(a2)", unity().get(unity().size() - 1));
            idleFor(10);
            assertTrue(error.getKey(), plugin.IsReadyInterstitalAd1("a2"));
        }

        // For a banner, an exception sends only onAdmException to Unity, with nothing else
        // following within 30 idle steps.
        plugin.showBannerAd("a1", 5);
        idle();
        int before = unity().size();
        plugin.onAdmException(holders().get("a1").mEvsalin, new Exception("boom"));
        idleFor(30);
        assertEquals(Arrays.asList("onAdmException(a1)"), unity().subList(before, unity().size()));
    }

    @Test
    public void partnerIDReachesTheAdViews() {
        // The partner ID appears in the EvsalinView load log for the next request.
        plugin.setPartnerID("p-7");
        plugin.requestInterstitalAd("a2");
        idle();
        assertTrue(ShadowLog.getLogsForTag("EvsalinView").stream()
                .anyMatch(item -> item.msg.equals("a2: ad loaded (type 2, partner p-7)")));
    }

    @Test
    public void pauseHoldsPendingFetchesUntilResume() {
        // Pausing right after the request holds the load through 60 idle steps; actResume releases
        // it.
        plugin.requestInterstitalAd("a2");
        plugin.actPause();
        idleFor(60);
        assertFalse(plugin.IsReadyInterstitalAd1("a2"));
        plugin.actResume();
        idle();
        assertTrue(plugin.IsReadyInterstitalAd1("a2"));
    }
}
