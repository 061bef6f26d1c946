/*
 * Checks MainActivity's settings screen and its headless start modes against stored preferences
 * and the intents and alarms they produce. Most tests open the screen with the overlay permission
 * granted and clear the services it started. They then act on a view or dialog and read the
 * outcome from prefs(), the next started service, the alarm shadow or the latest toast. Dialogs
 * appear through posted work, so latestDialog() idles the main looper before fetching one.
 */
package com.meldatia.app.bluef;

import static com.meldatia.app.bluef.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.tk.DService;
import com.languanghuyan.gkn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    /**
     * Most tests need the permission granted, so that opening the screen starts the service
     * directly; the first test revokes it.
     */
    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Services started during create are cleared, so each test sees only the starts its own action
     * causes.
     */
    private MainActivity open() {
        main = startMain(new Intent(app(), MainActivity.class));
        shadowOf(app()).clearStartedServices();
        return main;
    }

    private Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    private void assertFilterServiceStarted() {
        assertEquals(FilterService.class.getName(), nextService().getComponent().getClassName());
    }

    /**
     * Idling first lets a dialog posted by the last action actually show.
     */
    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Swatch and preview backgrounds are GradientDrawables, and their colour is read from the
     * default of the ColorStateList.
     */
    private static int colorOf(View swatch) {
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Asks the adapter for a new cell view that reflects the current state, since the grid is
     * never laid out and has no children to read.
     */
    private View swatch(int position) {
        GridView grid = main.findViewById(R.id.gridFilter);
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.cell);
    }

    /**
     * Without the overlay permission a guard view covers the screen and no service starts. After 2
     * s the guard is removed and a dialog appears. Its positive button opens the system overlay
     * page for this package, started for a result.
     */
    @Test
    public void withoutOverlayPermissionTapsAreBlockedUntilTheUserIsSentToTheSystemPage() {
        ShadowSettings.setCanDrawOverlays(false);
        main = startMain(new Intent(app(), MainActivity.class));
        View guard = main.findViewById(R.id.clickGuard);
        assertEquals(View.VISIBLE, guard.getVisibility());
        assertNull(nextService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = latestDialog();
        assertEquals(View.GONE, guard.getVisibility());
        assertEquals(main.getString(R.string.permission_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:com.languanghuyan.gkn", page.getDataString());

        // A cancelled result shows the no_filter_permission toast and still starts nothing.
        shadowOf(main).receiveResult(page, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.no_filter_permission), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());

        // ensureOverlayPermission opens the page again without the dialog. With the permission
        // granted before the result, FilterService starts.
        main.ensureOverlayPermission();
        page = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(page, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFilterServiceStarted();
    }

    @Test
    public void actionBarToggleSwitchesTheFilterAndItsPicture() {
        open();
        ToggleButton toggle = (ToggleButton) main.getActionBar().getCustomView();
        assertEquals(R.drawable.toggle_on, shadowOf(toggle.getBackground()).getCreatedFromResId());
        // Switching off stores FILTER_ON false and a colour of 0, swaps the background to
        // toggle_off and restarts the service.
        toggle.performClick();
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        assertEquals(0, prefs().getInt("FILTER_COLOR", -1));
        assertEquals(R.drawable.toggle_off, shadowOf(toggle.getBackground()).getCreatedFromResId());
        assertFilterServiceStarted();
        // Switching back rebuilds the colour from alpha 35 percent and 0x7F3300; 35 * 255 / 100 is
        // 89 in integer arithmetic.
        toggle.performClick();
        assertTrue(prefs().getBoolean("FILTER_ON", false));
        assertEquals(Color.argb(35 * 255 / 100, 0x7F, 0x33, 0x00), prefs().getInt("FILTER_COLOR", 0));
    }

    @Test
    public void opacityBarSetsAlphaAndPushesTheColorToTheService() {
        open();
        ((SeekBar) main.findViewById(R.id.seekOpacity)).setProgress(50);
        // Progress 50 is stored as ALPHA 55, so the alpha byte is 55 * 255 / 100 = 140. The
        // service is sent UPDATE_COLOR.
        assertEquals(55, prefs().getInt("ALPHA", 0));
        assertEquals(Color.argb(55 * 255 / 100, 0x7F, 0x33, 0x00), prefs().getInt("FILTER_COLOR", 0));
        assertTrue(nextService().getBooleanExtra("UPDATE_COLOR", false));
    }

    @Test
    public void tappingASwatchSelectsItsColorAndMovesTheHighlight() {
        open();
        GridView grid = main.findViewById(R.id.gridFilter);
        View first = swatch(0), second = swatch(1);
        assertEquals(Color.parseColor("#CBC0B5"), colorOf(first));
        assertEquals(Color.parseColor("#FFFF00"), colorOf(second));
        // Position 1 is the yellow swatch, so the colour becomes 0xFFFF00 with the same alpha of
        // 89.
        grid.performItemClick(null, 1, 0);
        assertEquals(1, prefs().getInt("COLOR_INDEX", -1));
        assertEquals(Color.argb(35 * 255 / 100, 0xFF, 0xFF, 0x00), prefs().getInt("FILTER_COLOR", 0));
        ListAdapter adapter = grid.getAdapter();
        // Fresh views from the adapter show the highlight on cell 1 and no background on cell 4.
        assertEquals(R.drawable.hilite, shadowOf(adapter.getView(1, null, grid).getBackground()).getCreatedFromResId());
        assertNull(adapter.getView(4, null, grid).getBackground());
        assertTrue(nextService().getBooleanExtra("UPDATE_COLOR", false));
    }

    @Test
    public void longPressOpensTheColorEditorAndOkSavesTheSlot() {
        open();
        GridView grid = main.findViewById(R.id.gridFilter);
        // The listener is called directly with position 2 because the grid has no laid-out
        // children to long-press.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.redSeekBar)).setProgress(255);
        ((SeekBar) dialog.findViewById(R.id.blueSeekBar)).setProgress(16);
        // Red 255, green 0 and blue 16 appear as FF0010 in the hex field and as the preview
        // colour.
        assertEquals("FF0010", ((EditText) dialog.findViewById(R.id.txtHex)).getText().toString());
        assertEquals(Color.rgb(255, 0, 16), colorOf(dialog.findViewById(R.id.colorView)));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK saves the slot as a lowercase #rrggbb string and also selects it.
        assertEquals("#ff0010", prefs().getString("FILTER_2", null));
        assertEquals(2, prefs().getInt("COLOR_INDEX", -1));
        assertEquals(Color.rgb(255, 0, 16), colorOf(swatch(2)));
    }

    @Test
    public void hexFieldFillsShortInputRevertsEmptyInputAndSetDefaultRemovesTheSlot() {
        prefs().edit().putString("FILTER_4", "#123456").commit();
        open();
        // The editor opens for slot 4, the slot whose key the neutral button clears below.
        main.editClicked(null);
        AlertDialog dialog = latestDialog();
        EditText hex = dialog.findViewById(R.id.txtHex);
        // The hex field stays disabled until the guard view over it is tapped, and it is disabled
        // again after Done.
        assertFalse(hex.isEnabled());
        dialog.findViewById(R.id.clickGuard).performClick();
        assertTrue(hex.isEnabled());
        // Short input is padded on the right with zeros: F0 becomes F00000, which is red 240.
        hex.setText("F0");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("F00000", hex.getText().toString());
        assertEquals(240, ((SeekBar) dialog.findViewById(R.id.redSeekBar)).getProgress());
        assertFalse(hex.isEnabled());

        dialog.findViewById(R.id.clickGuard).performClick();
        // A single F also pads to F00000, so the preview stays rgb(240, 0, 0).
        hex.setText("F");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Color.rgb(240, 0, 0), colorOf(dialog.findViewById(R.id.colorView)));

        dialog.findViewById(R.id.clickGuard).performClick();
        // Empty input is not accepted, and the field goes back to the last accepted value.
        hex.setText("");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("F00000", hex.getText().toString());

        // The neutral button resets the slot by removing its key, and swatch 4 falls back to
        // #7F3300.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().contains("FILTER_4"));
        assertEquals(Color.parseColor("#7F3300"), colorOf(swatch(4)));
    }

    @Test
    public void brightnessBarAndAutoCheckboxWriteTheSystemSettings() throws Exception {
        // A system brightness of 100 shows as progress 99 on a 0 to 254 bar, so progress is
        // brightness minus one and the bar covers 1 to 255.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        open();
        SeekBar bar = main.findViewById(R.id.seekBrightness);
        assertEquals(254, bar.getMax());
        assertEquals(99, bar.getProgress());
        // Progress 0 writes the lowest value, 1, never 0.
        bar.setProgress(0);
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        CheckBox auto = main.findViewById(R.id.chkAutoBright);
        // Turning auto on switches the mode and leaves the manual value at 1.
        auto.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void widgetCheckboxFlipsShowWidgetAndRestartsTheService() {
        open();
        CheckBox widget = main.findViewById(R.id.chkWidget);
        assertTrue(widget.isChecked());
        // One click flips both SHOW_WIDGET and the box, and restarts FilterService so it shows or
        // hides the widget.
        widget.performClick();
        assertFalse(prefs().getBoolean("SHOW_WIDGET", true));
        assertFalse(widget.isChecked());
        assertFilterServiceStarted();
    }

    @Test
    public void previewCheckboxTurnsTheFilterOnWhenThePreviewGoesOn() {
        prefs().edit().putBoolean("FILTER_ON", false).commit();
        open();
        CheckBox preview = main.findViewById(R.id.chkPreview);
        // Turning the preview on also forces FILTER_ON true. Turning it off clears only
        // ALLOW_HALF_SCREEN.
        preview.performClick();
        assertTrue(prefs().getBoolean("ALLOW_HALF_SCREEN", false));
        assertTrue(preview.isChecked());
        assertTrue(prefs().getBoolean("FILTER_ON", false));
        assertFilterServiceStarted();
        preview.performClick();
        assertFalse(prefs().getBoolean("ALLOW_HALF_SCREEN", true));
        assertTrue(prefs().getBoolean("FILTER_ON", false));
    }

    @Test
    public void timerEditorSavesTheRangeAndSetsTheDailyAlarms() {
        open();
        TextView timer = main.findViewById(R.id.txtTimer);
        assertEquals(main.getString(R.string.timer_off), timer.getText().toString());
        timer.performClick();
        AlertDialog dialog = latestDialog();
        TextView from = dialog.findViewById(R.id.txtFrom);
        // Each time is kept in its view's tag as DEF:hour:minute with unpadded minutes. With no
        // TIMER saved, the range is 18:00 to 6:00.
        assertEquals("DEF:18:0", from.getTag());
        assertEquals("DEF:6:0", dialog.findViewById(R.id.txtTo).getTag());

        from.performClick();
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(20, 30);
        // Confirming the picker writes 20:30 back into the from tag.
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("DEF:20:30", from.getTag());

        // The saved TIMER joins the two tags with a dash. Two alarms are set, and the next one
        // repeats daily.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("DEF:20:30-DEF:6:0", prefs().getString("TIMER", ""));
        assertTrue(timer.getText().toString().contains(from.getText()));
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void timerEditorRefusesEqualTimesAndDisableRemovesTheTimer() {
        prefs().edit().putString("TIMER", "DEF:7:0-DEF:7:0").commit();
        open();
        main.findViewById(R.id.txtTimer).performClick();
        AlertDialog first = latestDialog();
        // Equal start and stop times are refused with a toast and a new editor dialog, not the
        // same instance.
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.start_and_stop_time), ShadowToast.getTextOfLatestToast());
        AlertDialog reopened = latestDialog();
        assertNotEquals(first, reopened);

        // The neutral button removes TIMER, cancels both alarms and shows timer_off again.
        click(reopened, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().contains("TIMER"));
        assertTrue(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(main.getString(R.string.timer_off),
                ((TextView) main.findViewById(R.id.txtTimer)).getText().toString());
    }

    @Test
    public void backAppliesAnEditedTimerAndLeavesWithTheFullScreenFilter() {
        prefs().edit().putBoolean("FILTER_ON", false).commit();
        open();
        main.findViewById(R.id.txtTimer).performClick();
        AlertDialog dialog = latestDialog();
        // The tags are set directly, skipping the picker, to a range built by timeFromNow.
        dialog.findViewById(R.id.txtFrom).setTag(timeFromNow(-60));
        dialog.findViewById(R.id.txtTo).setTag(timeFromNow(60));
        // OK alone does not turn the filter on.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        // Back applies the edited timer: FILTER_ON becomes true and HALF_SCREEN false, the
        // activity finishes and FilterService is restarted.
        main.onBackPressed();
        assertTrue(prefs().getBoolean("FILTER_ON", false));
        assertFalse(prefs().getBoolean("HALF_SCREEN", true));
        assertTrue(main.isFinishing());
        assertFilterServiceStarted();
    }

    @Test
    public void headlessStartModesRestartTheServiceAndFinish() {
        prefs().edit().putString("TIMER", timeFromNow(-60) + "-" + timeFromNow(60))
                .putBoolean("FILTER_ON", false).commit();
        // The modes run in order, and each one reads the FILTER_ON left by the one before.
        assertTrue(startMain(mode("AUTO")).isFinishing());
        assertTrue(prefs().getBoolean("FILTER_ON", false));
        assertFalse(prefs().getBoolean("HALF_SCREEN", true));
        assertFilterServiceStarted();

        assertTrue(startMain(mode("TOGGLE")).isFinishing());
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        assertFilterServiceStarted();
        // TOGGLE also starts DService, queued after FilterService.
        assertEquals(DService.class.getName(), nextService().getComponent().getClassName());

        assertTrue(startMain(mode("ALARM")).isFinishing());
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        assertFilterServiceStarted();

        assertTrue(startMain(mode("SETTINGS")).isFinishing());
        assertFilterServiceStarted();

        // INTERNAL is the only mode here that keeps the screen open.
        assertFalse(startMain(mode("INTERNAL")).isFinishing());
    }

    @Test
    public void afterExitAutoAndAlarmStartsAreIgnoredUnlessPaused() {
        // With EXIT_APP set, ALARM and AUTO starts finish without starting any service.
        prefs().edit().putBoolean("EXIT_APP", true).commit();
        assertTrue(startMain(mode("ALARM")).isFinishing());
        assertTrue(startMain(mode("AUTO")).isFinishing());
        assertNull(nextService());

        prefs().edit().putBoolean("PAUSE_MODE", true).commit();
        // PAUSE_MODE lets one AUTO start through, and that start clears it.
        startMain(mode("AUTO"));
        assertFalse(prefs().getBoolean("PAUSE_MODE", true));
        assertFilterServiceStarted();

        // An INTERNAL start clears EXIT_APP.
        startMain(mode("INTERNAL"));
        assertFalse(prefs().getBoolean("EXIT_APP", true));
    }

    @Test
    public void xiaomiDeviceIsAskedOnceToAddTheAppToAutoStart() {
        // The manufacturer set here makes the first open show the auto-start prompt with the app
        // name filled in. The one-time flag is saved when the dialog shows, before any button is
        // pressed.
        ShadowBuild.setManufacturer("Xiaomi");
        open();
        AlertDialog dialog = latestDialog();
        assertEquals(String.format(main.getString(R.string.xiaomi_phone_detected), main.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(prefs().getBoolean("XIAOMI_FIX", false));
        // The positive button opens the auto-start management activity by component name.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // A second open shows no new dialog, so the latest dialog is still the first one.
        open();
        assertEquals(dialog, latestDialog());
    }

    @Test
    public void oldWidgetTypeIsMigratedAndRemoved() {
        // A stored WIDGET_TYPE is converted on start and then deleted: 2 becomes large and shown,
        // 0 becomes small and hidden.
        prefs().edit().putInt("WIDGET_TYPE", 2).commit();
        startMain(mode("SETTINGS"));
        assertEquals("large", prefs().getString("WIDGET_SIZE", ""));
        assertTrue(prefs().getBoolean("SHOW_WIDGET", false));
        assertFalse(prefs().contains("WIDGET_TYPE"));

        prefs().edit().putInt("WIDGET_TYPE", 0).commit();
        startMain(mode("SETTINGS"));
        assertEquals("small", prefs().getString("WIDGET_SIZE", ""));
        assertFalse(prefs().getBoolean("SHOW_WIDGET", true));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        open();
        // settingsClicked(null) starts SettingsActivity and finishes this screen.
        main.settingsClicked(null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
