/*
 * Builds a splash screen entirely in code and shows a third-party splash ad before opening the
 * app's main activity. onCreate lays out a white screen with the app icon at the bottom, an ad
 * container, a countdown label and a cover image, then loads the ad either at once or after the
 * permission result arrives. The ad SDK calls back into this activity through SplashAdListener,
 * and close or failure callbacks route to goToMain. Leaving uses a two-step handshake on
 * readyToLeave: onResume sets it, onPause clears it, and goToMain navigates only when it is
 * already set.
 */
package com.app.tk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ssp.sdk.adInterface.SplashAdListener;
import com.ssp.sdk.platform.ui.PSplashAd;

public class SplashActivity extends Activity implements SplashAdListener {

    /**
     * The app id and the splash position id are used only when both are exactly 10 characters
     * long; otherwise loadSplashAd skips the ad and goes straight to the main activity.
     */
    public static String adAppId = "YOUR_APPID";
    public static String adSplashPosId = "YOUR_POSID";
    public static String adPosIdAlt = "YOUR_POS_2";
    /**
     * Resolved inside this app's own package by launchMain, so it must name an activity class
     * packaged in this app.
     */
    public static String mainActivityName = "com.meldatia.app.bluef.MainActivity";
    private PermissionChecker permissionChecker = null;
    private FrameLayout adContainer;
    private TextView adCountdownView;
    private ImageView adImageView;
    /**
     * goToMain leaves only when this is already true. An ad close that arrives while the activity
     * is paused therefore just sets the flag, and the move to the main activity happens in
     * onResume.
     */
    private boolean readyToLeave = false;

    /**
     * Adds 0.5 before truncating to round to the nearest pixel. For example, 70 dp at density 2.75
     * gives 192.5 + 0.5 = 193 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Any lookup failure, or a null package name, falls back to the platform's default activity
     * icon, so the icon view always gets a drawable.
     */
    private Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageName != null) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                return applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packageManager.getDefaultActivityIcon();
    }

    private PSplashAd loadSplashAd() {
        // Looks up the views that onCreate gave ids 3 and 2, so it must run after setContentView.
        adCountdownView = findViewById(3);
        adContainer = findViewById(2);
        String adId, adPosId;
        if (adAppId.length() == 10 && adSplashPosId.length() == 10) {
            adId = adAppId;
            adPosId = adSplashPosId;
        } else {
            // Setting the flag first makes the following goToMain navigate at once instead of only
            // arming it.
            readyToLeave = true;
            goToMain();
            return null;
        }
        // Passing this activity as the listener is what makes onLoadSuccess, onLoadFail,
        // onAdCountdown and onAdClose fire here. Neither caller keeps the returned object.
        return new PSplashAd(this, adContainer, adId, adPosId, adCountdownView, this);
    }

    /**
     * Called with the flag clear, it only arms the flag, so a second call or the next onResume
     * does the actual navigation.
     */
    private void goToMain() {
        if (readyToLeave) {
            launchMain();
            finish();
        } else {
            readyToLeave = true;
        }
    }

    private void launchMain() {
        Intent mainIntent = new Intent();
        mainIntent.setClassName(getPackageName(), SplashActivity.mainActivityName);
        // SINGLE_TOP reuses an instance of the main activity that is already on top instead of
        // stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
    }

    /**
     * A half-transparent black, rounded background that keeps the white countdown text readable
     * over any ad.
     */
    private GradientDrawable createSkipBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#80000000"));
        background.setCornerRadius(45.0f);
        return background;
    }

    @Override
    public void onAdClick() {
    }

    @Override
    public void onAdClose() {
        goToMain();
    }

    @Override
    public void onAdCountdown(int seconds) {
        // The label starts INVISIBLE and is revealed on the first tick. Each tick appends the
        // remaining seconds to the fixed caption, so 5 shows the caption followed by 5.
        adCountdownView.setVisibility(View.VISIBLE);
        adCountdownView.setText(String.format("点击跳过%s", String.valueOf(seconds)));
    }

    @Override
    public void onAdOpen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views use fixed ids 0 to 4. Id 1 (the icon) anchors the ABOVE rules, and ids 2 and 3
        // are the ones loadSplashAd looks up again.
        RelativeLayout layout = new RelativeLayout(this);
        layout.setId(0);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.parseColor("#ffffffff"));
        ImageView appIconView = new ImageView(this);
        appIconView.setId(1);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(dpToPx(70.0f), dpToPx(70.0f));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconLayoutParams.setMargins(0, dpToPx(15.0f), 0, dpToPx(15.0f));
        appIconView.setLayoutParams(iconLayoutParams);
        appIconView.setImageDrawable(getAppIcon(this, getPackageName()));
        adContainer = new FrameLayout(this);
        adContainer.setId(2);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The ad area sits above the app icon (id 1).
        containerLayoutParams.addRule(RelativeLayout.ABOVE, 1);
        adContainer.setLayoutParams(containerLayoutParams);
        adCountdownView = new TextView(this);
        adCountdownView.setId(3);
        RelativeLayout.LayoutParams countdownLayoutParams = new RelativeLayout.LayoutParams(dpToPx(96.0f), RelativeLayout.LayoutParams.WRAP_CONTENT);
        countdownLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countdownLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownLayoutParams.setMargins(dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f));
        adCountdownView.setLayoutParams(countdownLayoutParams);
        adCountdownView.setBackgroundDrawable(createSkipBackground());
        adCountdownView.setGravity(Gravity.CENTER);
        adCountdownView.setTextColor(Color.parseColor("#ffffffff"));
        adCountdownView.setTextSize(14.0f);
        adCountdownView.setVisibility(View.INVISIBLE);
        // This image covers the same area as the ad container and is added last, so it sits on top
        // until onLoadSuccess sets it to GONE.
        adImageView = new ImageView(this);
        adImageView.setId(4);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(RelativeLayout.ABOVE, 1);
        adImageView.setLayoutParams(imageLayoutParams);
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(appIconView);
        layout.addView(adContainer);
        layout.addView(adCountdownView);
        layout.addView(adImageView);
        setContentView(layout);
        permissionChecker = new PermissionChecker(this);
        // When checkPermissions returns true, the ad is not loaded here;
        // onRequestPermissionsResult loads it instead.
        if (!permissionChecker.checkPermissions()) {
            loadSplashAd();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so the splash cannot be backed out of while the ad
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadFail(int code, String message) {
        // The error code and message are ignored; any failure simply moves on.
        goToMain();
    }

    @Override
    public void onLoadSuccess() {
        adImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that an ad close that arrives while the activity is in the background is
        // deferred until the activity returns.
        readyToLeave = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loads the ad whatever the grant results are.
        loadSplashAd();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If goToMain armed the flag while the activity was paused, navigation happens now. After
        // this, the flag stays true so a later close navigates immediately.
        if (readyToLeave) {
            goToMain();
        }
        readyToLeave = true;
    }
}
