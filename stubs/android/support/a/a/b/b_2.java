package android.support.a.a.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Stand-in for the support library's notification builder under the name FilterService calls.
 * Each member hands on to android.app.Notification.Builder.
 */
public class b_2 {

    private final Notification.Builder builder;

    public b_2(Context context, String channelId) {
        builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
    }

    /** Small icon. */
    public b_2 a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Content view. */
    public b_2 a(RemoteViews views) {
        builder.setContent(views);
        return this;
    }

    /** Priority. */
    public b_2 c(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** Content intent. */
    public b_2 a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Sound. */
    public b_2 a(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    /** Vibration pattern. */
    public b_2 a(long[] pattern) {
        builder.setVibrate(pattern);
        return this;
    }

    /** Defaults. */
    public b_2 b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
