package com.ssp.sdk.adInterface;

/**
 * Stand-in for the ad network's splash listener: only the callbacks SplashActivity implements.
 */
public interface SplashAdListener {
    void onAdClick();

    void onAdClose();

    void onAdCountdown(int seconds);

    void onAdOpen();

    void onLoadFail(int code, String message);

    void onLoadSuccess();
}
