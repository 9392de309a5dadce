/*
 * Decides on each broadcast whether to start PooshService. A partial wake lock is held while
 * onReceive runs and is released in finally, even on error. The WAKE.SERVICE action clears the
 * persisted "sleep" flag in the "pushService" preferences, and any other action reads that flag.
 * The service starts only when a network is connected and the flag is not set.
 */
package com.welritro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class PooshPullReceiver extends BroadcastReceiver {
	private static boolean hasWifi = false;
	private static boolean hasMobile = false;
	private ConnectivityManager mConnMan;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			wl.acquire();
			boolean sleep = false;
			// A null action throws a NullPointerException, which the catch below absorbs, so the
			// service is not started.
			if (intent !=null && intent.getAction().equals("com.welritro.mqtt.WAKE.SERVICE")) {
				SharedPreferences settings = context.getSharedPreferences("pushService", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("sleep", false);
				editor.commit();
			} else {
				sleep = context.getSharedPreferences("pushService", 0).getBoolean("sleep", false);
			}
			if (isOnline(context) && !sleep) {
				Intent svc = new Intent(context, PooshService.class);
				context.startService(svc);
			}
		} catch (Exception e) { e.printStackTrace(); }
		finally { if (wl != null) wl.release(); }

	}
	private boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means there is an active network that is both available and connected. No active
		// network counts as offline.
		if ( cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected() ) {
			return false;
		}
		return true;
	}
}
