package com.welritro.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service that PooshPullReceiver starts. TRACKING names the SharedPreferences file that
 * holds one campaign tracking entry per package name, read by VAInstallReceiver and HttpConn.
 */
public class PooshService extends Service {

	public static final String TRACKING = "tracking";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
