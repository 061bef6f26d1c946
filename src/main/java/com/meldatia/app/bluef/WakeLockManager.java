/*
 * Keeps at most one wake lock in a static field. Acquiring first releases any earlier lock, and a
 * lock whose acquire throws is released and cleared. Its flags turn the screen fully on and keep
 * it lit briefly after release.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockManager {
	private static PowerManager.WakeLock wakeLock;

	public static void acquireWakeLock(Context context) {
		releaseWakeLock();
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		
		try {
			wakeLock.acquire();
		} catch(Exception e) {
			releaseWakeLock();
		}
	}

	public static void releaseWakeLock() {
		if(wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
