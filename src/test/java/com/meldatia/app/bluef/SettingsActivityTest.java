/*
 * Builds a fully set up SettingsActivity for each test and works its preference rows by calling
 * their click listeners directly, then checks the pages, services, alarms, dialogs and preferences
 * that result. The first test also starts FilterService, so that a widget size chosen here reaches
 * the overlay view held by the shadow window manager. It then walks a pause and resume cycle to
 * show that leaving the screen returns to MainActivity in INTERNAL mode. Paths that end the
 * process run inside TestSupport.assertExits, which traps the exit.
 */
package com.meldatia.app.bluef;

import static com.meldatia.app.bluef.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already
     * driven through Robolectric's setup to the resumed and visible state.
     */
    private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    private final SettingsActivity settings = controller.get();

    private void tap(String key) {
        tap(settings, key);
    }

    private static void tap(SettingsActivity screen, String key) {
        // The row's listener is called directly instead of simulating a touch, so the row must
        // exist and have a click listener set.
        Preference row = screen.findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
    }

    private void assertFilterServiceStopped() {
        // Reads the next entry in the stopped-service queue and checks that it is FilterService.
        assertEquals(FilterService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rowsShowTheirChoicesReachTheWidgetAndLeavingReturnsToTheMainScreen() throws Exception {
        // Clears the static overlay views so that this start of the service creates new ones.
        resetFilterService();
        Robolectric.buildService(FilterService.class).create().startCommand(0, 1);
        // Starting the service is what sets HALF_SCREEN; leaving the screen later clears it.
        assertTrue(prefs().getBoolean("HALF_SCREEN", false));
        // The Xiaomi row is absent under the default manufacturer.
        assertNull(settings.findPreference("XIAOMI_AUTO_START"));
        assertEquals("Open the app", settings.findPreference("WIDGET_LONG_CLICK").getSummary());
        ((ListPreference) settings.findPreference("WIDGET_SIZE")).setValue("large");
        // The summary shows the entry label of the chosen value, not the stored value.
        assertEquals("Large", settings.findPreference("WIDGET_SIZE").getSummary());
        int[] screen = FilterService.getScreenSize();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        // The widget is the last view added, and its large width is a sixth of the shorter screen
        // side: on a 1080x1920 screen that is 180.
        assertEquals(Math.min(screen[0], screen[1]) / 6, views.get(views.size() - 1).getLayoutParams().width);

        tap("HIDE_NOTIFICATIONS");
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals(app().getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The first pause comes after a row opened another page, and it starts nothing.
        controller.pause();
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A second pause, with no page opened from a row, starts MainActivity in INTERNAL mode,
        // clears HALF_SCREEN and finishes the screen.
        controller.resume().pause();
        assertMainStarted("INTERNAL");
        assertFalse(prefs().getBoolean("HALF_SCREEN", true));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void xiaomiRowOpensTheMiuiAutoStartPage() {
        // The row depends on Build.MANUFACTURER, so a new activity is built after setting it; the
        // shared one was built under the default.
        ShadowBuild.setManufacturer("Xiaomi");
        tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "XIAOMI_AUTO_START");
        assertEquals("com.miui.securitycenter", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void pauseStopsTheFilterAndSetsTheFiveMinuteAlarm() {
        // The tap runs inside assertExits because the row ends the process.
        assertExits(() -> tap("PAUSE_FILTER"));
        assertTrue(prefs().getBoolean("EXIT_APP", false));
        assertTrue(prefs().getBoolean("PAUSE_MODE", false));
        assertFilterServiceStopped();
        long at = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        // The alarm is expected at now plus 300000 ms, with 10 s of slack for the test's own run
        // time.
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, at, 10_000);
    }

    @Test
    public void clearAndExitAsksFirstAndCancelKeepsAll() {
        tap("CLEAR_AND_EXIT");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Screen Filter?", shadowOf(dialog).getTitle().toString());
        // Cancel leaves everything as it was: EXIT_APP is unset and no service has been stopped.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("EXIT_APP", false));
        assertNull(shadowOf(app()).getNextStoppedService());

        tap("CLEAR_AND_EXIT");
        // A second tap opens a new dialog, and confirming it ends the process.
        assertExits(() -> click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE));
        assertTrue(prefs().getBoolean("EXIT_APP", false));
        assertFilterServiceStopped();
    }
}
