/*
 * Stand-in for the ad SDK's utilities: the user agent of its requests and its logging.
 */
package com.evsalin.sdk.lib.and;

import android.os.Build;
import android.util.Log;

public class EvsalinUtil {

    public static String getUA() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static void logMessage(String tag, int level, String message) {
        Log.println(level, tag == null ? "EvsalinSDK" : tag, message);
    }
}
