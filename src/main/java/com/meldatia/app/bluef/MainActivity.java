/*
 * Runs the main screen of a screen color filter. It keeps the filter state in default
 * SharedPreferences: on/off, the selected slot, a custom color for each slot, and opacity.
 * Whenever that state changes it saves the packed color as FILTER_COLOR and starts FilterService.
 * A launch whose START_MODE extra is AUTO, ALARM, TOGGLE or SETTINGS applies the stored state and
 * finishes without building any UI. Any other launch builds the action-bar toggle, the color grid,
 * the opacity and system-brightness bars and the timer label. HALF_SCREEN is saved as true while
 * the screen is resumed and as false on pause or exit. Overlay and write-settings permission
 * screens are opened at most once at a time, guarded by flags that onActivityResult resets.
 */
package com.meldatia.app.bluef;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.tk.DService;
import com.languanghuyan.gkn.R;

import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static int writeSettingsRequest = 100;
	public static int overlayPermissionRequest = 101;

	private CheckBox widgetCheck, previewCheck;
	private CheckBox autoBrightCheck;
	int brightness;
	private ToggleButton filterToggle;
	private SeekBar opacitySeek;
	private SeekBar brightnessSeek;
	String filterColor;

	ColorPickerDialog colorDialog;
	Context context = this;

	SharedPreferences prefs;

	/**
	 * Default color for each grid slot. The array length sets the number of grid columns and the
	 * valid slot indexes for the FILTER_<i> override keys read by getFilterColor.
	 */
	String[] filterColors = { "#CBC0B5", "#FFFF00", "#000000", "#FF0000",
			"#7F3300", "#AAFF00" };
	String[] filterLabels = { " ", " ", " ", " ", " " };
	GridView filterGrid;
	private String textOn;
	private String textOff;
	private TextView timerText;
	// currently selected
	private boolean filterOn;
	/**
	 * Index of the selected slot in filterColors; loadSettings falls back to slot 4.
	 */
	int colorIndex;

    NotificationManager notificationManager;
    
	/**
	 * Opacity in percent, kept equal to the seek progress plus 5, so the range is 5..80;
	 * colorWithAlpha scales it to 0..255.
	 */
	int alpha;
	final int fullAlpha = 255;
	private boolean internalStart;
	/**
	 * Lowest brightness ever written; it is added to the brightness bar's progress, so progress 0
	 * gives brightness 1 and never 0.
	 */
	final int minBrightness = 1;
	/**
	 * EXIT_APP as read at launch; the stored flag is cleared once the full screen is shown.
	 */
	private boolean exitApp;
	String defaultTimer = "DEF";
	/**
	 * True while overlay permission was missing at launch; onPause and onResume skip their service
	 * restarts until onActivityResult clears it.
	 */
	private boolean overlayBlockedByService = false;

	@Override
	protected void onCreate(Bundle b) {
		// One-time migration of WIDGET_TYPE: 0 becomes a hidden small widget, 2 a shown large one,
		// and any other value a shown small one. The old key is then removed, so this block runs
		// only once.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// migrate the old WIDGET_TYPE setting
		if (prefs.contains("WIDGET_TYPE")) {
			int widgetType = prefs.getInt("WIDGET_TYPE", 0);
			if (widgetType == 0) {
				saveString("WIDGET_SIZE", "small");
				saveBoolean("SHOW_WIDGET", false);
			} else {
				saveString("WIDGET_SIZE", (widgetType == 2) ? "large" : "small");
				saveBoolean("SHOW_WIDGET", true);
			}
			prefs.edit().remove("WIDGET_TYPE").commit();
		}
		super.onCreate(b);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String mode = getIntent().getStringExtra("START_MODE");
		// PAUSE_MODE is consumed here (read, then cleared), so it affects only this launch.
		boolean pause = prefs.getBoolean("PAUSE_MODE", false);
		if (pause)
			saveBoolean("PAUSE_MODE", false);
		exitApp = prefs.getBoolean("EXIT_APP", false);
		if (mode != null) {
			// With EXIT_APP set and no pause pending, these launches finish without touching the
			// filter. Otherwise AUTO first recomputes FILTER_ON from the timer, and both modes
			// restart the service with HALF_SCREEN false.
			if (mode.equals("AUTO") || mode.equals("ALARM")) {
				// get rid of invocation
				if (exitApp && !pause) {
					finish();
					return;
				}
				if (mode.equals("AUTO"))
					applyTimerSchedule();
				applyStartMode(false);
				finish();
				return;
			} else if (mode.equals("TOGGLE")) {
				// toggle
				applyStartMode(true);
				finish();
				DService.startService(this);
				return;
			} else if (mode.equals("SETTINGS")) {
				// Reloads the saved values into fields so the service receives a FILTER_COLOR
				// built from current settings, then closes.
				loadSettings();
				restartFilterService();
				finish();
				return;
			} else if (mode.equals("INTERNAL")) {
				// Marks a start from the settings broadcast, so the timer is not reapplied further
				// down in onCreate.
				internalStart = true;
			}

		}
		saveBoolean("EXIT_APP", false);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);
		timerText = findViewById(R.id.txtTimer);
		opacitySeek = findViewById(R.id.seekOpacity);
		filterGrid = findViewById(R.id.gridFilter);
		widgetCheck = findViewById(R.id.chkWidget);
		previewCheck = findViewById(R.id.chkPreview);
		ActionBar actionBar = getActionBar();
		// DISPLAY_SHOW_CUSTOM is added so the toggle set by setCustomView is displayed.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		filterToggle = new ToggleButton(context);
		// The toggle's own on/off captions are reused as the start/stop labels in the timer text
		// and editor; a French locale replaces them.
		textOn = filterToggle.getTextOn().toString();
		textOff = filterToggle.getTextOff().toString();
		// check language
		if (Locale.getDefault().getLanguage().startsWith("fr")) {
			textOn = "Début";
			textOff = "Fin";
		}
		// Loads the saved values before setChecked, so the toggle reflects FILTER_ON.
		loadSettings();
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		filterToggle.setLayoutParams(lp);
		filterToggle.setChecked(filterOn);
		AppUtils.styleToggleButton(filterToggle);
		actionBar.setCustomView(filterToggle);
		filterToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state becomes the new FILTER_ON, and the service is restarted so the
				// color is rebuilt (0 when off).
				filterOn = filterToggle.isChecked();
				AppUtils.styleToggleButton(filterToggle);
				saveBoolean("FILTER_ON", filterOn);
				restartFilterService();
			}
		});
		// A maximum of 75 plus the +5 offset keeps alpha within 5..80.
		opacitySeek.setMax(75);
		loadSettings();
		refreshFilterViews();
		filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				selectColor(position);
			}
		});
		filterGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						selectColor(position);
						// A long press selects the slot first, then opens the picker on that same
						// slot.
						showColorPicker(position);
						return true;
					}
				});
		opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// For example, progress 30 gives alpha 35, the default.
				alpha = progress + 5;
				saveInt("ALPHA", alpha);
				// Sends an UPDATE_COLOR start to the service on every change while dragging.
				pushFilterColor();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				pushFilterColor();
			}
		});
		brightnessSeek = findViewById(R.id.seekBrightness);
		// Progress 0..254 plus minBrightness maps to brightness 1..255.
		brightnessSeek.setMax(fullAlpha - minBrightness); // avoid all blackness
		// Stays 1 if the system value can't be read, which puts the bar at progress 0.
		brightness = 1;
		try {
			brightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		autoBrightCheck = findViewById(R.id.chkAutoBright);
		autoBrightCheck.setChecked(isAutoBrightness());
		brightnessSeek.setProgress(brightness - minBrightness);
		brightnessSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Asks for write-settings permission as a drag starts; without it the
						// writes in setScreenBrightness throw and are swallowed.
						ensureWriteSettings();
					}
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setScreenBrightness(progress + minBrightness);
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		// preview filter if it is available
		saveBoolean("HALF_SCREEN", true);
		// auto-start timer if invoked at internal app reset
		if (exitApp && !internalStart)
			applyTimerSchedule();
		checkXiaomiAutoStart();

		// Without overlay permission, a guard view is shown; 2 s later a non-cancellable dialog
		// whose OK opens the permission screen replaces it. With permission, the service starts
		// right away.
		if (!hasOverlayPermission()) {
			overlayBlockedByService = true;
			View clickGuard = findViewById(R.id.clickGuard);
			clickGuard.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setIcon(R.drawable.ic_launcher)
							.setTitle(R.string.app_name)
							.setMessage(R.string.permission_required)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ensureOverlayPermission();
										}
									})
							.show();
					findViewById(R.id.clickGuard).setVisibility(View.GONE);
				}
			}, 2000);
		} else {
			restartFilterService();
		}
		// Reschedules the timer alarm on every full launch.
		AppUtils.scheduleTimer(prefs, this);
	}

	/**
	 * Returns true below API 23 or when permission is held. Otherwise it opens the system screen
	 * once, until onActivityResult clears the flag, and returns false.
	 */
	public boolean ensureWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			if (!writeSettingsRequested) {
				writeSettingsRequested = true;
				startActivityForResult(new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
								.parse("package:" + getPackageName())),
						writeSettingsRequest);
			}
			return false;
		}
		return true;
	}

	boolean writeSettingsRequested = false;
	boolean overlayRequested = false;

	private boolean hasOverlayPermission() {
		// Below API 23 this always reports the permission as held.
		return !(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this));
	}

	/**
	 * Same pattern as ensureWriteSettings: it returns whether the permission is held, and opens
	 * the request screen at most once while no result has come back.
	 */
	public boolean ensureOverlayPermission() {
		if (!hasOverlayPermission()) {
			if (!overlayRequested) {
				overlayRequested = true;
				startActivityForResult(new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName())),
						overlayPermissionRequest);
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == overlayPermissionRequest) {
			// Checks the permission 1 s after returning. Both flags are cleared whatever the
			// outcome; when granted, it also asks for write-settings permission and restarts the
			// service.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					overlayRequested = false;
					overlayBlockedByService = false;
					if (!Settings.canDrawOverlays(context)) {
						showToast(getString(R.string.no_filter_permission));
					} else {
						ensureWriteSettings();
						restartFilterService();
					}
				}
			}, 1000);
		} else if (requestCode == writeSettingsRequest) {
			// Clearing the flag lets the next brightness drag ask again.
			writeSettingsRequested = false;
			if (!Settings.System.canWrite(this)) {
				showToast(getString(R.string.no_settings_permission));
			}
		}
	}
	
	/**
	 * Reports false when the mode can't be read.
	 */
	protected boolean isAutoBrightness() {
		boolean automatic = false;
		try {
			automatic = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Exception e) {
		}
		return automatic;

	}
	/**
	 * Writes the brightness mode, then reapplies the brightness shown on the bar.
	 */
	public void chkAutoBrightClicked(View v) {
		setAutoBrightnessMode(autoBrightCheck.isChecked());
		setScreenBrightness(brightnessSeek.getProgress() + minBrightness);
	}

	/**
	 * Stores the slot, moves the grid highlight, and pushes the new color to the service.
	 */
	protected void selectColor(int pos) {
		colorIndex = pos;
		filterColor = getFilterColor(colorIndex);
		saveInt("COLOR_INDEX", colorIndex);
		((ColorGridAdapter) filterGrid.getAdapter())
				.setSelectedIndex(colorIndex);
		pushFilterColor();
	}

	/**
	 * Set when leaving for SettingsActivity, so onPause keeps HALF_SCREEN as it is and does not
	 * restart the service.
	 */
	private boolean settingsOpened = false;

	@Override
	protected void onPause() {
		super.onPause();
		if (overlayBlockedByService)
			return;
		// Leaving the screen saves HALF_SCREEN as false and restarts the service.
		if (!settingsOpened) {
			saveBoolean("HALF_SCREEN", false);
			restartFilterService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (overlayBlockedByService)
			return;
		// Returning to the screen saves HALF_SCREEN as true and restarts the service.
		saveBoolean("HALF_SCREEN", true);
		restartFilterService();
	}

	public void settingsClicked(View v) {
		settingsOpened = true;
		startActivity(new Intent(context, SettingsActivity.class));
		// This screen closes after starting the settings screen.
		finish();
	}

	/**
	 * Asks Xiaomi users once to add the app to the auto-start list
	 */
	private void checkXiaomiAutoStart() {
		// The flag is saved before the manufacturer check, so this runs only once on any device,
		// and the dialog appears at most once.
		if (prefs.getBoolean("XIAOMI_FIX", false))
			return;
		saveBoolean("XIAOMI_FIX", true);
		// detect Xiaomi phone
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
			new AlertDialog.Builder(context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.add_to_auto_start)
					.setMessage(
							String.format(
									getString(R.string.xiaomi_phone_detected),
									getString(R.string.app_name)))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// Opens the maker's auto-start manager by explicit
										// component; any exception, such as the screen being
										// absent, ends in a toast.
										Intent intent = new Intent();
										intent.setComponent(new ComponentName(
												"com.miui.securitycenter",
												"com.miui.permcenter.autostart.AutoStartManagementActivity"));
										startActivity(intent);
									} catch (Exception e) {
										showToast(getString(R.string.unable_to_open_mi));
									}
								}
							}).setNegativeButton("CANCEL", null).show();
		}
	}

	/**
	 * Returns the slot's saved custom color, or its default; i must lie within 0..5 to index
	 * filterColors.
	 */
	private String getFilterColor(int i) {
		return prefs.getString("FILTER_" + i, filterColors[i]);
	}

	private String[] getFilterColors() {
		String[] f = new String[filterColors.length];
		for (int i = 0; i < filterColors.length; i++) {
			f[i] = getFilterColor(i);
		}
		return f;
	}

	/**
	 * Defaults when nothing is saved: filter on, alpha 35, slot 4.
	 */
	private void loadSettings() {
		filterOn = prefs.getBoolean("FILTER_ON", true);
		alpha = prefs.getInt("ALPHA", 35);
		colorIndex = prefs.getInt("COLOR_INDEX", 4);
		filterColor = getFilterColor(colorIndex);
	}
	
	protected void showColorPicker(final int i) {
		// A saved value that fails to parse falls back to the slot's default color.
		int c = parseColorOrFallback(getFilterColor(i), filterColors[i]);
		colorDialog = new ColorPickerDialog(this, Color.red(c), Color.green(c),
				Color.blue(c), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						colorIndex = i;
						saveInt("COLOR_INDEX", colorIndex);

						// OK stores the picked hex as this slot's custom color and rebuilds the
						// grid adapter so the swatch redraws.
						filterColor = colorDialog.getHexString();
						saveString("FILTER_" + colorIndex, filterColor);

						filterGrid.setAdapter(new ColorGridAdapter(context, getFilterColors(), colorIndex));
						pushFilterColor();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The other button resets the slot by removing its FILTER_<i> override, so
						// getFilterColor returns the default again.
						colorIndex = i;
						saveInt("COLOR_INDEX", colorIndex);
						filterColor = filterColors[colorIndex];
						prefs.edit().remove("FILTER_" + colorIndex).commit();
						filterGrid.setAdapter(new ColorGridAdapter(context, getFilterColors(), colorIndex));
						pushFilterColor();
					}
				});
		colorDialog.show();
	}

	public void editClicked(View v) {
		showColorPicker(colorIndex);
	}

	private void updateWidgetCheck() {
		// SHOW_WIDGET counts as true when unset.
		widgetCheck.setChecked(prefs.getBoolean("SHOW_WIDGET", true));
	}

	public void widgetClicked(View v) {
		saveBoolean("SHOW_WIDGET", !prefs.getBoolean("SHOW_WIDGET", true));
		updateWidgetCheck();
		restartFilterService();
	}

	/**
	 * Returns 0 (fully transparent) while the filter is off. Otherwise alpha percent maps to
	 * 0..255 with integer division: 35 gives 35*255/100 = 89.
	 */
	private int colorWithAlpha(String colorRGB, int alpha) {
		if (!filterOn)
			return 0;
		int c = Color.parseColor(colorRGB);
		return Color.argb(alpha * 255 / 100, Color.red(c), Color.green(c),
				Color.blue(c));
	}

	private int parseColorOrFallback(String color, String fallback) {
		try {
			return Color.parseColor(color);
		} catch (Exception e) {
			return Color.parseColor(fallback);
		}
	}

	private void refreshFilterViews() {
		filterToggle.setChecked(filterOn);
		AppUtils.styleToggleButton(filterToggle);
		// Inverse of the +5 offset applied in the opacity listener.
		opacitySeek.setProgress(alpha - 5);
		filterGrid.setNumColumns(filterColors.length);
		filterGrid.setAdapter(new ColorGridAdapter(this, getFilterColors(), colorIndex));
		updateTimerLabel();
		updateWidgetCheck();
		updatePreviewCheck();
	}

	/**
	 * TIMER holds "from-to" as two TimeOfDay strings. An empty value shows the "timer off" text in
	 * red; otherwise the start time shows in green and the stop time in red.
	 */
	private void updateTimerLabel() {
		String timer = prefs.getString("TIMER", "");
		if (timer.equals("")) {
			timerText.setText(Html.fromHtml("<font color='#990000'>"
					+ getString(R.string.timer_off) + "</font>"));
		} else {
			String[] times = timer.split("-");
			TimeOfDay fr = new TimeOfDay(times[0]);
			TimeOfDay to = new TimeOfDay(times[1]);
			timerText
					.setText(Html
							.fromHtml("<font color='#006600'>"
									+ textOn
									+ " "
									+ fr.formatTime(context)
									+ "</font>&nbsp;&nbsp;|&nbsp;&nbsp;<font color='#990000'>"
									+ textOff + " " + to.formatTime(context)
									+ "</font>"));
		}
	}

	/**
	 * With a timer set, FILTER_ON becomes whether the current time lies inside the range. The
	 * toggle is null on headless launches, so it is only updated when it exists.
	 */
	private void applyTimerSchedule() {
		String timer = prefs.getString("TIMER", "");
		if (!timer.isEmpty()) {
			String[] times = timer.split("-");
			filterOn = AppUtils.isInTimerRange(new TimeOfDay(times[0]), new TimeOfDay(times[1]));
			saveBoolean("FILTER_ON", filterOn);
			if (filterToggle != null) {
				filterToggle.setChecked(filterOn);
				AppUtils.styleToggleButton(filterToggle);
			}
		}
	}

	/**
	 * Any failure, such as missing write permission, is swallowed.
	 */
	private void setAutoBrightnessMode(boolean b) {
		try {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					b ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
		}

	}

	private void setScreenBrightness(int b) {
		try {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, b);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The window brightness takes b scaled to 0..1 (128 gives about 0.50). It sits in the
			// same try as the system write, so it is skipped when that write throws.
			lp.screenBrightness = b / 255.0f;
			getWindow().setAttributes(lp);
		} catch (Exception e) {
		}
	}

	private String formatTime(TimeOfDay ts) {
		return ts.formatTime(context);
	}

	/**
	 * The tapped view's tag holds its TimeOfDay string; the 24-hour picker writes the chosen time
	 * back into both the text and the tag. The title shows the start label for txtFrom and the
	 * stop label otherwise.
	 */
	public void pickTime(View v) {
		final TextView timeView = (TextView) v;
		TimeOfDay t = new TimeOfDay(timeView.getTag().toString());
		TimePickerDialog tp = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(
							TimePicker timePicker, int h, int m) {
						setTimeText(timeView, new TimeOfDay(defaultTimer, h, m));
					}
				}, t.getHour(), t.getMinute(), true);
		View title = View.inflate(context, R.layout.auto_title, null);
		TextView txtTitle = title.findViewById(R.id.txtAutoTitle);
		txtTitle.setText((v.getId() == R.id.txtFrom) ? textOn : textOff);
		tp.setCustomTitle(title);
		tp.show();
	}

	private void setTimeText(TextView timeView, TimeOfDay t) {
		timeView.setText(formatTime(t));
		timeView.setTag(t.toString());
	}

	protected boolean timerChanged = false;

	/**
	 * Opens the timer editor, prefilled with 18:00 to 06:00 when no timer is saved. OK rejects
	 * equal start and stop times with a toast and reopens the editor (the view argument is
	 * unused). Otherwise it saves TIMER and schedules the alarm. Disable removes TIMER and cancels
	 * the alarm.
	 */
	public void txtTimerClicked(View v) {
		ScrollView timeDlg = (ScrollView) View.inflate(context,
				R.layout.time_editor, null);
		final TextView txtFrom = timeDlg.findViewById(R.id.txtFrom), txtTo = timeDlg.findViewById(R.id.txtTo);
		TextView txtAutoOn = timeDlg.findViewById(R.id.txtAutoOn);
		TextView txtAutoOff = timeDlg.findViewById(R.id.txtAutoOff);
		txtAutoOn.setText(textOn);
		txtAutoOff.setText(textOff);
		String timer = prefs.getString("TIMER", "");
		if (timer.equals("")) {
			setTimeText(txtFrom, new TimeOfDay(defaultTimer,18,0)); // 6pm
			setTimeText(txtTo, new TimeOfDay(defaultTimer,6,0)); // 6am
		} else {
			String[] times = timer.split("-");
			setTimeText(txtFrom, new TimeOfDay(times[0]));
			setTimeText(txtTo, new TimeOfDay(times[1]));
		}
		AlertDialog dlg = new AlertDialog.Builder(context)
				.setTitle(R.string.set_active_period).setIcon(R.drawable.ic_launcher)
				.setView(timeDlg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String fr = txtFrom.getTag().toString();
						String to = txtTo.getTag().toString();
						if (fr.equals(to)) {
							showToast(getString(R.string.start_and_stop_time));
							txtTimerClicked(null);
						} else {
							saveString("TIMER", fr + "-" + to);
							updateTimerLabel();
							timerChanged = true;
							AppUtils.scheduleTimer(prefs, context);
						}
					}
				})
				.setNeutralButton(R.string.disable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().remove("TIMER").commit();
						updateTimerLabel();
						timerChanged = true;
						AppUtils.cancelTimer(context);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		AppUtils.fixDialogButtons(dlg);
		dlg.show();
	}

	/**
	 * Reloads the saved state, saves HALF_SCREEN as false, optionally flips FILTER_ON, and
	 * restarts the service.
	 */
	private void applyStartMode(boolean toggle) {
		loadSettings();
		saveBoolean("HALF_SCREEN", false);
		if (toggle) {
			filterOn = !filterOn;
			saveBoolean("FILTER_ON", filterOn);
		}
		restartFilterService();
	}

	/**
	 * Saves the packed color like restartFilterService does, but adds UPDATE_COLOR to the start
	 * intent. Both start the service only when overlay permission is held.
	 */
	private void pushFilterColor() {
		saveInt("FILTER_COLOR", colorWithAlpha(filterColor, alpha));
		Intent intent = new Intent(getApplicationContext(), FilterService.class);
		intent.putExtra("UPDATE_COLOR", true);
		if (ensureOverlayPermission())
			startService(intent);

	}

	private void restartFilterService() {
		saveInt("FILTER_COLOR", colorWithAlpha(filterColor, alpha));
		if (ensureOverlayPermission())
			startService(new Intent(getApplicationContext(),
					FilterService.class));
	}

	/**
	 * Back press: the timer is applied only if it was edited during this session, then the service
	 * is restarted as on a headless launch.
	 */
	private void exitApp() {
		if (timerChanged)
			applyTimerSchedule();
		applyStartMode(false);
		finish();
	}

	public void doNothing(View v) {
	}

	// ----------------------------------------

	private boolean allowHalfScreen = false;

	public void previewClicked(View v) {
		// allowHalfScreen still holds the value from before this click until updatePreviewCheck
		// re-reads it, so a preview being turned on reads false here.
		saveBoolean("ALLOW_HALF_SCREEN", !allowHalfScreen);
		// Turning the preview on while the filter is off also switches the filter on.
		if (!allowHalfScreen && !filterOn) { // activate filter
			filterOn = !filterOn;
			filterToggle.setChecked(filterOn);
			AppUtils.styleToggleButton(filterToggle);
			saveBoolean("FILTER_ON", filterOn);
		}
		updatePreviewCheck();
		restartFilterService();
	}

	private void updatePreviewCheck() {
		allowHalfScreen = prefs.getBoolean("ALLOW_HALF_SCREEN", false);
		previewCheck.setChecked(allowHalfScreen);
	}

	private void showToast(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}

	// ----------------------------------------
	private void saveString(String key, String value) {
		// Each helper writes with commit, so the value is stored before the next line, for example
		// before starting the service.
		prefs.edit().putString(key, value).commit();
	}

	private void saveBoolean(String key, Boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	private void saveInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

}
