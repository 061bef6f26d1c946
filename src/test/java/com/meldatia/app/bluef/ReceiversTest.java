/*
 * Drives the app's broadcast receivers directly through onReceive and checks what they leave
 * behind in the shared preferences, the shadowed alarm manager, the wake lock and the next started
 * activity. Each test writes the TIMER preference relative to the live clock through setTimer, so
 * that "now" falls inside or outside the timer whenever the suite runs. The last test calls
 * AppUtils.isInTimerRange on its own for the same-day, outside and midnight-wrapping cases.
 */
package com.meldatia.app.bluef;

import static com.meldatia.app.bluef.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Shadow of the application's AlarmManager, read to count the alarms the receivers arm or
     * cancel.
     */
    private final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

    private void setTimer(int startMinutes, int endMinutes) {
        // TIMER holds two timeFromNow strings joined by a dash: at 14:05, setTimer(0, 120) writes
        // "DEF:14:5-DEF:16:5". The value is written with commit, which is synchronous, so the
        // receiver built next reads it.
        prefs().edit().putString("TIMER", timeFromNow(startMinutes) + "-" + timeFromNow(endMinutes)).commit();
    }

    private void assertWakeLockReleased() {
        // Only the most recent wake lock is checked, which is the one the receiver just took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startAlarmTurnsTheFilterOnAtTheStartTimeElseStartsAuto() {
        // The start time is the current minute, so the receiver switches the filter on and reports
        // ALARM.
        setTimer(0, 120);
        prefs().edit().putBoolean("FILTER_ON", false).commit();
        new AlarmStartReceiver().onReceive(app(), new Intent());
        assertTrue(prefs().getBoolean("FILTER_ON", false));
        assertMainStarted("ALARM");
        assertWakeLockReleased();

        // The start time is twelve hours ahead, so now is outside the range: FILTER_ON stays false
        // and MainActivity starts in AUTO mode.
        setTimer(720, 840);
        prefs().edit().putBoolean("FILTER_ON", false).commit();
        new AlarmStartReceiver().onReceive(app(), new Intent());
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        assertMainStarted("AUTO");
    }

    @Test
    public void stopAlarmTurnsTheFilterOffAtTheEndTimeAndNoTimerCancelsTheAlarms() {
        // The end time is the current minute, so the stop receiver turns the filter off.
        setTimer(-120, 0);
        new AlarmStopReceiver().onReceive(app(), new Intent());
        assertFalse(prefs().getBoolean("FILTER_ON", true));
        assertMainStarted("ALARM");
        assertWakeLockReleased();

        // The alarms are armed from the current TIMER before it is removed, so the empty list
        // afterwards shows that the receiver cancelled them rather than never having had any.
        AppUtils.scheduleTimer(prefs(), app());
        prefs().edit().remove("TIMER").commit();
        new AlarmStopReceiver().onReceive(app(), new Intent());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void bootRearmsTheTimerAndStartsAutoUnlessAutoStartIsOff() {
        setTimer(60, 120);
        new MyBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot arms two alarms, one for the start time and one for the end time.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertMainStarted("AUTO");

        prefs().edit().putBoolean("AUTO_START", false).commit();
        new MyBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pauseAlarmStartsAutoOnlyWhilePaused() {
        // PAUSE_MODE is still unset here, and nothing is started.
        new PauseAlarmReceiver().onReceive(app(), new Intent());
        assertNull(shadowOf(app()).getNextStartedActivity());
        prefs().edit().putBoolean("PAUSE_MODE", true).commit();
        new PauseAlarmReceiver().onReceive(app(), new Intent());
        assertMainStarted("AUTO");
    }

    @Test
    public void timerRangeIsRegularOrWrapsMidnight() {
        // A range from an hour ago to an hour ahead contains now.
        assertTrue(AppUtils.isInTimerRange(new TimeOfDay(timeFromNow(-60)), new TimeOfDay(timeFromNow(60))));
        assertFalse(AppUtils.isInTimerRange(new TimeOfDay(timeFromNow(60)), new TimeOfDay(timeFromNow(120))));
        // A start time later than the end time wraps past midnight: from two hours ahead to one
        // hour ahead covers every other minute of the day, now included.
        assertTrue(AppUtils.isInTimerRange(new TimeOfDay(timeFromNow(120)), new TimeOfDay(timeFromNow(60))));
        // Equal start and end times count as in range, whatever the clock reads.
        assertTrue(AppUtils.isInTimerRange(new TimeOfDay("x:3:0"), new TimeOfDay("x:3:0")));
    }
}
