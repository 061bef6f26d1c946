/*
 * Drives FilterService under Robolectric and checks what it shows for the stored preferences: the
 * full-screen filter view, the floating widget with its drawable, size and position, and the
 * foreground notification. It also checks how touch gestures on the widget turn into actions.
 * start() keeps one ServiceController per test, so repeated starts reach the same running
 * instance, as a second onStartCommand would on a device. Gestures are built from MotionEvents,
 * with the main looper's clock advanced between them, so the tap, double-tap and long-press
 * decisions depend on the idle durations each test chooses.
 */
package com.meldatia.app.bluef;

import static com.meldatia.app.bluef.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.languanghuyan.gkn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterServiceTest {

    private ServiceController<FilterService> controller;
    /**
     * Set by every start() call and pointing at the views of the latest start.
     */
    private ImageView filter, widget;

    @Before
    public void reset() throws Exception {
        TestSupport.resetFilterService();
    }

    private FilterService start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(FilterService.class, intent).create();
        }
        // onStartCommand is called on the instance directly, so each call can pass its own intent,
        // null included, while create() has run only once; the start id is always 1.
        controller.get().onStartCommand(intent, 0, 1);
        // The window manager shadow lists views in the order they were added. Index 0 is taken as
        // the filter and index 1 as the widget, so this relies on the service adding the filter
        // first.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                controller.get().getSystemService(WindowManager.class))).getViews();
        filter = (ImageView) views.get(0);
        widget = (ImageView) views.get(1);
        return controller.get();
    }

    private FilterService start() {
        return start(new Intent(app(), FilterService.class));
    }

    /**
     * Compares drawables by the resource id they were inflated from.
     */
    private static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * x and y of these params are the widget's window position, which the placement tests read.
     */
    private WindowManager.LayoutParams widgetParams() {
        return (WindowManager.LayoutParams) widget.getLayoutParams();
    }

    /**
     * Down time and event time are both now, so gesture timing comes only from the looper idles
     * between calls.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startShowsFilterWidgetAndNotification() {
        prefs().edit().putInt("FILTER_COLOR", 0x40FF0000).commit();
        start();
        controller.destroy();
        assertFalse(filter.isAttachedToWindow());
        // Clearing the controller makes the next start create a fresh service. The null intent
        // checks that the service rebuilds its views from preferences alone, with no extras.
        controller = null;
        FilterService service = start(null);
        assertEquals(0x40FF0000, ((ColorDrawable) filter.getBackground()).getColor());
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals(R.drawable.widget_transparent, resourceOf(widget));
        int[] screen = FilterService.getScreenSize();
        // With no size set, the side is one twelfth of the shorter edge. On a 1080 by 1920 screen
        // that is 90, giving x 990 at the right edge and y 870, just above the middle.
        int side = Math.min(screen[0], screen[1]) / 12;
        assertEquals(side, widgetParams().width);
        assertEquals(screen[0] - side, widgetParams().x);
        assertEquals(screen[1] / 2 - side, widgetParams().y);

        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View content = notification.contentView.apply(app(), new FrameLayout(app()));
        assertNotNull(((ImageView) content.findViewById(R.id.imgOnOff)).getDrawable());
        Intent toggle = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("TOGGLE", toggle.getStringExtra("START_MODE"));

        content.findViewById(R.id.imgSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertMainStarted("INTERNAL");
    }

    @Test
    public void settingsDecideWhatShowsAndColorUpdatesOnlyRecolor() {
        prefs().edit().putBoolean("FILTER_ON", false).putBoolean("SHOW_WIDGET", false)
                .putBoolean("TRANSPARENT_WIDGET", false).putString("WIDGET_SIZE", "large")
                .putBoolean("ALLOW_HALF_SCREEN", true).putInt("PORT_POS_X", -50).putInt("PORT_POS_Y", 99999).commit();
        start();
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(View.GONE, widget.getVisibility());
        assertEquals(R.drawable.widget_opaque, resourceOf(widget));
        assertEquals(R.drawable.diagonal, resourceOf(filter));
        int[] screen = FilterService.getScreenSize();
        // The large size uses one sixth of the shorter edge. The stored -50 and 99999 are pulled
        // back inside the screen: x to 0 and y to the height minus the side.
        int side = Math.min(screen[0], screen[1]) / 6;
        assertEquals(0, widgetParams().x);
        assertEquals(screen[1] - side, widgetParams().y);

        prefs().edit().putBoolean("DIAGONAL_PREVIEW", false).putInt("FILTER_COLOR", 0x20123456)
                .putBoolean("FILTER_ON", true).commit();
        // An UPDATE_COLOR start only reapplies the drawable. With the preview off, the filter
        // switches to half, yet it stays GONE although FILTER_ON is now true.
        start(new Intent(app(), FilterService.class).putExtra("UPDATE_COLOR", true));
        assertEquals(R.drawable.half, resourceOf(filter));
        assertEquals(View.GONE, filter.getVisibility());
    }

    @Test
    public void configurationChangePlacesTheWidgetForTheNewOrientation() {
        prefs().edit().putInt("LAND_POS_X", 10).putInt("LAND_POS_Y", 20).commit();
        FilterService service = start();
        // Portrait placement puts the widget at the right edge, so an x beyond 10 shows the
        // landscape coordinates are not in use yet.
        assertTrue(widgetParams().x > 10);
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app().getResources().getConfiguration());
        assertEquals(10, widgetParams().x);
        assertEquals(20, widgetParams().y);
    }

    @Test
    public void tapTogglesDragSavesAndLongPressOpensOrDoesNothing() {
        start();
        int x = widgetParams().x, y = widgetParams().y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // A single tap is acted on only once the double-tap timeout passes without a second tap;
        // waiting 10 ms past the timeout lets that check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        assertMainStarted("TOGGLE");
        // A drag right after a confirmed tap moves the widget and is saved.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 140);
        touch(MotionEvent.ACTION_UP, 60, 140);
        // Moving from (100,100) to (60,140) shifts the widget by -40 and +40, and the result is
        // saved as the portrait position.
        assertEquals(x - 40, prefs().getInt("PORT_POS_X", 0));
        assertEquals(y + 40, prefs().getInt("PORT_POS_Y", 0));

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for a second before release counts as a long press, which by default opens the
        // main screen in INTERNAL mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertMainStarted("INTERNAL");

        // With the long-press action set to none and the saved x removed, a move after the hold
        // starts nothing and is not saved as a drag.
        prefs().edit().putString("WIDGET_LONG_CLICK", "none").remove("PORT_POS_X").commit();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, 60, 140);
        touch(MotionEvent.ACTION_UP, 60, 140);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(prefs().contains("PORT_POS_X"));
    }

    @Test
    public void doubleTapActsOncePausesAndTheExitActionExits() {
        start();
        prefs().edit().putString("WIDGET_DOUBLE_CLICK", "toggle").commit();
        // Two taps 50 ms apart fall inside the double-tap timeout and form one double tap, so
        // exactly one start may follow.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            touch(MotionEvent.ACTION_UP, 100, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertMainStarted("TOGGLE");
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With the double-tap action back to its default, the second press alone, left unreleased,
        // sets PAUSE_MODE and schedules an alarm for PauseAlarmReceiver.
        prefs().edit().remove("WIDGET_DOUBLE_CLICK").commit();
        assertExits(() -> {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            touch(MotionEvent.ACTION_UP, 100, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(MotionEvent.ACTION_DOWN, 100, 100);
        });
        assertTrue(prefs().getBoolean("PAUSE_MODE", false));
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        Intent pause = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PauseAlarmReceiver.class.getName(), pause.getComponent().getClassName());

        prefs().edit().putString("WIDGET_CLICK", "exit").putString("WIDGET_DOUBLE_CLICK", "none")
                .putBoolean("EXIT_APP", false).commit();
        // This release ends the press left open above, before the next gesture starts.
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertExits(() -> {
            // A tap elsewhere, after the double-tap window has passed, runs the exit click action,
            // which records EXIT_APP.
            touch(MotionEvent.ACTION_DOWN, 300, 300);
            touch(MotionEvent.ACTION_UP, 300, 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        });
        assertTrue(prefs().getBoolean("EXIT_APP", false));
    }
}
