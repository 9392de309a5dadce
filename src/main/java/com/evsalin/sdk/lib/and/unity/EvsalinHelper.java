/*
 * Keeps one ad slot per app ID string in a static map of holders that every EvsalinHelper instance
 * shares, and gives callers request, show, hide, refresh and destroy calls for banner,
 * interstitial, incentivised and native ads. Each slot holds at most one EvsalinView, which is
 * made with ad type 1 for banners, 2 for interstitial and incentivised ads, and 3 for native ads.
 * The helper registers itself as the callback of every view it creates. Each callback first
 * updates the slot's ready flag and fetch state, then passes the event on to the caller's
 * listener. Anything that changes views is posted to the current Activity's UI thread, so an
 * Activity must be set before those calls.
 */
package com.evsalin.sdk.lib.and.unity;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinNativeAd;
import com.evsalin.sdk.lib.and.EvsalinUtil;
import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinOffersCallback;
import com.evsalin.sdk.lib.and.offers.EvsalinReward;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives view events as EvsalinViewCallback and wallet events as EvsalinOffersCallback, and
 * forwards both to the listeners given in the constructor.
 */
public class EvsalinHelper implements EvsalinViewCallback, EvsalinOffersCallback {

	/**
	 * Log tag for the wallet calls and wallet callbacks.
	 */
	private static String TAG = "Evsalin";

	/**
	 * Starts as a size in dp; the three- and four-argument constructors overwrite it with the
	 * rounded pixel value for the screen density.
	 */
	private int mHeightDP = 50;
	private int mWidthDP = 320;
	/**
	 * Image shown in place of a banner when an offline fallback is enabled and a banner fetch
	 * fails.
	 */
	private int DEFAULT_IMG_RES_ID = R.drawable.evsalin_offline_banner;
	/**
	 * Screen size in pixels, set by the longer constructors and read again each time an offline
	 * banner is drawn.
	 */
	private int mDevicewidth = 0;
	private int mDeviceheight = 0;
	/**
	 * Only when true does loadOfflineBanner put the default image into a failed banner; the retry
	 * timer runs either way.
	 */
	private boolean loadOfflineBanners = false;
	// Placement options
	public static final int BANNER_ALIGNMENT_TOP_LEFT = 0;
	public static final int BANNER_ALIGNMENT_TOP_CENTER = 1;
	public static final int BANNER_ALIGNMENT_TOP_RIGHT = 2;
	public static final int BANNER_ALIGNMENT_CENTER_VERTICAL = 3;
	public static final int BANNER_ALIGNMENT_BOTTOM_LEFT = 4;
	public static final int BANNER_ALIGNMENT_BOTTOM_CENTER = 5;
	public static final int BANNER_ALIGNMENT_BOTTOM_RIGHT = 6;

	/**
	 * Static, so slots are shared by all instances and outlive any one helper; a lookup by app ID
	 * can return a holder made by another instance.
	 */
	private static HashMap<String, EvsalinHelperHolder> hmHolder = new HashMap<String, EvsalinHelperHolder>();
	/**
	 * May be null, in which case view events are only logged.
	 */
	private EvsalinViewCallback forwardcallbacks;
	private EvsalinOffersCallback offersForwardcallbacks;
	/**
	 * Passed to setAdDelay before the retries after a failed or empty interstitial or native
	 * fetch.
	 */
	private static int RETRY_TIMEOUT = 10;
	/**
	 * Seconds between a failed banner fetch and its retry; turned into milliseconds for the Timer.
	 */
	private static int BANNER_RETRY_TIMEOUT = 15;
	/**
	 * Root of the banner most recently built by prepLayout; each holder keeps its own reference in
	 * mRootLayout as well.
	 */
	private RelativeLayout mRootLayout;

	public EvsalinHelper() {

	}

	/**
	 * Leaves the banner size at its dp defaults and takes no offers listener, so wallet callbacks
	 * are only logged.
	 */
	public EvsalinHelper(Activity activity, EvsalinViewCallback callbacks) {
		this.mActivity = activity;
		this.forwardcallbacks = callbacks;
	}

	/**
	 * Reads density and screen size from the Activity, so activity must not be null.
	 */
	public EvsalinHelper(Activity activity, EvsalinViewCallback callbacks, EvsalinOffersCallback offerscallbacks) {
		this.mActivity = activity;
		this.forwardcallbacks = callbacks;
		this.offersForwardcallbacks = offerscallbacks;
		float scale = activity.getResources().getDisplayMetrics().density;
		// Get the height, width and so on.
		mDevicewidth = activity.getResources().getDisplayMetrics().widthPixels;
		mDeviceheight = activity.getResources().getDisplayMetrics().heightPixels;

		// Rounds to the nearest pixel: at density 2.0, 320 * 2 + 0.5 = 640.5 truncates to 640, and
		// 50 * 2 + 0.5 gives 100; at 1.5 the results are 480 and 75.
		mWidthDP = (int) (mWidthDP * scale + 0.5f); // width pixels
		mHeightDP = (int) (mHeightDP * scale + 0.5f); // height pixels

	}

	/**
	 * Same as the three-argument constructor, and also turns on the offline banner fallback when
	 * loadOfflineBanners is true.
	 */
	public EvsalinHelper(Activity activity, EvsalinViewCallback callbacks, EvsalinOffersCallback offerscallbacks,
			boolean loadOfflineBanners) {
		this.mActivity = activity;
		this.forwardcallbacks = callbacks;
		this.offersForwardcallbacks = offerscallbacks;
		this.loadOfflineBanners = loadOfflineBanners;
		// Get the height, width and so on.
		float scale = activity.getResources().getDisplayMetrics().density;
		mDevicewidth = activity.getResources().getDisplayMetrics().widthPixels;
		mDeviceheight = activity.getResources().getDisplayMetrics().heightPixels;

		mWidthDP = (int) (mWidthDP * scale + 0.5f); // width pixels
		mHeightDP = (int) (mHeightDP * scale + 0.5f); // height pixels

	}

	/**
	 * Needed after docleanup or an Activity change, because every UI-thread post goes through this
	 * Activity.
	 */
	public void setCurrentActivity(Activity act) {
		this.mActivity = act;
	}

	// Activity objects
	public Activity mActivity;

	private Activity getActivity() {
		return mActivity;
	}

	/**
	 * Writes one debug line under the tag EVSALIN_HELPER, formatted as "SendMessage:go:m:p".
	 */
	private void LogMessage(String go, String m, String p) {
		Log.println(Log.DEBUG, "EVSALIN_HELPER", "SendMessage:" + go + ":" + m + ":" + p);
	}

	/**
	 * Per-app-ID state; as an inner class, each holder also keeps a reference to the helper that
	 * created it.
	 */
	public class EvsalinHelperHolder {
		public EvsalinView mEvsalin = null;
		/**
		 * True only between onAdmAdReady and the next load, show, failure or completion for a type
		 * 2 or 3 view; the show and get calls check it first.
		 */
		public boolean bisIntReady = false;
		public String mAppID = "";
		public FrameLayout mAdLayout = null;
		public RelativeLayout mRootLayout = null;
		public boolean stopfetching = false;
		/**
		 * Last alignment passed to showBannerAd; the layout is not rebuilt from it when a banner
		 * already exists.
		 */
		public int placement = 0;
	}

	/**
	 * HashMap.put replaces any holder already stored under appID, so callers only call this when
	 * the lookup returns null.
	 */
	public void createHashEntry(String appID) {
		EvsalinHelperHolder temp = new EvsalinHelperHolder();
		temp.mAppID = appID;
		hmHolder.put(appID, temp);
	}

	/**
	 * Passes the partner ID to a static setter on EvsalinView, so it applies to every view and not
	 * to one slot.
	 */
	public void setPartnerID(String sPartnerID) {
		EvsalinView.vSetParID(sPartnerID);
	}

	/**
	 * Builds and attaches the banner on the first call for an app ID; later calls only make the
	 * existing banner visible again and turn fetching back on.
	 */
	public void showBannerAd(final String mAppID, final int alignment) {
		if (hmHolder.get(mAppID) == null) {
			createHashEntry(mAppID);
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// The entry is made before posting, so this lookup finds it unless another
					// thread removed it.
					EvsalinHelperHolder temp = hmHolder.get(mAppID);
					temp.placement = alignment;
					// An existing banner is reused through hideBannerAd(false), which makes all
					// three views visible and turns fetching back on.
					if (temp != null && temp.mEvsalin != null && temp.mAdLayout != null) {
						hideBannerAd(temp.mAppID, false);

					} else {
						// Type 1 marks a banner, which the failure callbacks send to
						// loadOfflineBanner.
						temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 1,
								EvsalinHelper.this);

						// Must run before addView, because prepLayout is what creates mAdLayout
						// and the root that holds it.
						prepLayout(alignment, temp);
						temp.mEvsalin.startfetch();
						temp.mAdLayout.addView(temp.mEvsalin);
						// Attaches the root prepLayout just built, which is full screen so the
						// alignment rules place the banner within the whole content area.
						getActivity().addContentView(mRootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						mRootLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any failure while building is only logged, so the caller gets no error and
					// the slot may be left half set up.
					LogMessage("AndroidManager", "showBannerAd:Exception raised :" + e, "");
				}
			}

		});
	}

	/**
	 * shouldHide true hides the banner and stops fetching; false shows it and starts fetching
	 * again.
	 */
	public void hideBannerAd(final String mAppID, final boolean shouldHide) {
		if (hmHolder.get(mAppID) == null) {
			createHashEntry(mAppID);
		}
		// Taken on the caller's thread; the Runnable below uses this same holder even if the map
		// changes before it runs.
		final EvsalinHelperHolder temp = hmHolder.get(mAppID);

		// Does nothing until showBannerAd has created both the view and its root layout.
		if (temp.mEvsalin == null || temp.mRootLayout == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "hideBannerAd Called");
				// Views are kept attached, so showing again costs no new layout pass or fetch
				// setup.
				if (shouldHide) {
					// pause fetching - but here views are not removed it's just
					// that views all set to invisible
					temp.mEvsalin.setVisibility(View.GONE);
					temp.mAdLayout.setVisibility(View.GONE);
					temp.mRootLayout.setVisibility(View.GONE);
					temp.mEvsalin.setFetchingAdsEnabled(false);
				} else {
					// Here it was pause and hence resuming fetching
					temp.mEvsalin.setVisibility(View.VISIBLE);
					temp.mAdLayout.setVisibility(View.VISIBLE);
					temp.mRootLayout.setVisibility(View.VISIBLE);
					temp.mEvsalin.setFetchingAdsEnabled(true);
				}
			}
		});
	}

	/**
	 * Removes the banner from the screen and destroys its view but keeps the holder, so a later
	 * showBannerAd rebuilds it from scratch.
	 */
	public void destroyBannerAd(final String mAppID) {
		try {
			// An unknown appID gives null here, and the null check in the Runnable turns the call
			// into a no-op.
			final EvsalinHelperHolder temp = hmHolder.get(mAppID);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.println(Log.DEBUG, "EVSALIN_UNITY", "destroyBannerAd Called");
					if (temp != null && temp.mEvsalin != null && temp.mAdLayout != null) {
						temp.mAdLayout.removeAllViews();
						temp.mAdLayout.setVisibility(View.GONE);

						// Failures while detaching the root are caught here, so the view is still
						// destroyed and its fields cleared below.
						try {
							temp.mRootLayout.removeAllViews();
							if (temp.mRootLayout.getParent() != null) {
								((ViewGroup) temp.mRootLayout.getParent()).removeView(temp.mRootLayout);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// The fields are nulled after destroy, so hide and refresh calls made
						// afterwards see no banner and do nothing.
						temp.mEvsalin.destroy();
						temp.mEvsalin = null;
						temp.mAdLayout = null;
						// Only this banner's root is cleared; other banners keep their own.
						temp.mRootLayout = null;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread and never creates an entry, so an app ID with no view is
	 * ignored.
	 */
	public void refreshBannerAd(final String mAppID) {
		if (hmHolder.get(mAppID) != null) {
			final EvsalinHelperHolder temp = hmHolder.get(mAppID);
			Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshBannerAd Called");
			if (temp.mEvsalin != null) {
				temp.mEvsalin.startfetch();
			}
		}
	}

	/**
	 * Works the same as refreshBannerAd: it restarts fetching on whatever view the slot holds,
	 * whatever its ad type.
	 */
	public void refreshInterstitialAd(final String mAppID) {
		if (hmHolder.get(mAppID) != null) {
			final EvsalinHelperHolder temp = hmHolder.get(mAppID);
			Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
			if (temp.mEvsalin != null) {
				temp.mEvsalin.startfetch();
			}
		}
	}

	/**
	 * Replaces any view in the slot, including a banner, because each app ID holds only one
	 * EvsalinView.
	 */
	public void requestInterstitalAd(final String mAppID) {
		if (hmHolder.get(mAppID) == null) {
			createHashEntry(mAppID);
		}
		final EvsalinHelperHolder temp = hmHolder.get(mAppID);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (temp.mEvsalin != null) temp.mEvsalin.destroy();
				temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 2,
						EvsalinHelper.this);
				// Cleared before the fetch starts, so IsReadyInterstitalAd stays false until
				// onAdmAdReady sets it.
				temp.bisIntReady = false;
				// A delay of 0 starts the first fetch without waiting; retries after failures use
				// RETRY_TIMEOUT.
				temp.mEvsalin.setAdDelay(0);
				temp.mEvsalin.startfetch();
			}
		});
	}

	/**
	 * Sends one GET to sURL on a new thread and only logs the response code; the caller gets no
	 * result.
	 */
	public void vSendTracking(final String sURL, final String sTag) {

		try {
			// An empty URL sends nothing; a null URL throws here and is caught by the outer
			// handler.
			if (sURL.length() == 0) {
				return;
			}

			// The lock only guards the creation and start of the thread, not the request, so
			// tracking calls can run at the same time.
			synchronized (this) {

				new Thread(new Runnable() {

					public void run() {

						try {
							URL obj = new URL(sURL);
							HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
							// add request header
							conn.setRequestProperty("User-Agent", EvsalinUtil.getUA());
							// Each of connect and read waits at most 5000 ms, so a thread hangs
							// for about 10 seconds at most.
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);

							EvsalinUtil.logMessage(null, Log.DEBUG, "Sending request");
							// getResponseCode sends the request and waits for the status line; the
							// body is never read.
							int iResponseCode = conn.getResponseCode();

							// print result
							EvsalinUtil.logMessage(null, Log.DEBUG, "Response Code => " + iResponseCode);
							EvsalinUtil.logMessage("EvsalinView", Log.DEBUG,
									"Tracking:" + sTag + ":" + iResponseCode + ":" + sURL);
							conn.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}).start();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like requestInterstitalAd, but the helper is also passed as the offers callback, so wallet
	 * events from this view reach offersForwardcallbacks.
	 */
	public void requestIncentiviseAd(final String mAppID) {
		try {
			if (hmHolder.get(mAppID) == null) {
				createHashEntry(mAppID);
			}
			final EvsalinHelperHolder temp = hmHolder.get(mAppID);
			if (temp != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (temp.mEvsalin != null) temp.mEvsalin.destroy();
						temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 2,
								EvsalinHelper.this, EvsalinHelper.this);
						temp.bisIntReady = false;
						temp.mEvsalin.setAdDelay(0);
						temp.mEvsalin.startfetch();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 3 is a native ad; its readiness goes through bisIntReady as with interstitials, and
	 * getNativeAd reads it after onAdmAdReady.
	 */
	public void requestNativeAd(final String mAppID) {
		if (hmHolder.get(mAppID) == null) {
			createHashEntry(mAppID);
		}
		final EvsalinHelperHolder temp = hmHolder.get(mAppID);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (temp.mEvsalin != null) temp.mEvsalin.destroy();
				temp.mEvsalin = new EvsalinView(getActivity(), temp.mAppID, 3, EvsalinHelper.this);
				temp.bisIntReady = false;
				temp.mEvsalin.setAdDelay(0);
				temp.mEvsalin.startfetch();
			}
		});
	}

	public boolean IsReadyNativeAd(String mAppID) {
		// A null or empty app ID is rejected before the lookup, so it returns false.
		if (hmHolder != null && mAppID != null && !mAppID.equals("")) {
			EvsalinHelperHolder temp = hmHolder.get(mAppID);
			if (temp != null && temp.bisIntReady)
				return temp.bisIntReady;
		}
		return false;
	}

	public EvsalinNativeAd getNativeAd(String mAppID) {
		if (hmHolder != null) {
			EvsalinHelperHolder temp = hmHolder.get(mAppID);
			// Only returns an ad after onAdmAdReady, so callers get null while a fetch is still
			// running.
			if (temp != null && temp.bisIntReady && temp.mEvsalin != null) {
				return temp.mEvsalin.getNativeAd();
			}
		}
		return null;
	}

	/**
	 * The result comes back through onAdmWalletGetStatus, not as a return value; nothing happens
	 * when the slot has no view.
	 */
	public void getWalletStatus(String appID) {
		try {
			EvsalinUtil.logMessage(TAG, Log.DEBUG, "getwalletStatus function called ::: " +appID);
			EvsalinHelperHolder temp = hmHolder.get(appID);
			if(temp!=null && temp.mEvsalin!=null) {
				temp.mEvsalin.getWalletInstance().getStatus();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works only after a view exists for appID; the outcome comes back through the wallet
	 * callbacks.
	 */
	public void addToWallet(String appID, String currencyName, int amount) {
		try {
			EvsalinUtil.logMessage(TAG, Log.DEBUG, "addtoWallet function called ::: " +appID+" :: "+currencyName+" :: "+ amount);
			EvsalinHelperHolder temp = hmHolder.get(appID);
			if(temp!=null && temp.mEvsalin!=null) {
				temp.mEvsalin.getWalletInstance().addPoints(currencyName, amount);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same preconditions as addToWallet; success or failure arrives through
	 * onAdmWalletTransactionSuccess or onAdmWalletFailed.
	 */
	public void consumeFromWallet(String appID, String currencyName, int amount) {
		try {
			EvsalinUtil.logMessage(TAG, Log.DEBUG, "consumeFromWallet function called ::: " +appID+" :: "+currencyName+" :: "+ amount);
			EvsalinHelperHolder temp = hmHolder.get(appID);
			if(temp!=null && temp.mEvsalin!=null) {
				temp.mEvsalin.getWalletInstance().consumePoints(currencyName, amount);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and destroys the slot's view and drops the Activity, so UI calls need
	 * setCurrentActivity first afterwards.
	 */
	public void docleanup(String mAppID) {
		try {
		EvsalinHelperHolder temp = hmHolder.get(mAppID);
		// An unknown appID or empty slot throws here, which the catch prints, and mActivity then
		// stays set.
		temp.mEvsalin.setFetchingAdsEnabled(false);
		temp.mEvsalin.destroy();
		mActivity = null;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the ad only when one is ready; otherwise the call does nothing and gives no signal.
	 */
	public void showInterstitalAd(final String mAppID) {
		try {
			if (hmHolder.get(mAppID) == null) {
				createHashEntry(mAppID);
			}

			final EvsalinHelperHolder temp = hmHolder.get(mAppID);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (temp.mEvsalin != null) {
						if (temp.bisIntReady) {
							Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");
							// The flag is cleared before showing, so a second call cannot show the
							// same ad twice.
							temp.bisIntReady = false;
							temp.mEvsalin.showInterstitial();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a failed banner fetch: it may show the default image, then schedules one new fetch
	 * after BANNER_RETRY_TIMEOUT seconds.
	 */
	private void loadOfflineBanner(final EvsalinHelperHolder holder) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (holder != null && holder.mEvsalin != null) {

							if (loadOfflineBanners) {
								ImageView v = new ImageView(getActivity());
								v.setImageResource(DEFAULT_IMG_RES_ID);

								try {
									// The screen size is read again because it can change after
									// construction, for example on rotation.
									mDevicewidth = getActivity().getResources().getDisplayMetrics().widthPixels;
									mDeviceheight = getActivity().getResources().getDisplayMetrics().heightPixels;

									// Keeps a 468 by 60 ratio at full width: for a width of 1080,
									// 1080 * 60 / 468 = 138 after integer division.
									int expectedHt = (mDevicewidth * 60) / 468;
									v.setLayoutParams(new FrameLayout.LayoutParams(mDevicewidth, expectedHt));

								} catch (Exception e) {

								}
								v.setScaleType(ImageView.ScaleType.FIT_XY);
								// Clears anything the view was showing before adding the image, so
								// the banner area shows only the default image.
								holder.mEvsalin.removeAllViews();
								holder.mEvsalin.addView(v);
								holder.mEvsalin.setVisibility(View.VISIBLE);
							}
							// Retry fetching once after the banner retry timeout
							Timer timer = new Timer();
							// Scheduled with the same delay and period, 15000 ms, but the first
							// run cancels the timer, so only one retry happens.
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// The banner may have been destroyed while the timer
												// waited, so the view is checked again before
												// fetching.
												if (holder != null && holder.mEvsalin != null) {
													holder.mEvsalin.removeAllViews();
													holder.mEvsalin.startfetch();
												}
												// Runs whether or not the banner still exists, so
												// the timer never fires a second time.
												timer.cancel();
												timer.purge();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							}, BANNER_RETRY_TIMEOUT * 1000, BANNER_RETRY_TIMEOUT * 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * HashMap accepts a null key, so a null app ID finds no holder and gives false.
	 */
	public boolean IsReadyInterstitalAd(String mAppID) {
		if (hmHolder != null) {
			EvsalinHelperHolder temp = hmHolder.get(mAppID);
			if (temp != null && temp.bisIntReady)
				return temp.bisIntReady;
		}
		return false;
	}

	/**
	 * Entry point for load events from every view this helper creates; the slot is found by the
	 * view's app ID.
	 */
	@Override
	public void onAdmAdLoaded(EvsalinView evsalinView, boolean succeed) {
		final EvsalinHelperHolder temp = hmHolder.get(evsalinView.getAppID());
		// A load event for an interstitial or native ad clears the ready flag; only onAdmAdReady
		// sets it.
		if (temp != null && temp.mEvsalin != null && (evsalinView.getAdType() == 2 || evsalinView.getAdType() == 3)) {
			temp.bisIntReady = false;
			LogMessage("EvsalinAndroidHelper", "onAdmAdLoaded for ID:" + temp.mAppID, "");
		}
		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmAdLoaded(evsalinView, succeed);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}
	}

	// EVSALIN LISTENER
	@Override
	public void onAdmAdReady(EvsalinView evsalinView) {

		final EvsalinHelperHolder temp = hmHolder.get(evsalinView.getAppID());
		
		if (temp != null && temp.mEvsalin != null && (evsalinView.getAdType() == 2 || evsalinView.getAdType() == 3)) {
			LogMessage("EvsalinAndroidHelper", "onAdmAdReady for ID:" + temp.mAppID, "");
			// Fetching is stopped once an ad is ready, so the view does not replace the ad before
			// it is shown.
			temp.mEvsalin.setFetchingAdsEnabled(false);
			temp.bisIntReady = true;
		}
		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmAdReady(evsalinView);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}

	}

	/**
	 * Banners get the offline fallback and a timed retry; interstitial and native views retry
	 * fetching after RETRY_TIMEOUT.
	 */
	@Override
	public void onAdmErrorNoNetwork(final EvsalinView mAdmView) {

		 final EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
		if (temp != null && temp.mEvsalin != null && mAdmView.getAdType() == 1) {
			loadOfflineBanner(temp);
		} else if (temp != null && temp.mEvsalin != null && (mAdmView.getAdType() == 2 || mAdmView.getAdType() == 3)) {
			temp.bisIntReady = false;
			// Fetching is turned off before setAdDelay and startfetch, so the retry runs with the
			// new delay.
			temp.mEvsalin.setFetchingAdsEnabled(false);
			temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
			temp.mEvsalin.startfetch();
		}
		// Falls back to the view's own app ID for the log when no holder exists for it.
		LogMessage("EvsalinAndroidHelper", "onAdmErrorNoNetworkInterstitial for ID:" + (temp != null ? temp.mAppID : mAdmView.getAppID()), "");

		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmErrorNoNetwork(mAdmView);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}
	}

	/**
	 * Handles exceptions the same way as a lost network, and passes the exception on unchanged.
	 */
	@Override
	public void onAdmException(EvsalinView mAdmView, final Exception exception) {
		
		final EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
		if (temp != null && temp.mEvsalin != null && mAdmView.getAdType() == 1) {
			loadOfflineBanner(temp);
		} else if (temp != null && temp.mEvsalin != null && (mAdmView.getAdType() == 2 || mAdmView.getAdType() == 3)) {
			temp.bisIntReady = false;
			temp.mEvsalin.setFetchingAdsEnabled(false);
			temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
			temp.mEvsalin.startfetch();
			LogMessage("EvsalinAndroidHelper", "onAdmException for ID:" + temp.mAppID, "");
		}

		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmException(mAdmView, exception);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}
	}

	/**
	 * Same handling as a lost network, but fetching is not turned off before the retry.
	 */
	@Override
	public void onAdmIllegalHttpStatusCode(EvsalinView mAdmView, int statusCode, String message) {
		final EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
		if (temp != null && temp.mEvsalin != null && mAdmView.getAdType() == 1) {
			loadOfflineBanner(temp);
		} else if (temp != null && temp.mEvsalin != null && (mAdmView.getAdType() == 2 || mAdmView.getAdType() == 3)) {
			temp.bisIntReady = false;
			temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
			temp.mEvsalin.startfetch();
		}
		LogMessage("EvsalinAndroidHelper", "onAdmIllegalhttpstatusInterstitial for ID:" + (temp != null ? temp.mAppID : mAdmView.getAppID()), "");

		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmIllegalHttpStatusCode(mAdmView, statusCode, message);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}
	}

	/**
	 * Clicks only pass through to the listener; no slot state changes.
	 */
	@Override
	public void onAdmAdClicked(EvsalinView evsalinView) {
		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmAdClicked(evsalinView);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}
	}
	
	/**
	 * Only type 2 views start fetching the next ad at once when an ad completes; native and banner
	 * views do not.
	 */
	@Override
	public void onAdmCompleted(EvsalinView mAdmView) {
		
		 EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
		if (temp != null && temp.mEvsalin != null && mAdmView.getAdType() == 2) {
			temp.bisIntReady = false;
			temp.mEvsalin.setAdDelay(0);
			temp.mEvsalin.startfetch();
			LogMessage("EvsalinAndroidHelper", "onAdmCompleted for ID:" + temp.mAppID, "");
		}
		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmCompleted(mAdmView);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}

	}

	/**
	 * Applies to views of every type, including banners, which wait RETRY_TIMEOUT before fetching
	 * again.
	 */
	@Override
	public void onAdmNoAd(final EvsalinView mAdmView) {

		final EvsalinHelperHolder temp = hmHolder.get(mAdmView.getAppID());
		if (temp != null && temp.mEvsalin != null) {
			temp.bisIntReady = false;
			temp.mEvsalin.setAdDelay(RETRY_TIMEOUT);
			temp.mEvsalin.startfetch();
			LogMessage("EvsalinAndroidHelper", "onAdmNoAdInterstitial for ID:" + temp.mAppID, "");
		}
		if (forwardcallbacks != null) {
			forwardcallbacks.onAdmNoAd(mAdmView);
		} else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinViewCallback is not set:", "");
		}

	}

	/**
	 * Pauses every slot in the shared map, including those made by other helper instances.
	 */
	public void actPause() {
		try {
			Iterator<Map.Entry<String, EvsalinHelperHolder>> it = hmHolder.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, EvsalinHelperHolder> pairs = it.next();
				EvsalinHelperHolder temp = pairs.getValue();
				if (temp != null && temp.mEvsalin != null)
					temp.mEvsalin.onAdmEventPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resumes each slot with a view; exceptions while walking the map are caught, so the slots
	 * after one that fails are not resumed.
	 */
	public void actResume() {
		try {
			Iterator<Map.Entry<String, EvsalinHelperHolder>> it = hmHolder.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, EvsalinHelperHolder> pairs = it.next();
				EvsalinHelperHolder temp = pairs.getValue();
				if (temp.mEvsalin != null)
					temp.mEvsalin.onAdmEventResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the centering row from the most recent prepLayout call; each call replaces it.
	 */
	LinearLayout centeringLayout;

	// Builds a full-screen root layout holding the banner container, positioned by alignment
	private void prepLayout(int alignment, EvsalinHelperHolder temp) {

		// Kept if it already exists, so a holder rebuilt after destroy still reuses the same
		// container object it points to.
		if (temp.mAdLayout == null) {
			temp.mAdLayout = new FrameLayout(getActivity());
		}
		if (mRootLayout == null) {
			mRootLayout = new RelativeLayout(getActivity());
		}

		// Full width and content height; the rules added below set where this row sits inside the
		// root.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// An alignment outside 0 to 6 adds no rule, and RelativeLayout then puts the row at the
		// top.
		switch (alignment) {
		case BANNER_ALIGNMENT_TOP_LEFT:
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;

		case BANNER_ALIGNMENT_TOP_CENTER:
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;

		case BANNER_ALIGNMENT_TOP_RIGHT:
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;

		case BANNER_ALIGNMENT_CENTER_VERTICAL:
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			break;

		case BANNER_ALIGNMENT_BOTTOM_LEFT:
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;

		case BANNER_ALIGNMENT_BOTTOM_CENTER:
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;

		case BANNER_ALIGNMENT_BOTTOM_RIGHT:
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}

		// A new root layout is always made here, so the root made above never has a parent.
		// The holder keeps it, so hide and destroy act on this banner's root.
		mRootLayout = new RelativeLayout(getActivity());
		temp.mRootLayout = mRootLayout;
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		mRootLayout.setLayoutParams(rootParams);
		mRootLayout.removeAllViews();

		// Full-width layer that holds the centering row; lp, not backParams, decides where it sits
		// inside the root.
		FrameLayout backlayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		backParams.gravity = Gravity.CENTER;
		backlayout.setLayoutParams(backParams);
		backlayout.removeAllViews();
		centeringLayout = new LinearLayout(getActivity());
		// Centers mAdLayout inside the full-width row, so the banner is centered left to right
		// within the row.
		centeringLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		centeringLayout.setLayoutParams(linearParams);

		centeringLayout.removeAllViews();
		// addView needs mAdLayout to have no parent, so a container left attached to an old layout
		// would make this step throw.
		centeringLayout.addView(temp.mAdLayout);

		backlayout.addView(centeringLayout);

		mRootLayout.addView(backlayout, lp);
	}

	/**
	 * Wallet status from an incentivised view is passed on to the offers listener, or only logged
	 * when none is set.
	 */
	@Override
	public void onAdmWalletGetStatus(EvsalinView mAdmView, EvsalinReward evsalinReward, String message) {
		EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletGetStatus invoked ::: " + message);
		if(offersForwardcallbacks!=null) {
			offersForwardcallbacks.onAdmWalletGetStatus(mAdmView, evsalinReward, message);
		}else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinOffersCallback is not set:", "");
		}
	}
	/**
	 * Forwards a wallet add or consume that succeeded; the helper keeps no wallet state of its
	 * own.
	 */
	@Override
	public void onAdmWalletTransactionSuccess(EvsalinView mAdmView, EvsalinReward evsalinReward, String message) {
		EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletTransactionSuccess invoked ::: " + message);
		if(offersForwardcallbacks!=null) {
			offersForwardcallbacks.onAdmWalletTransactionSuccess(mAdmView, evsalinReward, message);
		}else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinOffersCallback is not set:", "");
		}
	}
	/**
	 * Forwards a failed wallet call with the view's message unchanged.
	 */
	@Override
	public void onAdmWalletFailed(EvsalinView mAdmView, String message) {
		EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletFailed invoked ::: " + message);
		if(offersForwardcallbacks!=null) {
			offersForwardcallbacks.onAdmWalletFailed(mAdmView, message);
		}else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinOffersCallback is not set:", "");
		}
	}
	/**
	 * Forwards a wallet exception unchanged; the slot and its fetch state are left as they are.
	 */
	@Override
	public void onAdmWalletException(EvsalinView mAdmView, Exception e, String message) {
		EvsalinUtil.logMessage(TAG, Log.DEBUG, "Callback onAdmWalletException invoked ::: " + message);
		if(offersForwardcallbacks!=null) {
			offersForwardcallbacks.onAdmWalletException(mAdmView, e, message);
		}else {
			LogMessage("EvsalinAndroidHelper", "The listener for EvsalinOffersCallback is not set:", "");
		}
	}
}
