/*
 * Keeps the standard checkbox behavior and only passes the row view through
 * AppUtils.makeTitleSingleLine before returning it.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes single line text for CheckBoxPreference
 */
public class MyCheckBoxPreference extends CheckBoxPreference {

	public MyCheckBoxPreference(Context context) {
		super(context);
	}
	
	public MyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The framework-built row is passed through the helper before it is returned.
		return AppUtils.makeTitleSingleLine(super.getView(convertView, parent));
	}
}
