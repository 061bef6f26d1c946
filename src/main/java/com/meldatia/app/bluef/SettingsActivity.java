/*
 * Settings screen built from the preferences XML, with click handlers that open system
 * notification settings, MIUI auto-start settings, exit or pause mode. It keeps the summaries of
 * the widget list preferences in step with their values. While visible it stores HALF_SCREEN as
 * true and refreshes the widget. Leaving it in any way other than opening notification settings
 * stores false, returns to MainActivity with "INTERNAL" and finishes; the openingSystemSettings
 * flag carries that choice from the click handler to onPause.
 */
package com.meldatia.app.bluef;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import com.languanghuyan.gkn.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	boolean initialized = false;
	/**
	 * Holds this activity for the anonymous listeners, where this names the listener instead.
	 */
	Context context = this;
	private SharedPreferences prefs;
	/**
	 * Each key must name a ListPreference in the XML, or the cast in updateSummary throws.
	 */
	String[] widgetPrefKeys = new String[] { "WIDGET_SIZE", "WIDGET_CLICK", "WIDGET_LONG_CLICK", "WIDGET_DOUBLE_CLICK" };
	
	protected boolean openingSystemSettings = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
           
        // show application version on the title bar
		try {
			// getPackageInfo can throw NameNotFoundException; the default title is then kept.
			String title = getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			setTitle(title);
		} catch (Exception e) { }

		//open the system notification settings
		findPreference("HIDE_NOTIFICATIONS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
		        // API 26 and up use EXTRA_APP_PACKAGE; 21–25 use the "app_package" and "app_uid"
		        // extras; older versions open the app details page and show a toast.
		        if (android.os.Build.VERSION.SDK_INT > 25) {
		            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
		            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		            intent.putExtra("app_package", context.getPackageName());
		            intent.putExtra("app_uid", context.getApplicationInfo().uid);
		        } else {
		            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.setData(Uri.parse("package:" + context.getPackageName()));
		        	Toast.makeText(context, R.string.click_notification, Toast.LENGTH_SHORT).show();
		        }
		        // Set before startActivity, because opening settings pauses this screen and
		        // onPause would otherwise send the user back to MainActivity.
		        openingSystemSettings = true;
		        context.startActivity(intent);
		        return false;
		    }
		});  
		
	    Preference autoStartPreference = findPreference("XIAOMI_AUTO_START");
	    if(Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {	
	    	//Open the MIUI auto start settings
			autoStartPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
			    	Intent intent = new Intent();
					try {
						// If that activity does not exist, startActivity throws
						// ActivityNotFoundException and the toast is shown instead.
						intent.setComponent(new ComponentName("com.miui.securitycenter", 
							"com.miui.permcenter.autostart.AutoStartManagementActivity"));
				    	startActivity(intent); 
					} catch (Exception e) {
						Toast.makeText(context, R.string.unable_to_open_mi, Toast.LENGTH_SHORT).show();
					} 
			        return false;
			    }
			});  
	    } else {
	    	//remove autoStartPreference from the UI if the device is not a Xiaomi
	    	getPreferenceScreen().removePreference(autoStartPreference);
	    }

	    // Exit button
	    findPreference("CLEAR_AND_EXIT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	new AlertDialog.Builder(context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(String.format(getString(R.string.confirm_exit), getString(R.string.app_name)))
					.setMessage(R.string.exit_message)
					.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// commit() stores EXIT_APP synchronously before System.exit ends the
							// process.
							prefs.edit().putBoolean("EXIT_APP", true).commit();
							context.stopService(new Intent(context, FilterService.class));
							finish();
							System.exit(0);
						}
				    })
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		    	return true;
		    }
	    });  

	    
	    // Pause filtering button
	    findPreference("PAUSE_FILTER").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
		    @Override public boolean onPreferenceClick(Preference preference) {
		    	// enterPauseMode ends the process, so finish() is called before it.
		    	finish();

		    	// stop service and close app
				AppUtils.enterPauseMode(context, prefs);
		    		
		    	return true;
		    }
		});
		
	     
		
		// A null key refreshes all four summaries.
		refreshSummaries(null);
		// Assigned last; the handlers and lifecycle callbacks that use prefs all run after
		// onCreate returns.
		prefs = getPreferenceScreen().getSharedPreferences();
	}
	
	
	@Override
	public void onBackPressed() {
		startMainActivity("INTERNAL");
		finish();
	}
	
	
	// Detect settings changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// contains() tests whether the key appears within the joined string, so WIDGET_SIZE,
		// TRANSPARENT_WIDGET and DIAGONAL_PREVIEW each refresh the widget.
		if("WIDGET_SIZE|TRANSPARENT_WIDGET|DIAGONAL_PREVIEW".contains(key)) {
			FilterService.refreshWidget();
		}
		
		refreshSummaries(key);
	}


	/**
	 * A change to "WIDGET_CLICK" updates only that summary; keys outside widgetPrefKeys update
	 * none.
	 */
	void refreshSummaries(String key) {
		for(String prefKey : widgetPrefKeys) {
			if(key == null || prefKey.equals(key)) {
				updateSummary(prefKey); 
			}
		}
	}
	
	
	void updateSummary(String key) {
        @SuppressWarnings("deprecation")
		ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        pref.setSummary(pref.getEntry());
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared on return from system settings, so the next pause again leads back to
		// MainActivity.
		openingSystemSettings = false;
		prefs.registerOnSharedPreferenceChangeListener(this);
		// HALF_SCREEN is true only while this screen is in front; the widget refresh picks up the
		// new value.
		prefs.edit().putBoolean("HALF_SCREEN", true).commit();
		FilterService.refreshWidget();
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so no change events arrive while paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		// go back to the main screen unless we're opening the system settings
		if(!openingSystemSettings) {
			prefs.edit().putBoolean("HALF_SCREEN", false).commit();
			FilterService.refreshWidget();
			startMainActivity("INTERNAL");		
			finish();
		}
		
		super.onPause();
	}

	
	private void startMainActivity(String startMode) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("START_MODE", startMode);
		context.startActivity(i);
	}
	

}
