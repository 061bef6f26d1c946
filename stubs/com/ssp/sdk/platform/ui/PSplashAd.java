package com.ssp.sdk.platform.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ssp.sdk.adInterface.SplashAdListener;

/**
 * Stand-in for the ad network's splash ad. No ad can be had here: it requests none and reports a
 * load failure to its listener, posted on the main thread.
 */
public class PSplashAd {

    public PSplashAd(Activity activity, ViewGroup container, String appId, String posId,
                     TextView countdownView, final SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadFail(-1, "no ad network");
            }
        });
    }
}
