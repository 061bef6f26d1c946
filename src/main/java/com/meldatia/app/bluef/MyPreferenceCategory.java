/*
 * Keeps standard category grouping and passes the header view it generates through
 * AppUtils.makeTitleSingleLine.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes single line text for PreferenceCategory
 */
public class MyPreferenceCategory extends PreferenceCategory {

	public MyPreferenceCategory(Context context) {
		super(context);
	}
	
	public MyPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The framework-built header is passed through the helper before it is returned.
		return AppUtils.makeTitleSingleLine(super.getView(convertView, parent));
	}
}
