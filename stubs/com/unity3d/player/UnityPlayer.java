/*
 * Stand-in for Unity's UnityPlayer, the host that loads the plug-in; Unity is not rebuilt here.
 * It holds the activity that Unity would make current and logs every message sent to a game
 * object, so that a reader sees what a Unity script would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
