/*
 * Acts as a plain Preference whose generated row view is passed through
 * AppUtils.makeTitleSingleLine.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes single line text for Preference
 */
public class MyPreference extends Preference {

	public MyPreference(Context context) {
		super(context);
	}
	
	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The framework-built row is passed through the helper before it is returned.
		return AppUtils.makeTitleSingleLine(super.getView(convertView, parent));
	}
}
