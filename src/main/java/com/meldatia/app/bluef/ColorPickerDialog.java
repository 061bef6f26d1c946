/*
 * Lets the user choose an RGB color through three seek bars or a hex text field, with red, green
 * and blue fields as the single shared state. Seek bar moves reach onProgressChanged and hex entry
 * reaches applyHex; both update the fields, redraw the preview circle and refresh the readouts.
 * show() must run before any callback, because it inflates the layout and looks up every view
 * those callbacks use. The caller's listeners handle OK and "set default" and read the result with
 * getHexString.
 */
package com.meldatia.app.bluef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.languanghuyan.gkn.R;

import java.util.Locale;

public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener{
	public Activity activity;
    private int red, green, blue;
    private View dialogView;
    View colorView;
    SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    EditText hexField;
    private TextView rgbText;
    private DialogInterface.OnClickListener positiveListener, neutralListener;

    /**
     * Any component outside 0–255 becomes 0, so (300, 128, -1) starts as (0, 128, 0).
     */
    public ColorPickerDialog(Activity a, int r, int g, int b, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener) {
        activity = a;

        // initial color
        if(r >= 0 && r <= 255)
            red = r;
        else
            red = 0;
        if(g >= 0 && g <= 255)
            green = g;
        else
            green = 0;
        if(b >= 0 && b <= 255)
            blue = b;
        else
            blue = 0;
        
        this.positiveListener = positiveListener;
        this.neutralListener = neutralListener;
    }
    
    public void show() {
    	dialogView = View.inflate(activity, R.layout.color_picker, null);
		AlertDialog colorDialog = new AlertDialog.Builder(activity)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.custom_filter_color)
		.setView(dialogView)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNeutralButton(R.string.set_default, neutralListener)
		.setNegativeButton(android.R.string.cancel, null)	
		.create();
        
		colorView = dialogView.findViewById(R.id.colorView);
		redSeekBar = dialogView.findViewById(R.id.redSeekBar);
		greenSeekBar = dialogView.findViewById(R.id.greenSeekBar);
		blueSeekBar = dialogView.findViewById(R.id.blueSeekBar);
		hexField = dialogView.findViewById(R.id.txtHex);
		rgbText = dialogView.findViewById(R.id.txtRGB);
		
		// Views are looked up before listeners are attached and bars are set, because setProgress
		// calls onProgressChanged, which needs colorView, hexField and rgbText.
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);
		
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        
        final View clickGuard = dialogView.findViewById(R.id.clickGuard);
        clickGuard.setOnClickListener(new View.OnClickListener() {
        	// allow editing on demand to avoid showing the keyboard automatically
			@Override
			public void onClick(View v) {
				clickGuard.setVisibility(View.GONE);
		        hexField.setEnabled(true);
				// A new listener replaces the old one on each tap; any editor action, not only
				// enter, applies the typed text.
				hexField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// detect the enter button
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			            applyHex(v.getText().toString());
						return true;
					}
				});

		        hexField.requestFocus();
		        hexField.selectAll();
				showKeyboard(hexField);						
			}
		});     
		
        // Drawn directly as well, since setting a bar to the value it already holds, such as 0,
        // does not notify the listener.
        AppUtils.setCircleColor(colorView, Color.rgb(red, green, blue));
		updateReadouts();
		// Called before show() so its OnShowListener is in place when the dialog appears.
		AppUtils.fixDialogButtons(colorDialog);
		colorDialog.show();
    }
    
	// Show and hide the keyboard
	void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	void hideKeyboard(View v) {
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
    
    private void updateReadouts() {
		// Two uppercase hex digits per component: (255, 128, 0) becomes "FF8000".
		hexField.setText(String.format("%02x%02x%02x", red, green, blue).toUpperCase(Locale.US));
		rgbText.setText(Html.fromHtml(	
    			" (<font color='#990000'>" + red + "</font>, " 
    			+ "<font color='#00cc00'>" + green + "</font>, " 
    			+ "<font color='#0099ff'>" + blue + "</font>)"	));
    	
    }
    
    
    /**
     * Puts the field back to the current color, disables it and hides the keyboard.
     */
    void resetHexField() {
        updateReadouts();
		hexField.setEnabled(false);
		hideKeyboard(hexField);
    }


    private void applyHex(String hex) {
    	if(hex.isEmpty()) {
    		// revert empty input
    		resetHexField();
    		return;
    	}

    	// Short input is right-padded and longer input cut to six digits: "F8" becomes "F80000",
    	// giving red 248, green 0, blue 0. Non-hex text makes parseLong throw
    	// NumberFormatException, which is not caught here.
    	String paddedHex = hex + "00000";	// at least 6 chars
    	int paddedColor = (int)Long.parseLong(paddedHex.substring(0, 6), 16); 

        // apply the change in the text field
		red = (paddedColor >> 16) & 0xFF;
		green = (paddedColor >> 8) & 0xFF;
		blue = (paddedColor >> 0) & 0xFF;
		AppUtils.setCircleColor(colorView, Color.rgb(red, green, blue));
        // Each setProgress also calls onProgressChanged, which stores the same value again and
        // redraws.
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
		updateReadouts();
        resetHexField();
    }

    
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar.getId() == R.id.redSeekBar) {
        	red = progress;
        } else if(seekBar.getId() == R.id.greenSeekBar) {
        	green = progress;
        } else if(seekBar.getId() == R.id.blueSeekBar) {
        	blue = progress;
        }
        AppUtils.setCircleColor(colorView, Color.rgb(red, green, blue));
        updateReadouts();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	
	public String getHexString() {
    	// Lowercase digits, unlike the uppercase readout: (255, 128, 0) gives "#ff8000".
    	return "#" + String.format("%02x%02x%02x", red, green, blue);
	}
	
}
