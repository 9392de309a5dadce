/*
 * On a package-added broadcast, looks up the tracking JSON stored under the new package's name and
 * passes its URL-decoded "tacq" URL to HttpConn.campaignTracking as an "acquire" call.
 */
package com.welritro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;

import org.json.JSONObject;

public class VAInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		SharedPreferences settings = context.getSharedPreferences(PooshService.TRACKING, 0);	
		
		if (intent != null) {
			try {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					// Strip the "package:" scheme prefix from the data string
					String currpackage = intent.getDataString().substring(8);
					// With nothing stored for the package, the empty string fails JSON parsing,
					// and the catch ends handling without any tracking call.
					String response = settings.getString(currpackage, "");
					String trackAcq = URLDecoder.decode(new JSONObject(response).optString("tacq",""), "UTF-8");
					HttpConn.campaignTracking(context, trackAcq, "acquire", currpackage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
