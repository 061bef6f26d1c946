/*
 * Keeps the standard list-choice behavior and routes each generated row view through
 * AppUtils.makeTitleSingleLine.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes single line text for ListPreference
 */
public class MyListPreference extends ListPreference {

	public MyListPreference(Context context) {
		super(context);
	}
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The framework-built row is passed through the helper before it is returned.
		return AppUtils.makeTitleSingleLine(super.getView(convertView, parent));
	}
}
