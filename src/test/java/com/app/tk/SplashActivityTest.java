/*
 * Checks the app's launcher entry. The manifest's launch intent must resolve to SplashActivity,
 * which ends by opening MainActivity with only FLAG_ACTIVITY_SINGLE_TOP and then finishes. One
 * test grants READ_PHONE_STATE up front, so the main screen opens as soon as the looper runs. The
 * other leaves it ungranted and checks that the request comes first and that the main screen opens
 * only after the result is delivered.
 */
package com.app.tk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry points elsewhere; setup() takes the
        // activity to a resumed, visible state.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private void assertMainOpened(SplashActivity splash) {
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meldatia.app.bluef.MainActivity", main.getComponent().getClassName());
        // Comparing the whole flag set means no other flag may be added.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWithPermissionOpensMainScreenWhenNoAdLoads() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertMainOpened(splash);
    }

    @Test
    public void launchAsksForPhoneStateFirstThenOpensMainScreen() {
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // The queued start is the permission request, which has no component, so the main screen
        // has not opened yet.
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());
        // Request code 1 matches the code PermissionChecker sends.
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertMainOpened(splash);
    }
}
