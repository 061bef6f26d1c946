/*
 * Runs the whole app under Robolectric with native graphics, so screens can be drawn into bitmaps.
 * launch() drives the sequence: the launcher activity and its permission answer, then the main
 * screen's overlay dialog, then captures of the front screen and of every foreground notification.
 * pump() stands in for the system. It idles the main looper and turns each queued activity or
 * service start into a real Robolectric controller, and it hands intents without a component to
 * grantSystemPage(). front always holds the last activity that got past onCreate; system-page
 * results go to it, and the final snapshot draws it.
 */
package com.meldatia.app.bluef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: plays the host. Starts the launcher as Android does, grants what the app asks for,
 * starts each activity and service the app asks for, saves a PNG of each screen under target/
 * and prints what it started. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a second start of a running service reuses its controller and only
     * delivers a new command, as on a device.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private Activity front;
    /**
     * Running count that numbers the PNG files in the order they are taken.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        // Null when the splash activity had nothing to ask for.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("granted: " + String.join(", ", request.requestedPermissions));
            // Granting in the shadow makes later permission checks pass. The callback then gets
            // the original request code and one PERMISSION_GRANTED entry for each requested
            // permission.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        pump();
        // The main screen asks for the overlay permission through its own dialog after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Drawn before the click, because the click dismisses the dialog.
            snap(dialog.getWindow().getDecorView(), "dialog");
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        pump();
        // The extra second lets work posted by the positive button and the overlay grant run
        // before the last pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
        snap(front.getWindow().getDecorView(), "main");
        for (ServiceController<?> controller : services.values()) {
            Service service = controller.get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // Only services that went to the foreground have a notification to draw.
            if (notification != null) {
                FrameLayout host = new FrameLayout(app);
                View content = notification.contentView.apply(app, host);
                host.addView(content);
                // The detached layout has no window to size it, so it is measured at a fixed 1080
                // px width with free height and laid out by hand. Without this its width stays 0
                // and snap() would skip it.
                host.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                host.layout(0, 0, host.getMeasuredWidth(), host.getMeasuredHeight());
                snap(host, "notification");
            }
        }
    }

    /** Starts what the app asked for until nothing is left; system pages are granted. */
    private void pump() throws Exception {
        while (true) {
            // Idling first lets posted work queue its starts before the queues are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                if (intent.getComponent() != null) {
                    start(intent);
                } else {
                    grantSystemPage(intent);
                }
                // Looping back means every activity start is handled, with the looper idled again,
                // before any service start.
                continue;
            }
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            System.out.println("started service: " + name + " " + intent.getExtras());
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // The controller's intent is replaced each time, so startCommand delivers the extras
            // of this start.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private void grantSystemPage(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered in launch()
        }
        System.out.println("system page: " + intent.getAction() + ", granted");
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // Stands in for the user switching the overlay option on, so the app's canDrawOverlays
            // check passes from now on.
            ShadowSettings.setCanDrawOverlays(true);
        }
        // If the front activity opened the page for a result, it is answered with RESULT_OK and no
        // data so its result callback runs.
        ShadowActivity.IntentForResult forResult = shadowOf(front).getNextStartedActivityForResult();
        if (forResult != null) {
            shadowOf(front).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        }
    }

    private Activity start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        System.out.println("started activity: " + name + " " + intent.getExtras());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        Activity activity = controller.get();
        // As on Android, an activity that finishes in onCreate goes no further.
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            front = activity;
            // The snapshot is named by the simple class name: com.meldatia.app.bluef.MainActivity
            // gives MainActivity.
            snap(activity.getWindow().getDecorView(), name.substring(name.lastIndexOf('.') + 1));
        }
        // Returned even when it has finished, so launch() can still read a permission request made
        // during onCreate.
        return activity;
    }

    private void snap(View view, String name) throws Exception {
        // A view that was never laid out has zero width, and Bitmap.createBitmap rejects a zero
        // size, so such views are skipped.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The first capture of MainActivity would be target/screen-1-MainActivity.png; the target
        // directory must already exist.
        File file = new File("target/screen-" + (++shot) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
