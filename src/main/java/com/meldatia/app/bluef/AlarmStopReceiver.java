/*
 * The stop-time counterpart of the start receiver. Under a wake lock, it cancels an empty timer.
 * When the end time is within three minutes of now, it switches the filter off and opens the main
 * activity in ALARM mode; otherwise it opens the activity in AUTO mode.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WakeLockManager.acquireWakeLock(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String timer = prefs.getString("TIMER", "");
        if (timer.equals("")) {
            AppUtils.cancelTimer(context);
        } else {                                                           // a timer is set
            long currentTime = System.currentTimeMillis();
            String[] parts = timer.split("-");
            // Takes the part after the "-", which is the end time of the schedule.
            long timerMillis = new TimeOfDay(parts[1]).toMillis();
            if (Math.abs(timerMillis - currentTime) <= 180000) {            // (within 3 minutes)
                // Written synchronously before the activity starts, so the activity reads
                // FILTER_ON as false.
                prefs.edit().putBoolean("FILTER_ON", false).commit();      // disable filter
                AppUtils.startMainActivity(context, "ALARM");
            } else {
                AppUtils.startMainActivity(context, "AUTO");
            }
        }
        WakeLockManager.releaseWakeLock();
    }
}
