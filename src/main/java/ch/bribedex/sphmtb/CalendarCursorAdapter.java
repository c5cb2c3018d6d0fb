/*
 * Fills list rows from a calendar cursor by hand instead of through SimpleCursorAdapter's
 * automatic binding. getView uses the cursor, layout and from/to arrays saved by the constructor.
 * It moves to the row, shows the from[2] column in view to[2], and turns the from[1] seconds
 * timestamp into a zero-padded date in to[0] and a time in to[1], so both arrays need at least
 * three entries.
 */
package ch.bribedex.sphmtb;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarCursorAdapter extends SimpleCursorAdapter {
	// This adapter is used to manually set all text strings, especially the
	// correct date
	private Cursor c;
	private Context context;
	private int layout;
	private String[] from;
	private int[] to;

	public CalendarCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.layout = layout;
		this.from = from;
		this.to = to;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View view = inView;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layout, null);
		}

		c.moveToPosition(pos);
		// Get values
		String txt_name = c.getString(c.getColumnIndexOrThrow(from[2]));
		long date_long = c.getLong(c.getColumnIndexOrThrow(from[1]));
		((TextView) view.findViewById(to[2])).setText(txt_name);

		// Get date as long unix time, and convert to string
		Calendar calendar = Calendar.getInstance();
		// The column holds seconds, so multiplying by ONE_SECOND (1000) gives milliseconds,
		// computed in long; the device's default time zone applies.
		calendar.setTimeInMillis(date_long * Constants.ONE_SECOND);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so the +1 makes January show as 1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String monthString = Integer.toString(month);
		String dayString = Integer.toString(day);
		String yearString = Integer.toString(year);
		String hourString = Integer.toString(hour);
		String minuteString = Integer.toString(minute);
		// Values under 10 get a leading zero, so day 5, month 3, hour 9 and minute 7 show as
		// 05/03/year and 09:07; the year is never padded.
		if (month < 10) 			monthString = "0" + Integer.toString(month);
		if (day < 10) 				dayString = "0" + Integer.toString(day);
		if (hour < 10) 				hourString = "0" + Integer.toString(hour);
		if (minute < 10) 			minuteString = "0" + Integer.toString(minute);
		String date_string = dayString + "/" + monthString + "/" + yearString;
		String time_string = hourString + ":" + minuteString;
		((TextView) view.findViewById(to[0])).setText(date_string);
		((TextView) view.findViewById(to[1])).setText(time_string);

		// Even rows get the light drawable and odd rows the dark one; it is set on every call
		// because a recycled view keeps the previous row's background.
		if ((pos % 2) == 0) view.setBackgroundResource(R.drawable.listitem_light_selected);
		else view.setBackgroundResource(R.drawable.listitem_dark_selected);

		return view;
	}
}
