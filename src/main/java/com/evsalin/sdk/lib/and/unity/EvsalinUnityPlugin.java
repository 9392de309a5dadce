/*
 * Turns Unity script calls into actions on EvsalinView ad views, and sends each view event back to
 * Unity as a UnitySendMessage to the "EvsalinAndroidManager" object, with the app ID as payload.
 * The static map is filled from comma-separated ID lists in mInit or addAppIDs, or one ID at a
 * time by the show, hide and request entry points. View creation and layout changes are posted to
 * the activity's UI thread. For type 2 views, callbacks keep a ready flag that showInterstitalAd
 * checks, and they restart fetching after errors, completions and empty results.
 */
package com.evsalin.sdk.lib.and.unity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinUtil;
import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinOffersCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinReward;
import com.evsalin.sdk.lib.exhandler.ExceptionHandler;
import com.unity3d.player.UnityPlayer;
import com.welritro.analytics.APermissionWrapper;
import com.welritro.analytics.VAnalyser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridge between Unity scripts and Evsalin ad views. Each app ID gets one holder in the static map,
 * and all views report back here through the view and offers callbacks.
 */
public class EvsalinUnityPlugin implements EvsalinViewCallback, EvsalinOffersCallback {

    /**
     * Set by each mInit call and passed to VAnalyser when addAppIDs runs, so addAppIDs uses
     * whatever value mInit last stored.
     */
    String VESIGHT_ID = "";
    /**
     * Per app ID state: the ad view, whether an interstitial is loaded and ready to show, and the
     * banner's own layout and the root overlay that holds it.
     */
    public class EvsalinHelperHolder
    {
        /**
         * The one current view for this ID. A banner and an interstitial under the same ID share
         * this slot, so each request call replaces it and destroyBannerAd nulls it.
         */
        public EvsalinView mEvsalin = null;
        /**
         * Set to true only by onAdmAdReady for a type 2 view. It is cleared when the ad is shown,
         * when it is requested again, and on every failure, completion or no-ad callback.
         */
        public boolean bisIntReady = false;
        /**
         * Same string as the map key, and the payload that every callback sends to Unity.
         */
        public String mAppID = "";
        /**
         * Only banners get this frame. prepLayout builds it, and showBannerAd treats a null value
         * as "no banner yet".
         */
        public FrameLayout mAdLayout = null;
        /**
         * The full-screen overlay that holds mAdLayout. hideBannerAd toggles it and
         * destroyBannerAd detaches it from the activity.
         */
        public RelativeLayout mRootLayout = null;
    }
    /**
     * Created once, by mInit or instance(). mInit and addAppIDs build holders as inner instances
     * of it, whichever object receives the call.
     */
    private static EvsalinUnityPlugin mInstance;
    private static String TAG = "Evsalin";
    /**
     * Static, so every plugin object reads and writes the same ID-to-holder table, and an ID's
     * entry lasts for the life of the process.
     */
    private static HashMap<String, EvsalinHelperHolder> hmHolder = new HashMap<String, EvsalinHelperHolder>();
    /**
     * Delay handed to setAdDelay before fetching again after an error, completion or no-ad
     * callback. Fresh requests use 0 instead.
     */
    private static int RETRY_TIMEOUT=10;
    /**
     * The root most recently made by prepLayout. showBannerAd adds this field's layout to the
     * activity, so prepLayout must run first in that method.
     */
    private RelativeLayout mRootLayout;
    public Activity mActivity;

    /**
     * Instance for this class, bound to the current Unity activity
     */
    public EvsalinUnityPlugin() {
        // Takes Unity's current activity at construction time, then registers the exception
        // handler with it.
        mActivity = UnityPlayer.currentActivity;

        ExceptionHandler.register(mActivity);

    }

    /**
     * Used by mInit when an activity is passed in. This constructor does not register the handler
     * itself; mInit does that right after.
     */
    private EvsalinUnityPlugin(Activity act) {
        mActivity = act;
    }


    /**
     * If the singleton already exists, act is ignored and only the ID table and VESIGHT_ID change.
     * Any exception, for example from a null mAppID, is printed and swallowed, possibly after the
     * singleton was made and before permissions are requested.
     */
    public void mInit(Activity act,String mAppID,String vesightID) {
        try {
            VESIGHT_ID=vesightID;

            // Picks the constructor. With an activity, the private one plus an explicit handler
            // registration; with null, the public one, which uses UnityPlayer.currentActivity.
            if(mInstance==null && act!=null) {
                mInstance = new EvsalinUnityPlugin(act);
                if(act!=null) {
                    ExceptionHandler.register(act);
                }
            }
            else {
                if(mInstance==null && act==null) {
                    mInstance = new EvsalinUnityPlugin();
                }
            }


            // No trimming is done: "a,b" gives keys "a" and "b", but "a, b" gives "a" and " b". A
            // repeated ID simply overwrites the earlier holder, and so does an ID that already had
            // a live view, whose reference is then dropped from the table.
            String[] sAppIds = mAppID.split(",");
            for (int i =0;i<sAppIds.length;i++) {
                EvsalinHelperHolder temp = mInstance.new EvsalinHelperHolder();
                temp.mAppID = sAppIds[i];
                hmHolder.put(sAppIds[i], temp);
            }

            // Runs on every mInit call, not only the first.
            requestPermissions();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    public void requestPermissions() {

        // the support library is optional; skip the request when it is absent
        try {
            Class.forName("android.support.v4.app.ActivityCompat");
        } catch (ClassNotFoundException e1) {

            return;
        }
        catch(Exception e)
        {
            return;
        }

        // Six permissions are always listed, plus GET_TOP_ACTIVITY_INFO when SDK_INT is 18 or
        // higher, so API 17 gets six and API 18 gets seven.
        try {
            ArrayList<String> permissionList =new ArrayList<String>();
            permissionList.add(Manifest.permission.INTERNET);
            permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
            permissionList.add(Manifest.permission.WAKE_LOCK);
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_CALENDAR);

            if (Build.VERSION.SDK_INT >= 18) {
                permissionList.add("android.permission.GET_TOP_ACTIVITY_INFO");
            }


            // The request uses UnityPlayer.currentActivity rather than mActivity. The result
            // callback is empty, so grant or denial never reaches this plugin or Unity.
            APermissionWrapper.requestforPermissions(permissionList,
                    UnityPlayer.currentActivity, new ActivityCompat.OnRequestPermissionsResultCallback() {
                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        }
                    });

        } catch (Exception e1) {
            // A failing request is only printed; mInit carries on as if it had succeeded.
            e1.printStackTrace();
        }

    }

    /**
     * Splits the list exactly as mInit does and builds holders from mInstance, so mInit or
     * instance() must have run first; otherwise the call throws, since nothing here catches it.
     */
    public void addAppIDs(String mAppIDs) {
        String[] sAppIds = mAppIDs.split(",");
        for (int i =0;i<sAppIds.length;i++) {
            EvsalinHelperHolder temp = mInstance.new EvsalinHelperHolder();
            temp.mAppID = sAppIds[i];
            hmHolder.put(sAppIds[i], temp);
        }

        // Starts analytics with this object's activity and the VESIGHT_ID stored by mInit, so
        // recordEvent depends on this call.
        VAnalyser.getInstance().init(mActivity,VESIGHT_ID);
    }

    /**
     * Lazy creation through the public constructor, so the first caller gets an object bound to
     * Unity's current activity.
     */
    public static EvsalinUnityPlugin instance() {
        if (mInstance == null) {
            mInstance = new EvsalinUnityPlugin();
        }
        return mInstance;
    }

    /**
     * Every UI-thread post and view constructor goes through this method. When mActivity is null,
     * it falls back to Unity's current activity at call time.
     */
    private Activity getActivity() {
        if (mActivity != null) {
            return mActivity;
        }

        return UnityPlayer.currentActivity;
    }



        /**
         * Logs every message. When this object has no activity, the Unity send is skipped and only
         * an info line is written.
         */
        private void UnitySendMessage(String go, String m, String p){
            Log.println(Log.DEBUG, "EVSALIN_UNITY", "UnitySendMessage:"+go+":"+m+":"+p);
            if (mActivity == null) {
                Log.i(TAG, "Unable to send UnitySendMessage due to mActivity being null: " + go + ", " + m + ", " + p);
            } else {
                UnityPlayer.UnitySendMessage(go, m, p);
            }
        }


    /**
     * Uses the same log format as UnitySendMessage but never reaches Unity. Exceptions from
     * showBannerAd are therefore visible only in logcat.
     */
    private void LogMessage(String go, String m, String p){
        Log.println(Log.DEBUG, "EVSALIN_UNITY", "UnitySendMessage:"+go+":"+m+":"+p);
    }

    /**
     * Builds the holder as an inner instance of this object, unlike mInit and addAppIDs, which use
     * mInstance. The new holder has no view, so it starts empty.
     */
    public void createHashEntry(String mAppID) {
        EvsalinHelperHolder temp = new EvsalinHelperHolder();
        temp.mAppID = mAppID;
        hmHolder.put(mAppID, temp);
    }
        /*
        Events invoked by Unity script
         */

    public void setPartnerID(String sPartnerID)
    {
        // Only forwards to a static on EvsalinView; no holder or plugin state changes.
        EvsalinView.vSetParID(sPartnerID);
    }
    /**
     * alignment only matters when the banner is first built. Once a view and frame exist, a later
     * call just re-shows them, and a new alignment is ignored until destroyBannerAd clears the
     * holder.
     */
    public void showBannerAd(String mAppID, int alignment) {
        if (hmHolder.get(mAppID) == null) {
            createHashEntry(mAppID);
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    EvsalinHelperHolder temp = hmHolder.get(mAppID);
                    if (temp.mEvsalin == null || temp.mAdLayout == null) //no view yet
                    {
                        // Type 1 view with this object as its callback target, so view events
                        // arrive in the onAdm methods of this instance.
                        temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 1, EvsalinUnityPlugin.this);
                        temp.mEvsalin.startfetch();
                        // Must come before the next two lines: it creates temp.mAdLayout and sets
                        // the mRootLayout field to the root that is added to the activity below.
                        prepLayout(alignment, temp);
                        temp.mAdLayout.addView(temp.mEvsalin);
                        // Each first show adds a new full-screen overlay to the content view.
                        // After destroyBannerAd detaches the old root, the next show builds and
                        // adds a new one.
                        getActivity().addContentView(mRootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mRootLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Passing false re-shows the view and its layouts and turns fetching back
                        // on.
                        hideBannerAd(temp.mAppID, false);
                    }
                } catch (Exception e) {
                    // Failures are logged only; Unity gets no message for them.
                    LogMessage("AndroidManager", "showBannerAd:Exception raised :" + e, "");
                }
            }
        });
    }

    /**
     * Expects JSON such as {"event":"win","segment":{"level":"3"}}, which becomes
     * recordEvent("win", {level=3}, 1). A missing "event" or "segment" key throws, and the
     * exception is printed and swallowed, so nothing is recorded.
     */
    public void recordEvent(String eventdata)
    {
        try {
            JSONObject mmain = new JSONObject(eventdata);
            String event_name = mmain.getString("event");
            JSONObject obj = mmain.getJSONObject("segment");
            HashMap<String, String> data = new HashMap<String, String>();
            Iterator<String> it = obj.keys();
            while(it.hasNext())
            {
                String key=it.next();
                String val = obj.getString(key);
                if(val!=null) {
                    data.put(key, val);
                }
            }

            VAnalyser.getInstance().recordEvent(event_name,data,1);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Acts only when the holder already has a view; for a new or destroyed ID it just leaves an
     * empty holder. It expects the frame and root that showBannerAd builds along with the view.
     */
    public void hideBannerAd(String mAppID, final boolean shouldHide) {
        if (hmHolder.get(mAppID) == null) {
            createHashEntry(mAppID);
        }

        final EvsalinHelperHolder temp = hmHolder.get(mAppID);
        if (temp.mEvsalin != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.println(Log.DEBUG, "EVSALIN_UNITY", "hideBannerAd Called");
                    // All three views change visibility together, and fetching is tied to
                    // visibility, so a hidden banner does not keep loading ads.
                    if (shouldHide) {
                        temp.mEvsalin.setVisibility(View.GONE);
                        temp.mAdLayout.setVisibility(View.GONE);
                        temp.mRootLayout.setVisibility(View.GONE);
                        temp.mEvsalin.setFetchingAdsEnabled(false);

                    } else {
                        temp.mEvsalin.setVisibility(View.VISIBLE);
                        temp.mAdLayout.setVisibility(View.VISIBLE);
                        temp.mRootLayout.setVisibility(View.VISIBLE);
                        temp.mEvsalin.setFetchingAdsEnabled(true);
                    }


                }
            });
        }
    }

    /**
     * The holder is looked up on the calling thread, and an unknown ID is not added. The UI work
     * only runs when both a view and a banner frame exist, so an interstitial-only holder is left
     * as it is.
     */
    public void destroyBannerAd(String mAppID) {
        final EvsalinHelperHolder temp = hmHolder.get(mAppID);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.println(Log.DEBUG, "EVSALIN_UNITY", "destroyBannerAd Called");
                if (temp != null && temp.mEvsalin != null) {
                    if (temp.mAdLayout != null) {
                        temp.mAdLayout.removeAllViews();
                        temp.mAdLayout.setVisibility(View.GONE);
                        temp.mRootLayout.removeAllViews();
                        try {
                            // Detaches the overlay from whatever parent showBannerAd added it to.
                            // Any failure here is ignored, so teardown still continues.
                            if (temp.mRootLayout.getParent() != null) {
                                ((ViewGroup) temp.mRootLayout.getParent()).removeView(temp.mRootLayout);
                            }
                        } catch (Exception e) {
                        }

                        // The view is destroyed and both references are cleared, so the next
                        // showBannerAd takes its "no view yet" branch. The holder itself stays in
                        // the map.
                        temp.mEvsalin.destroy();
                        temp.mEvsalin = null;
                        temp.mAdLayout = null;
                        // This banner's root is dropped, and the next prepLayout creates a new one.
                        temp.mRootLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the UI thread. It does nothing for unknown IDs or holders
     * without a view, and it restarts fetching on whatever view is current, banner or
     * interstitial.
     */
    public void refreshBannerAd(String mAppID) {
        if(hmHolder.get(mAppID) !=null)
        {
            EvsalinHelperHolder temp = hmHolder.get(mAppID);
            Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshBannerAd Called");
            if (temp.mEvsalin != null) {

                temp.mEvsalin.startfetch();
            }
        }
    }

    /**
     * Same lookup and fetch as refreshBannerAd, but any exception is printed instead of reaching
     * the caller.
     */
    public void refreshInterstitialAd(String mAppID) {
        try {
            if (hmHolder.get(mAppID) != null) {
                EvsalinHelperHolder temp = hmHolder.get(mAppID);
                Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
                if (temp.mEvsalin != null) {

                    temp.mEvsalin.startfetch();
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call gives the ID a new type 2 view. Readiness is reported later by onAdmAdReady, not
     * by this method's return.
     */
    public void requestInterstitalAd(String mAppID)
    {
        try
        {
            if (hmHolder.get(mAppID) == null) {
                createHashEntry(mAppID);
            }
            final EvsalinHelperHolder temp = hmHolder.get(mAppID);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The holder keeps one view, so a banner's view under the same ID is destroyed
                    // here too. Its frame and root references stay in the holder.
                    if (temp.mEvsalin != null) temp.mEvsalin.destroy();
                    temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 2, EvsalinUnityPlugin.this);
                    temp.bisIntReady = false;
                    // A zero delay makes the first fetch start right away. The callbacks switch to
                    // RETRY_TIMEOUT for later fetches.
                    temp.mEvsalin.setAdDelay(0);
                    temp.mEvsalin.startfetch();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /// this is similar to requestInterstitalAd, but specifically used for Incentivised Ads
    public void requestIncentiviseAd(String mAppID)
    {
        try
        {
            if (hmHolder.get(mAppID) == null) {
                createHashEntry(mAppID);
            }
            // Identical flow to requestInterstitalAd, including destroying any current view and
            // clearing the ready flag; only the view constructor differs.
            final EvsalinHelperHolder temp = hmHolder.get(mAppID);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (temp.mEvsalin != null) temp.mEvsalin.destroy();
                    // Built with the offers callback as well, so wallet events reach this plugin.
                    temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 2, EvsalinUnityPlugin.this, EvsalinUnityPlugin.this);
                    temp.bisIntReady = false;
                    temp.mEvsalin.setAdDelay(0);
                    temp.mEvsalin.startfetch();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A call made while no ad is ready is dropped silently, and Unity gets no message.
     */
    public void showInterstitalAd(String mAppID) {
        try {
            if (hmHolder.get(mAppID) == null) {
                createHashEntry(mAppID);
            }

            final EvsalinHelperHolder temp = hmHolder.get(mAppID);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");
                    if (temp.mEvsalin != null && temp.bisIntReady) {
                        // The flag is cleared before showing, so a second call before the next
                        // onAdmAdReady does nothing.
                        temp.bisIntReady = false;
                        temp.mEvsalin.showInterstitial();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the flag on the caller's thread. An unknown ID returns false and is not added to the
     * map.
     */
    public boolean IsReadyInterstitalAd1(String mAppID) {
        EvsalinHelperHolder temp = hmHolder.get(mAppID);
        if (temp != null) {
            return temp.bisIntReady;
        }

        return false;
    }

    /**
     * Uses the wallet of whichever view is current for the ID. It does nothing when the ID is
     * unknown or the holder has no view.
     */
    public void getWalletStatus(String appID)
    {
        try {
            EvsalinUtil.logMessage(TAG, Log.DEBUG, "getwalletStatus function called ::: " + appID);
            EvsalinHelperHolder temp = hmHolder.get(appID);
            if(temp !=null && temp.mEvsalin!=null)
                temp.mEvsalin.getWalletInstance().getStatus();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes currencyName and amount through unchanged; this method does no range or sign check.
     */
    public void addToWallet(String appID, String currencyName, int amount) {
        try {
            EvsalinUtil.logMessage(TAG, Log.DEBUG, "addtoWallet function called ::: " + appID +" :: "+currencyName + " :: "+amount);

            EvsalinHelperHolder temp = hmHolder.get(appID);
            if(temp!=null && temp.mEvsalin!=null)
                temp.mEvsalin.getWalletInstance().addPoints(currencyName, amount);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as addToWallet and the same silent no-op when no view exists.
     */
    public void consumeFromWallet(String appID, String currencyName, int amount)
    {
        try {
            EvsalinUtil.logMessage(TAG, Log.DEBUG, "consumeFromWallet function called ::: " + appID +" :: "+currencyName + " :: "+amount);

            EvsalinHelperHolder temp = hmHolder.get(appID);
            if(temp!=null && temp.mEvsalin!=null)
                temp.mEvsalin.getWalletInstance().consumePoints(currencyName,amount);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     EvsalinViewCallback implementations
        */

    @Override
    public void onAdmAdLoaded(EvsalinView mAdmView, boolean succeed) {
        // The holder is found by the reporting view's app ID. For a type 2 view, the ready flag
        // stays false until onAdmAdReady.
        try {
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                    temp.bisIntReady = false;
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoaded", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmAdReady(EvsalinView mAdmView) {
        try {
            // The ready flag is only set for type 2 views. A type 1 view's ready event is still
            // forwarded to Unity.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                    // Stops the holder's current view from fetching again while the ready ad waits
                    // to be shown. Later requests, failures, completions and no-ad results start
                    // fetching again.
                    temp.mEvsalin.setFetchingAdsEnabled(false);
                    temp.bisIntReady = true;
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmAdReady", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmAdClicked(EvsalinView mAdmView) {
    }

    @Override
    public void onAdmErrorNoNetwork(EvsalinView mAdmView) {
        try {
            // For type 2 views, clears readiness and retries after RETRY_TIMEOUT. Banners are only
            // reported to Unity.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                    temp.bisIntReady = false;
                    temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
                    temp.mEvsalin.startfetch();
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetwork", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmException(EvsalinView mAdmView, Exception exception) {
        try {
            // Same retry pattern as onAdmErrorNoNetwork. The exception object itself is not
            // forwarded; Unity receives only the app ID.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                    temp.bisIntReady = false;
                    temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
                    temp.mEvsalin.startfetch();
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmException", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmIllegalHttpStatusCode(EvsalinView mAdmView, int statusCode, String message) {
        try {
            // Same retry pattern. statusCode and message are dropped, so Unity cannot tell which
            // status failed.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                    temp.bisIntReady = false;
                    temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
                    temp.mEvsalin.startfetch();
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmIllegalHttpStatusCode", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmCompleted(EvsalinView mAdmView) {
        try {
            // Unlike the error callbacks, this one applies to every ad type: it clears readiness
            // and fetches again after RETRY_TIMEOUT. Unity is told only when a holder exists for
            // the ID.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null) {
                temp.bisIntReady = false;
                temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
                temp.mEvsalin.startfetch();
                UnitySendMessage("EvsalinAndroidManager", "onAdmCompleted", temp.mAppID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmNoAd(EvsalinView mAdmView) {
        try {
            // Same handling as onAdmCompleted: the ID's current view retries after RETRY_TIMEOUT
            // whatever its type, and Unity hears about it only for known IDs.
            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null) {
                temp.bisIntReady = false;
                temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
                temp.mEvsalin.startfetch();
                UnitySendMessage("EvsalinAndroidManager", "onAdmNoAd", temp.mAppID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Forward activity pause and resume to every held ad view.
     */
    public void actPause() {
        try {
            // Walks every holder in the shared map, including IDs whose view was destroyed; those
            // are skipped by the null check.
            Iterator<Map.Entry<String, EvsalinHelperHolder>> it = hmHolder.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EvsalinHelperHolder> pairs = it.next();
                EvsalinHelperHolder temp = pairs.getValue();
                if (temp != null) {
                    if (temp.mEvsalin != null)
                        temp.mEvsalin.onAdmEventPause();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void actResume() {
        try {
            // Mirrors actPause, resuming each current view.
            Iterator<Map.Entry<String, EvsalinHelperHolder>> it = hmHolder.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EvsalinHelperHolder> pairs = it.next();
                EvsalinHelperHolder temp = pairs.getValue();
                if (temp != null) {
                    if (temp.mEvsalin != null)
                        temp.mEvsalin.onAdmEventResume();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Requires a holder whose frame may be missing. The frame's position inside the full-screen
     * root comes from the EvsalinHelper alignment constants.
     */
    private void prepLayout(int alignment, EvsalinHelperHolder temp) {
        if (temp.mAdLayout == null) {
            temp.mAdLayout = new FrameLayout(getActivity());
        }
        if (mRootLayout == null) {
            mRootLayout = new RelativeLayout(getActivity());
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An alignment matching no case adds no rules, so the frame sits at the root's top-left
        // corner by RelativeLayout's default.
        switch (alignment) {
            case EvsalinHelper.BANNER_ALIGNMENT_TOP_LEFT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case EvsalinHelper.BANNER_ALIGNMENT_TOP_CENTER:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case EvsalinHelper.BANNER_ALIGNMENT_TOP_RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case EvsalinHelper.BANNER_ALIGNMENT_CENTER_VERTICAL:
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                break;


            case EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_LEFT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_CENTER:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case EvsalinHelper.BANNER_ALIGNMENT_BOTTOM_RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;


        }
        // The same params object is passed again in addView below, so the rules chosen above are
        // the ones the root applies.
        temp.mAdLayout.setLayoutParams(lp);

        // Replaces the root built above with a fresh one, so the root only ever holds this
        // holder's layout, and the holder keeps it. showBannerAd then adds it to the activity as a
        // full-screen overlay.
        mRootLayout = new RelativeLayout(getActivity());
        // The holder keeps its own root, because the field is overwritten by the next banner's
        // prepLayout, while hide and destroy must reach this banner's root.
        temp.mRootLayout = mRootLayout;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRootLayout.setLayoutParams(rlp);
        mRootLayout.removeAllViews();
        mRootLayout.addView(temp.mAdLayout, lp);


    }

    @Override
    public void onAdmWalletException(EvsalinView mAdmView, Exception exception, String message) {
        try {
            // The exception itself is only logged by message; Unity receives just the app ID.
            EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletException invoked ::: " + message);

            EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
            if (temp != null && mAdmView != null) {
                if (mAdmView.getAdType() == 2) {
                }
            }
            UnitySendMessage("EvsalinAndroidManager", "onAdmWalletException", temp.mAppID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdmWalletFailed(EvsalinView mAdmView, String message) {
        try {
        // As in onAdmWalletException, the failure text is logged and Unity receives only the app
        // ID.
        EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletFailed invoked ::: " + message);

        EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
        if (temp != null && mAdmView != null) {
            if (mAdmView.getAdType() == 2) {

            }
        }
        UnitySendMessage("EvsalinAndroidManager", "onAdmWalletFailed", temp.mAppID);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    @Override
    public void onAdmWalletGetStatus(EvsalinView mAdmView, EvsalinReward reward, String message) {
        try {
        EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletGetStatus invoked ::: " + message);

        // The currency value is read only for type 2 views and stays 0 otherwise.
        EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
        int val = 0;
        if (temp != null && mAdmView != null) {
            if (mAdmView.getAdType() == 2) {
                val = reward.getCurrencyValue();
            }
        }
        // Payload example: app ID "abc" with value 50 gives "abc_admw_50", so Unity must split on
        // "_admw_" to recover both parts.
        UnitySendMessage("EvsalinAndroidManager", "onAdmWalletGetStatus", temp.mAppID + "_admw_" + val);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    @Override
    public void onAdmWalletTransactionSuccess(EvsalinView mAdmView, EvsalinReward reward, String message) {
        try {
        EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletTransactionSuccess invoked ::: " + message);

        // Same payload format as onAdmWalletGetStatus, carrying the reward's currency value after
        // a wallet transaction, or 0 for views that are not type 2.
        EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
        int val = 0;
        if (temp != null && mAdmView != null) {
            if (mAdmView.getAdType() == 2) {
                val = reward.getCurrencyValue();
            }
        }
        UnitySendMessage("EvsalinAndroidManager", "onAdmWalletTransactionSuccess", temp.mAppID + "_admw_" + val);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

}
