/*
 * A Preference row drawn with a solid dark red background, a white bold title that may wrap over
 * several lines, and a white summary.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomColorPreference extends Preference {

    public CustomColorPreference(Context ctx) {
        super(ctx);
    }

    public CustomColorPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The styling is applied to whatever view super returns, including a recycled convertView,
        // so every bind repaints the row the same way.
        View v = super.getView(convertView, parent);
        v.setBackgroundColor(0xffaa0000);
        TextView title = v.findViewById(android.R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Lets long titles wrap onto more lines instead of being cut off on one line.
        title.setSingleLine(false);
        TextView summary = v.findViewById(android.R.id.summary);
        summary.setTextColor(Color.WHITE);
        return v;
    }

}
