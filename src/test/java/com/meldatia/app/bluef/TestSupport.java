/*
 * Static helpers shared by the Robolectric tests. They give the test application and its default
 * preferences, build and start MainActivity the way the system would, click dialog buttons and run
 * the main looper, and check the next activity that was started. timeFromNow writes TIMER times
 * relative to the live clock, and resetFilterService nulls FilterService's static overlay fields
 * by reflection. assertExits installs a SecurityManager that turns a process exit into an
 * exception and restores the old manager afterwards.
 */
package com.meldatia.app.bluef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Calendar;

/** Shared test helpers. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // This is the same default preferences file the app reads, so values written here reach
        // the code under test.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static Intent mode(String startMode) {
        return new Intent(app(), MainActivity.class).putExtra("START_MODE", startMode);
    }

    /** Starts MainActivity as Android does: an activity that finishes in onCreate goes no further. */
    static MainActivity startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // An activity that calls finish in onCreate would otherwise still be taken through start
        // and resume by the controller.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Running the idle main looper delivers the message the button posted, so the listener has
        // run by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, checked to be MainActivity with the given START_MODE. */
    static void assertMainStarted(String startMode) {
        // Each call takes the next intent off the started-activity queue, so successive calls see
        // successive starts. If no activity was started, the null intent throws and fails the
        // test.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(startMode, started.getStringExtra("START_MODE"));
    }

    /** A TimeOfDay the given number of minutes from now, in TIMER's label:hour:minute form. */
    static String timeFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Fields are not zero-padded, so 9:05 gives "DEF:9:5". Calendar.add carries over into the
        // next day: 23:30 plus 60 minutes gives "DEF:0:30".
        return "DEF:" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /** The overlay views are static: each test starts the service afresh. */
    static void resetFilterService() throws Exception {
        for (String name : new String[]{"filterView", "widgetView"}) {
            // If FilterService has no field of this name, getDeclaredField throws
            // NoSuchFieldException, which the throws clause passes on to the test.
            Field field = FilterService.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver argument is null because the fields are static.
            field.set(null, null);
        }
    }

    /**
     * Marks the trapped exit, so it can be told apart from any other SecurityException.
     */
    static class ExitTrapped extends SecurityException {
    }

    /** Runs the action and checks that it ends the process, which the trap stops. */
    @SuppressWarnings("removal")
    static void assertExits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the rest of the test running normally; only exit is
            // refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("the process did not exit");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exit can arrive wrapped inside other exceptions, so the cause chain is walked
            // until ExitTrapped is found.
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                // Any exception not caused by the trapped exit is rethrown unchanged.
                throw e;
            }
        } finally {
            // The previous manager is restored even when the test fails, so later tests do not run
            // under the trap.
            System.setSecurityManager(old);
        }
    }
}
