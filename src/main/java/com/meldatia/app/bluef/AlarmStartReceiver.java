/*
 * When the start alarm fires, holds a wake lock and checks the stored TIMER. If the timer is
 * empty, it is cancelled. If its start time is within three minutes of now, the filter is switched
 * on and the main activity is opened in ALARM mode; otherwise the activity is opened in AUTO mode.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WakeLockManager.acquireWakeLock(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String timer = prefs.getString("TIMER", "");
        if (timer.equals("")) {
            AppUtils.cancelTimer(context);
        } else {                                                    // a timer is set
            long currentTime = System.currentTimeMillis();
            // TIMER holds two times joined by "-". This receiver uses the first one, converted by
            // TimeOfDay into milliseconds for comparison with the current clock.
            String[] parts = timer.split("-");
            long timerMillis = new TimeOfDay(parts[0]).toMillis();
            // The window of 180000 ms is plus or minus 3 minutes, so an alarm delivered, for
            // example, 2 minutes late (120000 ms) still counts as the scheduled start.
            if (Math.abs(timerMillis - currentTime) <= 180000) {       // (within 3 minutes)
                // commit writes synchronously, so the activity started next already sees FILTER_ON
                // set to true.
                prefs.edit().putBoolean("FILTER_ON", true).commit();      // enable filter
                AppUtils.startMainActivity(context, "ALARM");
            } else {
                AppUtils.startMainActivity(context, "AUTO");
            }
        }
        WakeLockManager.releaseWakeLock();
    }
}
