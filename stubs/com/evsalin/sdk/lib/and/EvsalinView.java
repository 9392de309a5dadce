/*
 * Stand-in for the ad SDK's ad view; the ad service itself is not rebuilt. startfetch posts one
 * fetch to the main thread after the ad delay; the fetch reports no network when there is no
 * connected network, and otherwise a loaded, ready ad: a plain placeholder in a banner (type 1),
 * a native ad in a native view (type 3), an ad that showInterstitial can show once.
 */
package com.evsalin.sdk.lib.and;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsalin.sdk.lib.and.offers.EvsalinOffersCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinWallet;

public class EvsalinView extends FrameLayout {

    private static final String TAG = "EvsalinView";
    private static String partnerID = "";

    private final String appID;
    private final int adType;
    private final EvsalinViewCallback callback;
    private final EvsalinOffersCallback offersCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fetch = this::fetch;
    private int adDelaySeconds;
    private boolean fetchingEnabled = true;
    private boolean pending;
    private boolean paused;
    private boolean destroyed;
    private boolean loaded;
    private EvsalinNativeAd nativeAd;
    private EvsalinWallet wallet;

    public EvsalinView(Activity activity, String appID, int adType, EvsalinViewCallback callback) {
        this(activity, appID, adType, callback, null);
    }

    public EvsalinView(Activity activity, String appID, int adType, EvsalinViewCallback callback,
            EvsalinOffersCallback offersCallback) {
        super(activity);
        this.appID = appID;
        this.adType = adType;
        this.callback = callback;
        this.offersCallback = offersCallback;
    }

    public static void vSetParID(String id) {
        partnerID = id;
        Log.i(TAG, "partner ID " + partnerID);
    }

    public String getAppID() {
        return appID;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdDelay(int seconds) {
        adDelaySeconds = seconds;
    }

    public void setFetchingAdsEnabled(boolean enabled) {
        boolean resumed = enabled && !fetchingEnabled;
        fetchingEnabled = enabled;
        if (!enabled) {
            handler.removeCallbacks(fetch);
            pending = false;
        } else if (resumed) {
            schedule();
        }
    }

    public void startfetch() {
        fetchingEnabled = true;
        schedule();
    }

    private void schedule() {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(fetch);
        pending = true;
        if (!paused) {
            handler.postDelayed(fetch, adDelaySeconds * 1000L);
        }
    }

    public void onAdmEventPause() {
        paused = true;
        handler.removeCallbacks(fetch);
    }

    public void onAdmEventResume() {
        paused = false;
        if (pending) {
            schedule();
        }
    }

    private void fetch() {
        pending = false;
        if (destroyed || !fetchingEnabled) {
            return;
        }
        loaded = false;
        nativeAd = null;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.i(TAG, appID + ": no network");
            callback.onAdmErrorNoNetwork(this);
            return;
        }
        loaded = true;
        if (adType == 3) {
            nativeAd = new EvsalinNativeAd();
        }
        Log.i(TAG, appID + ": ad loaded (type " + adType + ", partner " + partnerID + ")");
        callback.onAdmAdLoaded(this, true);
        if (adType == 1) {
            removeAllViews();
            addView(placeholder());
        }
        callback.onAdmAdReady(this);
    }

    private TextView placeholder() {
        float density = getResources().getDisplayMetrics().density;
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(21, 101, 192));
        ad.setLayoutParams(new LayoutParams((int) (320 * density), (int) (50 * density)));
        return ad;
    }

    public void showInterstitial() {
        if (destroyed || !loaded) {
            return;
        }
        loaded = false;
        Log.i(TAG, appID + ": ad shown");
        handler.post(() -> callback.onAdmCompleted(this));
    }

    public EvsalinNativeAd getNativeAd() {
        return nativeAd;
    }

    public EvsalinWallet getWalletInstance() {
        if (wallet == null) {
            wallet = new EvsalinWallet(this, offersCallback);
        }
        return wallet;
    }

    public void destroy() {
        destroyed = true;
        pending = false;
        handler.removeCallbacks(fetch);
        removeAllViews();
    }
}
