/*
 * Static helpers shared by the app's screens and receivers. The timer helpers read the "TIMER"
 * preference, arm a daily pair of start and stop alarms, and test whether the current time falls
 * inside that window, all through TimeOfDay.toMillis, which gives today's instant at a given hour
 * and minute. Pause mode writes two flags, arms a single alarm five minutes out and then ends the
 * process. The rest are small view helpers for colored circles, toggle buttons, dialog buttons and
 * titles.
 */
package com.meldatia.app.bluef;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import com.languanghuyan.gkn.R;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class AppUtils {

	/**
	 * Cancels first, so a cleared or edited TIMER value never leaves the earlier alarms armed.
	 */
	static void scheduleTimer(SharedPreferences prefs, Context context) {
		cancelTimer(context);
		
		String pref = prefs.getString("TIMER", "");
		// An empty value means no timer; the alarms just cancelled stay off.
		if(pref.equals("")) return;
		
		// The value holds two TimeOfDay strings joined by "-", start first, such as
		// "s:22:0-e:7:30"; without a "-" the times[1] access throws.
		String[] times = pref.split("-");
		TimeOfDay start = new TimeOfDay(times[0]);
		TimeOfDay end = new TimeOfDay(times[1]);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, AlarmStartReceiver.class);
		// Start and stop both use request code 0, but their intents name different receiver
		// classes, so they are separate PendingIntents that cancelTimer can rebuild and match.
		PendingIntent startPI = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTriggerMillis(start), AlarmManager.INTERVAL_DAY, startPI);
		
		PendingIntent stopPI = PendingIntent.getBroadcast(context, 0, 
				new Intent(context, AlarmStopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTriggerMillis(end), AlarmManager.INTERVAL_DAY, stopPI);
	}
	
	/**
	 * Picks the next occurrence: at 23:00 a start of 22:00 is already past, so it moves to
	 * tomorrow's 22:00, one INTERVAL_DAY later.
	 */
	static long nextTriggerMillis(TimeOfDay tod) {
		long millis = tod.toMillis();		
		if(millis < System.currentTimeMillis()) {
			millis += AlarmManager.INTERVAL_DAY;
		}
		return millis;
	}
	

	/**
	 * Rebuilds intents equal to those in scheduleTimer (same receiver class, request code 0) so
	 * AlarmManager finds and cancels the armed alarms.
	 */
	static void cancelTimer(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, 
				new Intent(context, AlarmStartReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		am.cancel(PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmStopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	

	/**
	 * Compares against today's instants only. With 8:00–18:00 (e > s), now is inside only between
	 * them. With 22:00–7:00 the window wraps midnight, and now is outside only when after 7:00 and
	 * before 22:00, so 23:00 and 6:00 both count as inside. Equal start and end falls to the else
	 * branch, whose false case can never hold, so it returns true.
	 */
	static boolean isInTimerRange(TimeOfDay start, TimeOfDay end) {
		long now = System.currentTimeMillis();
		long s = start.toMillis();
		long e = end.toMillis();
	
		if(e > s) {
			if(now < s || now > e) {
				return false;	
			} else {
				return true;	// regular range
			}
		} else {
			if(now > e && now < s) {
				return false;	
			} else {
				return true;	// extended range over midnight
			}
		}
	}


	public static void setCircleColor(View view, int fillColor) {	
		// The view's background must be a GradientDrawable after this call, or the cast below
		// fails. mutate() keeps views loaded from the same resource from sharing one color.
		view.setBackgroundResource(R.drawable.circle);
		GradientDrawable shape = (GradientDrawable) view.getBackground().mutate();
		shape.setColor(fillColor);
	}

	public static void startMainActivity(Context context, String startMode) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.putExtra("START_MODE", startMode);
		// NEW_TASK lets non-Activity callers such as broadcast receivers start the activity;
		// SINGLE_TOP reuses an instance already on top instead of stacking another.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		context.startActivity(mainIntent);
	}


	public static void enterPauseMode(Context context, SharedPreferences prefs) {
		// commit() writes synchronously, so both flags are stored before System.exit below ends
		// the process.
		prefs.edit().putBoolean("EXIT_APP", true).commit();
		prefs.edit().putBoolean("PAUSE_MODE", true).commit();
	
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, PauseAlarmReceiver.class);
		// Fires once, 1000*60*5 = 300000 ms from now; PauseAlarmReceiver then restarts the app
		// only if PAUSE_MODE is still true.
		PendingIntent startPI = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000*60*5), startPI);
		
		context.stopService(new Intent(context, FilterService.class));
		System.exit(0);	// forcefully close the app
	}

	// clears the text and shows the state as the background
	public static void styleToggleButton(ToggleButton toggle) {
		toggle.setText("");
    	toggle.setBackgroundResource(toggle.isChecked() ? R.drawable.toggle_on : R.drawable.toggle_off);
	}

	/**
	 * Non-English locales only. The listener must be installed before show(), since the buttons
	 * exist only once the dialog is shown. It then gives the positive, negative and neutral
	 * buttons sentence-capitalized input type and lays out the positive button's parent
	 * horizontally. Any exception, such as a missing button or a parent that is not a
	 * LinearLayout, is swallowed and that button is left as it was.
	 */
	public static void fixDialogButtons(final AlertDialog dialog) {
	    Locale l = Locale.getDefault();
	    if(l.getLanguage().startsWith("en")) {
	    	return;  // nothing to fix for English
	    }
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				int[] buttons = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
				for(int i=0; i<buttons.length; ++i) {
					try {
						Button button = dialog.getButton(buttons[i]);
						button.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);	
						if(i == 0) {
							LinearLayout parent = (LinearLayout)button.getParent();
							parent.setOrientation(LinearLayout.HORIZONTAL);
						}	
					} catch(Exception e) {
					}
				}
			}
		});
	}
	
	/**
	 * The view must contain android.R.id.title; otherwise findViewById returns null and
	 * setSingleLine throws. The same view is returned so calls can be chained.
	 */
	public static View makeTitleSingleLine(View view) {
	    // allow the title to span multiple lines
	    TextView title = view.findViewById(android.R.id.title);
	    title.setSingleLine(false);
	    return view;
	}
	
}
