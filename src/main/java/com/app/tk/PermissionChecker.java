/*
 * Asks for READ_PHONE_STATE only on API 23 and later, and only while it is not granted. Earlier
 * versions grant permissions at install, so checkPermissions returns false there and the caller
 * goes on at once.
 */
package com.app.tk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the runtime permission that the splash ad needs. When a request is made, the caller
 * loads the ad from onRequestPermissionsResult.
 */
public class PermissionChecker {

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when a permission request was sent, false when nothing is left to ask for.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the code that comes back in onRequestPermissionsResult.
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return true;
        }
        return false;
    }
}
