/*
 * Runs a full-screen translucent color overlay plus a small draggable floating widget as two
 * WindowManager windows, and keeps itself in the foreground with a custom notification. Windows,
 * params and preferences live in static fields, so static helpers such as refreshWidget and
 * applyFilterColor can be called from elsewhere once onCreate has set prefs. onStartCommand either
 * only repaints the color or builds or refreshes both windows and reposts the notification.
 * Configuration changes recompute the widget's size and position. Touches on the widget either
 * drag it or, through GestureListener, run the action configured for a tap, long press or double
 * tap.
 */
package com.meldatia.app.bluef;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import com.languanghuyan.gkn.R;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

public class FilterService extends Service {

    static Notification foregroundNotification;
    /**
     * updateWidgetParams replaces this object each time it runs, while a drag changes only its x
     * and y in place.
     */
    private static WindowManager.LayoutParams widgetParams;
    private static WindowManager windowManager;
    private static ImageView widgetView;
    private static ImageView filterView;
    private static SharedPreferences prefs;
    /**
     * Set by updateWidgetParams. It chooses between the PORT_POS_ and LAND_POS_ keys that store
     * the widget position.
     */
    private static boolean portrait;
    private static int filterColor;
    Context context = this;
    /**
     * Set by handleAction whenever a gesture fires, so that the next ACTION_UP snaps the widget
     * back instead of saving the dragged position.
     */
    boolean actionTaken = false;
    private GestureDetector gestureDetector;
    private boolean filterOn;
    /**
     * Failures are swallowed, for example when the configuration changes before the widget window
     * exists.
     */
    public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    updateWidgetParams();                           // recalculate the size and position
                    windowManager.updateViewLayout(widgetView, widgetParams);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any static helper, since all of them read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configChangeReceiver, intFilter);
    }

    void showOverlay() {

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // A null filterView means no windows exist yet, either on first start or after onDestroy,
        // so both windows are created and added here.
        if (filterView == null) {
            filterView = new ImageView(this);
            filterView.setScaleType(ImageView.ScaleType.FIT_XY);
            applyFilterColor();

            widgetView = new ImageView(this);
            updateWidgetParams();
            // Kept hidden until SHOW_WIDGET is read below.
            widgetView.setVisibility(View.GONE);

            // First tries with FLAG_LAYOUT_NO_LIMITS so the overlay may extend past the normal
            // screen bounds.
            try {
                windowManager.addView(filterView, buildLayoutParams(true));
            } catch (Exception e) {
                windowManager.addView(filterView, buildLayoutParams(false));  // fallback without FLAG_LAYOUT_NO_LIMITS
            }

            windowManager.addView(widgetView, widgetParams);

        } else {                                               // overlay already exists: update its layout

            try {                                                // update view position and layout
                windowManager.updateViewLayout(filterView, buildLayoutParams(true));
            } catch (Exception e) {
                windowManager.updateViewLayout(filterView, buildLayoutParams(false));
            }
            updateWidgetParams();
            windowManager.updateViewLayout(widgetView, widgetParams);
        }

        // The detector and touch listener are replaced on every call, so only the newest ones
        // handle touches.
        gestureDetector = new GestureDetector(context, new GestureListener());

        widgetView.setOnTouchListener(new View.OnTouchListener() {

            // The drag origin: the window position and the raw finger position captured at
            // ACTION_DOWN.
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new touch starts clean: a tap confirmed after the last lift must not
                    // discard this drag.
                    actionTaken = false;
                }
                // Every event goes to the detector before the switch, so it sees the whole
                // sequence. A long press or double tap can therefore set actionTaken before this
                // ACTION_UP is handled.
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = widgetParams.x;
                        startY = widgetParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // After a gesture, updateWidgetParams reloads the saved position, which
                        // undoes any drag. A plain drag saves its end point instead, and a tap
                        // without movement saves the same point again.
                        if (actionTaken) {
                            actionTaken = false;
                            updateWidgetParams();
                            windowManager.updateViewLayout(widgetView, widgetParams);
                        } else {
                            String prefix = portrait ? "PORT_POS_" : "LAND_POS_";
                            prefs.edit().putInt(prefix + "X", widgetParams.x).commit();
                            prefs.edit().putInt(prefix + "Y", widgetParams.y).commit();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the origin plus the finger's displacement. For
                        // example, a start x of 990 with the finger moved 120 px left gives 870.
                        // Positions are not clamped here; the next updateWidgetParams clamps them.
                        widgetParams.x = startX + (int) (event.getRawX() - touchX);
                        widgetParams.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(widgetView, widgetParams);
                        return true;
                }
                return false;
            }
        });

        // Reloads the saved color and repaints, since the earlier applyFilterColor used whatever
        // value the static field already held.
        filterColor = prefs.getInt("FILTER_COLOR", 0x3FCBC0B5);
        applyFilterColor();

        boolean widgetVisible = prefs.getBoolean("SHOW_WIDGET", true);
        widgetView.setVisibility(widgetVisible ? View.VISIBLE : View.GONE);

        // Also stored in the field, because onStartCommand passes it to buildNotification to draw
        // the toggle state.
        filterOn = prefs.getBoolean("FILTER_ON", true);
        filterView.setVisibility(filterOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels the foreground notification's id 100 and then every other notification this app
     * posted.
     */
    protected void cancelNotifications() {

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(100);
        manager.cancelAll();
    }

    /**
     * Builds a full-screen overlay that takes neither focus nor touches, so input reaches the apps
     * below. Width and height are set explicitly from getScreenSize rather than left at
     * MATCH_PARENT.
     */
    WindowManager.LayoutParams buildLayoutParams(boolean coverStatusBar) {

        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (coverStatusBar) {
            flags = flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        // From Android O onward, app overlays must use TYPE_APPLICATION_OVERLAY; older versions
        // use TYPE_SYSTEM_OVERLAY.
        int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, windowType, flags, PixelFormat.TRANSLUCENT);
        int[] screenSize = getScreenSize();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = screenSize[0];
        params.height = screenSize[1];
        params.x = 0;
        params.y = 0;

        return params;
    }

    /**
     * Static entry point for reapplying color, size and position after preferences change. Any
     * failure is swallowed, for example when the windows do not exist yet.
     */
    public static void refreshWidget() {
        try {
            applyFilterColor();
            updateWidgetParams();
            windowManager.updateViewLayout(widgetView, widgetParams);
        } catch (Exception e) {
        }
    }

    /**
     * Has two modes. Half-screen mode needs both ALLOW_HALF_SCREEN and HALF_SCREEN; it shows a
     * shape drawable tinted with SRC_IN, so only the shape's opaque pixels take the filter color
     * over a transparent background. Otherwise, the whole view is filled with the color and the
     * image is cleared.
     */
    public static void applyFilterColor() {

        if (filterView == null) {
            return;
        }

        boolean viewHalfScreen = prefs.getBoolean("ALLOW_HALF_SCREEN", false);         // allow filter for half screen
        if (viewHalfScreen && prefs.getBoolean("HALF_SCREEN", true)) {
            boolean diagonal = prefs.getBoolean("DIAGONAL_PREVIEW", true);
            filterView.setImageResource(diagonal ? R.drawable.diagonal : R.drawable.half);
            filterView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            filterView.setBackgroundColor(0);
        } else {
            filterView.setBackgroundColor(filterColor);
            filterView.setImageResource(0);
        }
    }

    /**
     * Starts from the display metrics, then on API 14 to 16 reads the raw size and on API 17 and
     * later the real size through reflection. If a reflective call fails, the earlier values are
     * kept. It needs windowManager, which showOverlay sets.
     */
    public static int[] getScreenSize() {

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
            }
        }

        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenWidth = realSize.x;
                screenHeight = realSize.y;
            } catch (Exception e) {
            }
        }

        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Sizes the widget as a square whose side is the shorter screen side divided by 6 (large), 9
     * (medium) or 12 (any other value). For example, a 1080x2340 portrait screen in small mode
     * gives 1080/12 = 90 px, with a default position of x = 990 and y = 1170 - 90 = 1080.
     */
    static void updateWidgetParams() {

        String sizeMode = prefs.getString("WIDGET_SIZE", "small");
        boolean isTrans = prefs.getBoolean("TRANSPARENT_WIDGET", true);
        widgetView.setImageResource(isTrans ? R.drawable.widget_transparent : R.drawable.widget_opaque);

        // Unlike the filter window, this window is only NOT_FOCUSABLE, so it still receives the
        // touches that drive dragging and gestures.
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        widgetParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        int[] screenSize = getScreenSize();
        int screenW = screenSize[0];
        int screenH = screenSize[1];

        int minWidgetSize;
        int sizeFactor;
        if (sizeMode.equals("large")) {
            sizeFactor = 6;
        } else if (sizeMode.equals("medium")) {
            sizeFactor = 9;
        } else {
            sizeFactor = 12;
        }
        minWidgetSize = Math.min(screenW, screenH) / sizeFactor;

        widgetParams.gravity = Gravity.TOP | Gravity.LEFT;
        // A square screen counts as landscape.
        portrait = screenW < screenH;
        if (portrait) {
            widgetParams.x = prefs.getInt("PORT_POS_X", screenW - minWidgetSize);
            widgetParams.y = prefs.getInt("PORT_POS_Y", (screenH / 2) - minWidgetSize);
        } else {                                                 // landscape position
            widgetParams.x = prefs.getInt("LAND_POS_X", screenW - minWidgetSize);
            widgetParams.y = prefs.getInt("LAND_POS_Y", (screenH / 2) - minWidgetSize);
        }
        // Clamps the saved position into the range 0 to screen size minus widget size on each
        // axis, so a position saved on a larger screen or at another size still lands fully on
        // screen.
        if (widgetParams.y < 0) {                                 // adjust if widget is off-screen
            widgetParams.y = 0;
        }
        if (widgetParams.y > screenH - minWidgetSize) {
            widgetParams.y = screenH - minWidgetSize;
        }
        if (widgetParams.x < 0) {
            widgetParams.x = 0;
        }
        if (widgetParams.x > screenW - minWidgetSize) {
            widgetParams.x = screenW - minWidgetSize;
        }
        widgetParams.height = widgetParams.width = minWidgetSize;
    }

    /**
     * Tapping the notification body opens MainActivity with START_MODE set to TOGGLE. The settings
     * icon sends a broadcast with a custom action to MyBootReceiver. On Android O and later, a
     * silent channel named after the app is created before the notification is built.
     */
    @TargetApi(Build.VERSION_CODES.O)
    Notification buildNotification(boolean isFilterOn) {

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("START_MODE", "TOGGLE");
        // FLAG_UPDATE_CURRENT refreshes the extras of any matching pending intent that already
        // exists.
        PendingIntent mainIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent settingsIntent = new Intent(getApplicationContext(), MyBootReceiver.class);
        settingsIntent.setAction("com.meldatia.app.bluef.SETTINGS");
        PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        // The on/off state is drawn as a rendered bitmap of a toggle button, made by
        // renderToggleBitmap.
        contentView.setImageViewBitmap(R.id.imgOnOff, renderToggleBitmap(context, isFilterOn));
        contentView.setOnClickPendingIntent(R.id.imgSettings, settingsPendingIntent);
        final String CHANNEL_ID = getString(R.string.app_name);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            notificationChannel.setDescription(CHANNEL_ID);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContent(contentView)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(mainIntent)
                .setSound(null)
                .setVibrate(null)
                .setDefaults(0)
                .build();

        // Marks the notification as ongoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Builds an off-screen ToggleButton under the light device-default theme and applies the app's
     * styling. It then measures and lays out the button and copies its drawing cache into a new
     * ARGB_8888 bitmap of the measured size.
     */
    public static Bitmap renderToggleBitmap(Context context, boolean isOn) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);

        ToggleButton toggle = new ToggleButton(ctw);
        toggle.setChecked(isOn);
        AppUtils.styleToggleButton(toggle);

        toggle.setDrawingCacheEnabled(true);

        toggle.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int w = toggle.getMeasuredWidth();
        int h = toggle.getMeasuredHeight();

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        toggle.layout(0, 0, w, h);
        c.drawBitmap(toggle.getDrawingCache(), 0f, 0f, new Paint());

        return bm;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Color-only update: the overlay and notification are left as they are.
            // The system restarts a sticky service with a null intent: a full start.
            if (intent != null && intent.getBooleanExtra("UPDATE_COLOR", false)) {
                filterColor = prefs.getInt("FILTER_COLOR", 0x3FCBC0B5);
                applyFilterColor();
                return Service.START_STICKY;
            }
            showOverlay();
            // Removing and re-adding the foreground state replaces the notification with one that
            // shows the current filterOn.
            stopForeground(true);
            startForeground(100, buildNotification(filterOn));
        } catch (Exception e) {
        }
        // START_STICKY asks the system to restart the service after it is killed. All exceptions
        // above are swallowed, so this value is always returned.
        return Service.START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The windows exist at this point, so showOverlay takes its update branch and resizes
            // both windows for the new screen.
            showOverlay();
        }catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelNotifications();
        try {
            if (widgetView != null) {
                // Both windows are created together, so checking one is enough to decide whether
                // to remove both.
                windowManager.removeView(filterView);
                windowManager.removeView(widgetView);
            }
        } catch (Exception e) {
        }
        // Cleared so that a later start in this process adds both windows anew.
        filterView = null;
        widgetView = null;

        try {
            unregisterReceiver(configChangeReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Sets actionTaken first, even for "none", so the lift that ends the gesture resets the
     * widget. The values "none", "pause" and "exit" are handled in place; "toggle" opens
     * MainActivity in TOGGLE mode, and any other value, such as the default "open", opens it in
     * INTERNAL mode.
     */
    private void handleAction(String action) {
        actionTaken = true;
        if (action.equals("none")) {
            return;
        }
        if (action.equals("pause")) {
            AppUtils.enterPauseMode(context, prefs);
            return;
        }
        if (action.equals("exit")) {
            prefs.edit().putBoolean("EXIT_APP", true).commit();
            cancelNotifications();
            stopSelf();
            // Stops the service and then ends the whole process.
            System.exit(0);
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("START_MODE", action.equals("toggle") ? "TOGGLE" : "INTERNAL");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Maps a single tap, a long press and a double tap to the preference keys WIDGET_CLICK,
     * WIDGET_LONG_CLICK and WIDGET_DOUBLE_CLICK. Their defaults are "toggle", "open" and "pause".
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            handleAction(prefs.getString("WIDGET_CLICK", "toggle"));
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            handleAction(prefs.getString("WIDGET_LONG_CLICK", "open"));
            super.onLongPress(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            handleAction(prefs.getString("WIDGET_DOUBLE_CLICK", "pause"));
            return super.onDoubleTap(event);
        }
    }
}
