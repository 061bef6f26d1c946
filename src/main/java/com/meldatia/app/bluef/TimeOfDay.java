/*
 * Holds a labeled hour and minute. toString writes "label:hour:minute" and the String constructor
 * parses that form back. toMillis turns it into an instant on today's date, and formatTime renders
 * it in the device's 12- or 24-hour style.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeOfDay { 
	public static String SEPARATOR = ":";
	private String label;
	private int hour;
	private int minute;

	public TimeOfDay(String label, int hour, int min) {
		this.label = label;
		this.hour = hour;
		this.minute = min;
	}
	
	// label:hour:minute
	public TimeOfDay(String flat) {
		// "start:7:5" gives label "start", hour 7, minute 5; the label must not contain ':'.
		String[] fields = flat.split(":");
		label = fields[0];
		hour = Integer.parseInt(fields[1]);
		minute = Integer.parseInt(fields[2]);
	}
	
	public long toMillis() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, getHour());
		cal.set(Calendar.MINUTE, getMinute());
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	String padTwo(int number) {
		// 5 becomes "05" and 12 stays "12".
		return (number < 10 ? "0" : "") + number;
	}
	
	/**
	 * For 7:05 the result is "07:05" on a 24-hour device and a form such as "7:05 AM" otherwise;
	 * if parsing fails, the unformatted "7:05" is returned.
	 */
	public String formatTime(Context context) {
		String result = hour + ":" + padTwo(minute);

	    try {
			boolean is24format = DateFormat.is24HourFormat(context);
			SimpleDateFormat input = new SimpleDateFormat("H:mm");  
			Date t = input.parse(result);

			SimpleDateFormat output = new SimpleDateFormat(is24format ? "HH:mm" : "h:mm aa");  
			result = output.format(t);
		} catch (Exception e) { }
		
		return result;
	}

	@Override
	public String toString() {
		return this.label + ":" + this.hour + ":" + this.minute;
	}
	
	public int getHour() {
		return this.hour;
	}
	
	public int getMinute() {
		return this.minute;
	}
}
