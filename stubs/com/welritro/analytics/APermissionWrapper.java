/*
 * Stand-in for the welritro analytics permission helper: it asks the activity, through the
 * support library, for the permissions of the list that are not granted yet, and reports to the
 * callback at once when all of them are.
 */
package com.welritro.analytics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class APermissionWrapper {

    private static final int REQUEST_CODE = 7001;

    public static void requestforPermissions(ArrayList<String> permissions, Activity activity,
            ActivityCompat.OnRequestPermissionsResultCallback callback) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        } else if (callback != null) {
            int[] granted = new int[permissions.size()];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            callback.onRequestPermissionsResult(REQUEST_CODE, permissions.toArray(new String[0]), granted);
        }
    }
}
