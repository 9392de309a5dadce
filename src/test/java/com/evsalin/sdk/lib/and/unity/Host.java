/*
 * Helpers that let the ad tests run queued main-thread work, switch the shadow network between a
 * connected Wi-Fi network and none, and read back the messages logged under the Unity tag.
 */
package com.evsalin.sdk.lib.and.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the Android host does for the ad tests: runs the main thread and switches the network. */
final class Host {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the looper clock, so work posted with a delay of up to that many seconds also
        // runs; idle runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network of null reads as offline to anything that checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The messages Unity received, as "method(payload)". */
    static List<String> unity() {
        // Drops the prefix, so a logged EvsalinAndroidManager.onX(p) becomes onX(p).
        return ShadowLog.getLogsForTag("Unity").stream()
                .map(item -> item.msg.replace("EvsalinAndroidManager.", "")).collect(Collectors.toList());
    }
}
