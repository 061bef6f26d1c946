/*
 * Holds a wake lock while it handles a broadcast. The app's SETTINGS action closes system dialogs
 * and opens MainActivity in INTERNAL mode. Any other action, when AUTO_START is set (default
 * true), reschedules the timer and opens MainActivity in AUTO mode.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		WakeLockManager.acquireWakeLock(context);
        if (intent.getAction().equals("com.meldatia.app.bluef.SETTINGS")) {
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			AppUtils.startMainActivity(context, "INTERNAL");
        } else if (pref.getBoolean("AUTO_START", true)) {
        	AppUtils.scheduleTimer(pref,context);
        	AppUtils.startMainActivity(context, "AUTO"); 
        }
        WakeLockManager.releaseWakeLock();
	}
}
