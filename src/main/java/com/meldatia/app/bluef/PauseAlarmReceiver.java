/*
 * Handles the one-shot alarm armed by AppUtils.enterPauseMode: if PAUSE_MODE is still set, it
 * turns the screen on and starts MainActivity in "AUTO" mode.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class PauseAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // start filtering only if pause mode is on
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PAUSE_MODE", false)) {
            // Held only around the start request; the lock's flags turn the screen on and keep it
            // on briefly after release.
            WakeLockManager.acquireWakeLock(context);
            AppUtils.startMainActivity(context, "AUTO");
            WakeLockManager.releaseWakeLock();
        }
    }
}
