package com.app.tk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the ad toolkit's background service: it starts and does nothing more.
 */
public class DService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, DService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
