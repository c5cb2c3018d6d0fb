/*
 * Turns raw values into display text, mostly through Android string resources. Inputs include
 * durations in seconds, instants in milliseconds, and measurements in meters, meters per second,
 * watts, joules, kilograms and degrees Celsius. It also parses ISO 8601 timestamps and swaps date
 * strings between day-first and year-first order. The static SimpleDateFormat instances are the
 * only shared state: the two ISO formats are pinned to UTC in the static block, and the others
 * format in the device's default time zone. Many methods take an int unit selector where 0 chooses
 * metric and any other value imperial. NaN or infinite inputs generally give the value_unknown
 * resource.
 */
package ch.bribedex.sphmtb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import ch.bribedex.sphmtb.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class StringUtils
{
	/**
	 * Codes accepted by buildPopupHelpText; there are gaps in the values, so callers must pass
	 * these constants rather than a sequence index.
	 */
	public final static int HELP_POPUP_REC_START = 0;
	public final static int HELP_POPUP_REC_STOP = 1;
	public final static int HELP_POPUP_PAUSE_STOP = 11;
	
    /**
     * Writes a literal trailing Z, so it is only correct because the static block sets this
     * formatter to UTC.
     */
    private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * No time zone is set here, so the day, month and year follow the device's default zone;
     * formatDateLinedDMY and formatDateDMY share this instance.
     */
    private static final SimpleDateFormat DATE_FORMAT_DAY_MONTH_YEAR = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat DATE_FORMAT_READABLE_TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");
    /**
     * Parses only the seconds-precision prefix of an ISO timestamp; getTime matches whatever
     * follows with ISO_8601_EXTRAS.
     */
    private static final SimpleDateFormat ISO_8601_BASE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Matches the text left after ISO_8601_BASE stops parsing: an optional fraction (group 1),
     * then either Z, an offset sign with two-digit hours and minutes (groups 2 to 4), or nothing
     * at all.
     */
    private static final Pattern ISO_8601_EXTRAS = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
    
	/**
	 * Runs once when the class loads, before any method can use the two ISO formatters, so both
	 * interpret and print instants as UTC.
	 */
	static
    {	    
	    ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	    ISO_8601_BASE.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

	/**
	 * Private so the class is used only through its static methods.
	 */
	private StringUtils ()
    {
    }
	    
	/**
	 * Builds a localized help popup from a common title, the message chosen by popupHelpCode, and
	 * a common footer, with the platform line separator between them; any unknown code returns an
	 * empty string rather than the header and footer alone.
	 */
	public static String buildPopupHelpText(Context context, int popupHelpCode)
	{
		String strMessage = "";
		String stdHead = context.getString(R.string.tipsandtricks_popup_title) + System.getProperty("line.separator");
		String stdTail = System.getProperty("line.separator") + context.getString(R.string.tipsandtricks_popup_switch_off);
		
		switch (popupHelpCode)
		{
			case HELP_POPUP_REC_START:
				strMessage = stdHead +
					context.getString(R.string.tipsandtricks_popup_help_rec_start) + 
					stdTail;
				break;
			case HELP_POPUP_REC_STOP:
				strMessage = stdHead +
					context.getString(R.string.tipsandtricks_popup_help_rec_stop) + 
					stdTail;
				break;
			case HELP_POPUP_PAUSE_STOP:
				strMessage = stdHead +
					context.getString(R.string.tipsandtricks_popup_help_pause_stop) + 
					stdTail;
				break;
			default:
				break;
		}
		
		return strMessage;
	}

 // Hours:Minutes:Seconds (00:00:00)
 private static final int FMT_HMS = 0;

 // Hours:Minutes (00:00)
 private static final int FMT_HM = 1;

 // Minutes:Seconds (00:00)
 private static final int FMT_MS = 2;

 // If Hours > 0 then Hours:Minutes:Seconds (00:00:00) else Minutes:Seconds (00:00)
 private static final int FMT_HMS_MS = 3;

	/**
	 * Format time in a String
	 * @param time Time in seconds
	 * @return "HH:MM:SS"
	 */
 public static String formatStandardTime(long time, int format)
 {
  // Treats the seconds as an instant after the epoch in a UTC calendar and reads the fields back,
  // so hours wrap at 24: 3725 gives 01:02:05, and 90000 (25 hours) gives 01:00:00.
  Calendar myCalendar = Calendar.getInstance();
  myCalendar.setTimeZone( TimeZone.getTimeZone("UTC") );
  myCalendar.setTimeInMillis(time * 1000);

  String strHrs = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));
  if (strHrs.length() == 1) {
   strHrs = "0" + strHrs;
  }

  String strMin = Integer.toString(myCalendar.get(Calendar.MINUTE));
  if (strMin.length() == 1) {
   strMin = "0" + strMin;
  }

  String strSec = Integer.toString(myCalendar.get(Calendar.SECOND));
  if (strSec.length() == 1) {
   strSec = "0" + strSec;
  }

  String strRet = "";
  switch (format)
  {
   case FMT_HMS:
    strRet = strHrs + ":" + strMin + ":" + strSec;
    break;
   case FMT_HM:
    strRet = strHrs + ":" + strMin;
    break;
   case FMT_MS:
    strRet = strMin + ":" + strSec;
    break;
   case FMT_HMS_MS:
    // In FMT_HMS_MS the hours appear only when they are not zero, so 3725 gives 01:02:05 and 125
    // gives 02:05; an unknown format returns an empty string.
    if (strHrs.equals("00")) {
     strRet = strMin + ":" + strSec;
    } else {
     strRet = strHrs + ":" + strMin + ":" + strSec;
    }
    break;
  }

  return strRet;
 }
	
	 /**
	  * Format time
	  * @param time Time in seconds
	  * @return "HH:MM:SS"
	  */
	@SuppressLint("DefaultLocale")
	public static String formatDurationTime(long time, int format)
	{
		String strRet = "";
		if (time > 0)
		{
			// Uses plain arithmetic, so hours are not capped at 24; for 3725 seconds, lHrs is 1,
			// lMin is 125 / 60 = 2 and lSec is 5, giving 01:02:05.
			long lHrs = time / 3600;
			String strHrs = String.valueOf(lHrs);
			if (lHrs < 10)
			{
				strHrs = "0" + strHrs;
			}
			long lMin = (time % 3600) / 60;
			String strMin = String.valueOf(lMin);
			if (lMin < 10)
			{
				strMin = "0" + strMin;
			}
			long lSec = (time % 3600) % 60;
			String strSec = String.valueOf(lSec);
			if (lSec < 10)
			{
				strSec = "0" + strSec;
			}
	
			switch (format)
			{
				case FMT_HMS:
					strRet = strHrs + ":" + strMin + ":" + strSec;
					break;
				case FMT_HM:
					strRet = strHrs + ":" + strMin;
					break;
				case FMT_MS:
				{
					// Minutes are not limited to the hour here
					long lTotalMin = time / 60;
					// For 3725 seconds this gives 62, so FMT_MS returns 62:05 instead of dropping
					// the hour.
					String strTotalMin = String.valueOf(lTotalMin);
					if (lTotalMin < 10)
					{
						strTotalMin = "0" + strTotalMin;
					}
					strRet = strTotalMin + ":" + strSec;
					break;
				}
				case FMT_HMS_MS:
					if (lHrs > 0) {
						strRet = strHrs + ":" + strMin + ":" + strSec;
					} else {
						strRet = strMin + ":" + strSec;
					}
					break;
				default:
					strRet = strHrs + ":" + strMin + ":" + strSec;
					break;
			}
		}
		else
		{
			// Zero or negative durations skip the arithmetic and return zeros of the width that
			// format would use; any unknown format falls back to the three-part form.
			switch (format)
			{
				case FMT_HM:
				case FMT_MS:
				case FMT_HMS_MS:
					strRet = "00:00";
					break;
				default:
					strRet = "00:00:00";
					break;
			}
		}
		
		return strRet;
	}
	
	/**
	 * Format crono time
	 * @param timeInput Time to format in seconds
	 * @return 'hh/mm/ss'
	 */
	public static String[] formatCronoTimeArray(long timeInput)
	{
		// These defaults stay when timeInput is zero or negative, so the caller always gets three
		// two-character strings.
		String strHrs = "00";
		String strMin = "00";
		String strSec = "00";

		if (timeInput > 0)
		{				
	        // Time calculator
			Calendar myCalendar = Calendar.getInstance();
			// Uses the same UTC-calendar method as formatStandardTime, so hours wrap after 24.
			myCalendar.setTimeZone( TimeZone.getTimeZone("UTC") );
			myCalendar.setTimeInMillis( 1000 * timeInput);
			
			strHrs = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));
			strMin = Integer.toString(myCalendar.get(Calendar.MINUTE));
			strSec = Integer.toString(myCalendar.get(Calendar.SECOND));
	
			if (strHrs.length() == 1)
			{
				strHrs = "0" + strHrs;
			}
			if (strMin.length() == 1)
			{
				strMin = "0" + strMin;
			}
			if (strSec.length() == 1)
			{
				strSec = "0" + strSec;
			}
		}
		
		// The order is hours, minutes, seconds; formatCronoTime and other callers index into this
		// array by that position.
		String[] timeOutput = new String[3];
		timeOutput[0] = strHrs;
		timeOutput[1] = strMin;
		timeOutput[2] = strSec;

		return timeOutput;
	}
	
	/**
	 * Format crono time
	 * @param timeInput Time to format in seconds
	 * @return 'hh:mm:ss'
	 */
	public static String formatCronoTime(long timeInput)
	{
		String strRet = "";
		// Joins the three parts from formatCronoTimeArray with colons, so 3725 gives 01:02:05 and
		// 0 gives 00:00:00.
		String [] arrTime = formatCronoTimeArray(timeInput);
		strRet = arrTime[0] + ":" + arrTime[1] + ":" + arrTime[2];
		return strRet;
	}

 public static String formatDateTimeIso8601(long time)
 {
  // The time is in milliseconds since the epoch and is printed in UTC with millisecond precision.
  return ISO_8601_DATE_TIME_FORMAT.format(time);
 }

	public static String formatDate(Context context, long date)
	{
		// Uses the date format of the user's locale and settings, with no time of day.
		return DateFormat.getDateFormat(context).format(date);
	}

	public static String formatDateTime(Context context, long time)
	{
		// The date uses the locale's date format and the time comes from DateUtils, which follows
		// the device's 12- or 24-hour setting.
		String strFormattedDateTime = DateFormat.getDateFormat(context).format(time);
		strFormattedDateTime += (" " + DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME));
		return strFormattedDateTime;
	}

	public static String formatRelativeDateTime(Context context, long time)
	{
		String strRelativeDateTime = "";
		long now = Calendar.getInstance().getTimeInMillis();
		// Anything more than a week in the past shows as an absolute date and time; anything
		// newer, and any future time, shows relative text such as "5 min. ago" at minute
		// resolution.
		if ((now - time) > DateUtils.WEEK_IN_MILLIS)
		{
			strRelativeDateTime = formatDateTime(context, time);
		}
		else
		{
			strRelativeDateTime = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		return strRelativeDateTime;
	}

  public static String formatDateLinedDMY(long time)
  {
      // Formats milliseconds as day-month-year with dashes, in the default time zone.
      return DATE_FORMAT_DAY_MONTH_YEAR.format(time);
  }

  public static String formatDateLinedTms(long time)
  {
    // Gives a millisecond-precision timestamp that uses underscores and colons instead of spaces.
    return DATE_FORMAT_READABLE_TIMESTAMP.format(time);
  }

  /**
   * Format date
   * @param time Time in milliseconds
   * @return "dd/mm/yyyy"
   */
  public static String formatDateDMY(long time)
  {
      // Reuses the dash format and swaps the dashes for slashes.
      return DATE_FORMAT_DAY_MONTH_YEAR.format(time).replace("-", "/");
  }

  /**
   * Format date
   * @param origDate Date as "yyyy-mm-dd"
   * @return "dd/mm/yyyy"
   */
  public static String formatDateYMDtoDMY(String origDate)
  {
      String formattedDate = "";
      // Checks only the length, not the separators or digits, and returns an empty string for any
      // other length.
      if (origDate.length() == 10)
      {
          String year  = origDate.substring(0, 4);
          String month = origDate.substring(5, 7);
          String day   = origDate.substring(8, 10);
          formattedDate = day + "/" + month + "/" + year;
      }
      return formattedDate;
  }

  /**
   * Format date
   * @param origDate Date as "dd/mm/yyyy"
   * @return "yyyy-mm-dd"
   */
  public static String formatDateDMYtoYMD(String origDate)
  {
      String formattedDate = "";
      // As in formatDateYMDtoDMY, only the length is checked: day, month and year are cut at fixed
      // offsets, so "dd/mm/yyyy" becomes "yyyy-mm-dd".
      if (origDate.length() == 10)
      {
          String day   = origDate.substring(0, 2);
          String month = origDate.substring(3, 5);
          String year  = origDate.substring(6, 10);
          formattedDate = year + "-" + month  + "-" + day;
      }
      return formattedDate;
  }
 
  public static long formatYMDHMasTimestamp(int [] choice)
  {
	  Calendar myCalendar = Calendar.getInstance();
	  // The array holds year, month, day, hour and minute in that order; Calendar months count
	  // from 0, so choice[1] must be zero-based. Seconds and milliseconds keep the current time's
	  // values because the calendar is never cleared.
	  myCalendar.set(choice[0], choice[1], choice[2], choice[3], choice[4]);
	  // The calendar's millisecond value is passed to SystemUtils.GetEpocDateTime, and its result
	  // is what this method returns.
	  return SystemUtils.GetEpocDateTime( myCalendar.getTimeInMillis() );
  }
 
  public static String formatTimestampAsDMYHMS(long timestamp)
  {
      // Uses the default time zone, so the same timestamp can print differently on devices set to
      // different zones.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timestamp);
        
      String day     = Integer.toString( calendar.get(Calendar.DAY_OF_MONTH) );
      // Calendar.MONTH counts from 0, so 1 is added to get a calendar month from 1 to 12.
      String month   = Integer.toString( calendar.get(Calendar.MONTH) + 1 );
      String year    = Integer.toString( calendar.get(Calendar.YEAR) );
      String hour    = Integer.toString( calendar.get(Calendar.HOUR_OF_DAY) );
      String minute  = Integer.toString( calendar.get(Calendar.MINUTE) );
      String seconds = Integer.toString( calendar.get(Calendar.SECOND) );
        
      if (day.length() == 1)
      {
          day = "0" + day;
      }
      if(month.length() == 1)
      {
          month = "0" + month;
      }
      if (year.length() == 1)
      {
          year = "0" + year;
      }
      if (hour.length() == 1)
      {
          hour = "0" + hour;
      }
      if (minute.length() == 1)
      {
          minute = "0" + minute;
      }
      if (seconds.length() == 1)
      {
          seconds = "0" + seconds;
      }

      // Every field is zero-padded to at least two digits, giving dd/MM/yyyy HH:mm:ss in 24-hour
      // time.
      String output = day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + seconds;
      
      return output;
  }
  
  public static boolean formatInputGender(int value)
  {
      // Maps stored value 0 to true and any other value to false; formatOutputGender maps back,
      // with true to 0 and false to 1.
      return (value == 0);
  }
  
  public static int formatOutputGender(boolean value)
  {
      return (value == true ? 0 : 1);
  }
  
  public static int formatInputNationalityId(int value)
  {
      // Shifts a stored id down by one while leaving 0 unchanged, so stored values 0 and 1 both
      // give 0; formatOutputNationalityId shifts up by one in the same way.
      return value != 0 ? (value - 1) : value;
  }
  
  public static int formatOutputNationalityId(int value)
  {
      return value != 0 ? (value + 1) : value;
  }

  public static String formatCalories(Context context, double kiloCalories)
  {
      return !Double.isNaN(kiloCalories) && !Double.isInfinite(kiloCalories)
              ? context.getString(R.string.value_float_kilocalories, kiloCalories)
              : context.getString(R.string.value_unknown);
  }

  public static String formatPower(Context context, double power, boolean units)
  {
      // Non-finite power returns early, so the later default is only reached when units is false.
      if (Double.isNaN(power) || Double.isInfinite(power)) return context.getString(R.string.value_unknown);
      String strRet = context.getString(R.string.value_unknown);

      if (units)
      {
          // Switches to kilowatts only above 1000 W, so 1500 shows as 1.5 kW while exactly 1000
          // stays in watts.
          strRet = power > 1000 ? context.getString(R.string.value_float_kilowatt, power * 0.001) :
                                  context.getString(R.string.value_float_watt, power);
      }
      else
      {
    	  // With no unit text, the value is rounded to a whole number, so 1500.6 gives 1501.
    	  strRet = String.valueOf(Math.round(power));
      }
      return strRet;
  }

  public static String formatAcidLactic(Context context, double acidLactic)
  {
      return !Double.isNaN(acidLactic) && !Double.isInfinite(acidLactic)
              ? context.getString(R.string.value_float_lactic_acid_mmoll, acidLactic)
              : context.getString(R.string.value_unknown);
  }

  public static String formatEnergy(Context context, double energy)
  {
      // Values above 800 J are shown in kilojoules, so 1000 J gives 1.0 kJ while 800 J stays in
      // joules.
      return !Double.isNaN(energy) && !Double.isInfinite(energy)
              ?  energy > 800 ? context.getString(R.string.value_float_kilojoule, energy * 0.001) :
                                context.getString(R.string.value_float_joule, energy)
              : context.getString(R.string.value_unknown);
  }

  public static String formatWheelSize(Context context, int size, int units)
  {
      // size is in millimeters; the imperial branch converts to inches and rounds, so 700 mm gives
      // 27.56, shown as 28.
      return units == 0 ? context.getString(R.string.value_integer_millimeter, size)
              : context.getString(R.string.value_integer_inch, Math.round(size * 0.0393700787));
  }

  public static String formatDistance(Context context, double meters, int units)
  {
      if (Double.isNaN(meters) || Double.isInfinite(meters)) return context.getString(R.string.value_unknown);
      // Metric shows kilometers above 500 m, otherwise meters. Imperial shows miles above half a
      // mile (about 805 m), otherwise feet, so 1000 m gives about 0.62 mi and 300 m about 984 ft.
      return units == 0 ?  meters > 500 ? context.getString(R.string.value_float_kilometer, meters * 0.001) :
                                          context.getString(R.string.value_float_meter, meters) :
                           meters * 0.000621371192 > 0.5 ? context.getString(R.string.value_float_mile, meters * 0.000621371192) :
                                                           context.getString(R.string.value_float_feet, meters * 3.28083989376);
  }

  public static String[] getDistanceParts(Context context, double meters, int units)
  {
      int unitsResId;
      String[] result = new String[2];
      String distanceStr;
      // For a non-finite distance, the unit label still follows the units choice, using meters or
      // feet, next to the unknown value.
      if (Double.isNaN(meters) || Double.isInfinite(meters))
      {
          result[0] = context.getString(R.string.value_unknown);
          result[1] = context.getString(units == 0 ? R.string.unit_meter : R.string.unit_feet);
      }
      else
      {
          if (units == 0)
          {
              if (meters > 500) {
                  // The value is formatted with String.format, which uses the default locale, so
                  // the decimal separator can be a comma; the unit thresholds are the same as in
                  // formatDistance.
                  distanceStr = String.format("%.2f", meters * 0.001);
                  unitsResId = R.string.unit_kilometer;
              }
              else {
                  distanceStr = String.format("%.2f", meters);
                  unitsResId = R.string.unit_meter;
              }
          }
          else
          {
              if (meters * 0.000621371192 > 0.5) {
                  distanceStr = String.format("%.2f", meters * 0.000621371192);
                  unitsResId = R.string.unit_mile;
              }
              else
              {
                  distanceStr = String.format("%.2f", meters * 3.28083989376);
                  unitsResId = R.string.unit_feet;
              }
          }
          result[0] = distanceStr;
          result[1] = context.getString(unitsResId);
      }
      return result;
  }

  public static String formatHeartrate(Context context, double heartrate, boolean units)
  {
      if (Double.isNaN(heartrate) || Double.isInfinite(heartrate)) return context.getString(R.string.value_unknown);
      String strRet = context.getString(R.string.value_unknown);

      if (units)
      {
          // With units the rounded value is put into the per-minute resource; without units only
          // the rounded number is returned.
          strRet = context.getString(R.string.value_integer_pulses_per_minute, (int) Math.round(heartrate));
      }
      else
      {
    	  strRet = String.valueOf(Math.round(heartrate));
      }
      return strRet;
}

  public static String formatCadence(Context context, double cadence, boolean units)
  {
      if (Double.isNaN(cadence) || Double.isInfinite(cadence)) return context.getString(R.string.value_unknown);
      String strRet = context.getString(R.string.value_unknown);

      if (units)
      {
          // Cadence is shown with the same per-minute resource as heart rate.
          strRet = context.getString(R.string.value_integer_pulses_per_minute, (int) Math.round(cadence));
      }
      else
      {
    	  strRet = String.valueOf(Math.round(cadence));
      }
      return strRet;
  }

  public static String formatSpeed(Context context, double speed, int measureUnits, boolean isSpeed)
  {
      double value;

      // A speed of exactly -1 is treated as unknown, just like NaN or infinity.
      if (Double.isNaN(speed) || Double.isInfinite(speed) || (speed == -1)) return context.getString(R.string.value_unknown);
      // Converts meters per second to kilometers per hour, so 5 m/s becomes 18 km/h.
      speed *= 3.6;

	    if (measureUnits == 0)
	    {
	      // For pace the value becomes 60 divided by km/h, giving minutes per kilometer: 18 km/h
	      // gives 3.33. A speed of zero gives a pace of zero rather than dividing by zero.
	      value = isSpeed ? speed : (speed == 0 ? 0 : 60 / speed);
	      return isSpeed ? context.getString(R.string.value_float_kilometer_hour, value) :
        		context.getString(R.string.value_float_minute_kilometer, value);
	    }
	    else
	    {
	        // Converts km/h to mph before the speed or pace choice, so 5 m/s gives about 11.18
	        // mph, or a pace of about 5.37 minutes per mile.
	        value = speed * 0.621371192237334;
            value = isSpeed ? value : (value == 0 ? 0 : 60 / value);
	        return isSpeed ? context.getString(R.string.value_float_mile_hour, value) :
	        		context.getString(R.string.value_float_minute_mile, value);
	    }
  }
  
  public static String formatSpeedWithoutMeasure(Context context, double speed, int measureUnits)
  {
	  String strRet = context.getString(R.string.value_unknown);

    // Follows the same unknown rules as formatSpeed, but returns only a number with no unit text.
    if (Double.isNaN(speed) || Double.isInfinite(speed) || (speed == -1)) return strRet;
    speed *= 3.6;
      
	  if (measureUnits == 0)
	  {
	    // Math.round returns a long, which Double.toString prints with a decimal point, so 5 m/s
	    // gives "18.0".
	    strRet = Double.toString(Math.round(speed));
	  }
	  else
	  {
	      speed *= 0.621371192237334;
          strRet = Double.toString(Math.round(speed));
	  }
	  return strRet;
  }

  public static String formatSpeedDecimal(Context context, double speed, int measureUnits, boolean isSpeed)
  {
      double value;

      if (Double.isNaN(speed) || Double.isInfinite(speed) || (speed == -1)) return context.getString(R.string.value_unknown);
      speed *= 3.6;
  	  
	    if (measureUnits == 0)
	    {
	        // Same math as formatSpeed; only the speed resources differ, and they are the _decimal
	        // variants.
	        value = isSpeed ? speed : (speed == 0 ? 0 : 60 / speed);
	        return isSpeed ? context.getString(R.string.value_float_kilometer_hour_decimal, value) :
	        		context.getString(R.string.value_float_minute_kilometer, value);
	    }
	    else
	    {
	        value = speed * 0.621371192237334;
	        value = isSpeed ? value : (value == 0 ? 0 : 60 / value);
	        return isSpeed ? context.getString(R.string.value_float_mile_hour_decimal, value) :
	        		context.getString(R.string.value_float_minute_mile, value);
	    }
  }

  public static String formatCadence(Context context, double cadence)
  {
      // Same as the other formatCadence overload, but -1 also means unknown, and a single resource
      // is always used.
      return !Double.isNaN(cadence) && !Double.isInfinite(cadence) && cadence != -1
              ? context.getString(R.string.value_integer_cadence, cadence)
              : context.getString(R.string.value_unknown);
  }

  public static String formatBearing(Context context, double bearing)
  {
      // Any bearing of -1 or less counts as unknown, so the value -1 marks a missing bearing.
      return !Double.isNaN(bearing) && !Double.isInfinite(bearing) && bearing > -1
              ? context.getString(R.string.value_float_degree_north, bearing)
              : context.getString(R.string.value_unknown);
  }

  public static String formatPace(Context context, double speed, int measureUnits)
  {
      double value;

      if (Double.isNaN(speed) || Double.isInfinite(speed) || (speed == -1)) return context.getString(R.string.value_unknown);

	    // Unlike formatSpeed, the speed gets no 3.6 factor and no mile conversion: 60 divided by
	    // the value is shown as it is, and only the unit resource depends on measureUnits.
	    value = speed == 0 ? 0 : 60 / speed;
	    
	    if (measureUnits == 0)
	    {
	      return context.getString(R.string.value_float_minute_kilometer, value);
	    }
	    else
	    {
	      return context.getString(R.string.value_float_minute_mile, value);
	    }

  }

  public static String formatAltitude(Context context, double meters, int units)
  {
      return !Double.isNaN(meters) && !Double.isInfinite(meters)
             ? units == 0 ? context.getString(R.string.value_float_meter, meters)
                          : context.getString(R.string.value_float_feet, meters * 3.28083989376)
             : context.getString(R.string.value_unknown);
  }

  public static String formatPeriodWidget(Context context, int period)
  {
		// 0, 1 and 2 give day, week and month; any other value, including negatives, gives year.
		return period == 0 ? context.getString(R.string.widget_day) :
             period == 1 ? context.getString(R.string.widget_week) :
             period == 2 ? context.getString(R.string.widget_month) :
                                  				   	      context.getString(R.string.widget_year);
  }

  public static String formatTemperature(Context context, double temperatureCelsius, int units)
  {
      // Imperial converts Celsius to Fahrenheit as C × 1.8 + 32, so 20 °C gives 68 °F.
      return !Double.isNaN(temperatureCelsius) && !Double.isInfinite(temperatureCelsius)
             ? units == 0 ? context.getString(R.string.value_float_degrees, temperatureCelsius)
                          : context.getString(R.string.value_float_fahrenheit, temperatureCelsius * 1.8f + 32)
             : context.getString(R.string.value_unknown);
  }

  public static String[] getSpeedParts(Context context, double speed, int measureUnits, boolean isSpeed)
  {
      int unitsResId;
      double value;
      String valueStr;
      String[] result = new String[2];
	    
	    // The unit label is chosen before the value is checked, so even an unknown value comes
	    // with its unit.
	    if (measureUnits == 0)
	    {
	      unitsResId = isSpeed	? R.string.unit_kilometer_per_hour :
	                            	  R.string.unit_minute_per_kilometer;
	    }
	    else
	    {
	      unitsResId = isSpeed	? R.string.unit_mile_per_hour :
	                            	  R.string.unit_minute_per_mile;
	    }
	    // Index 1 is always the unit label and index 0 the formatted value.
	    result[1] = context.getString(unitsResId);
      
      if (Double.isNaN(speed) || Double.isInfinite(speed))
      {
         result[0] = context.getString(R.string.value_unknown);
      }
      else
      {
    	    // Speed is taken as meters per second. Only NaN and infinity count as unknown here,
    	    // unlike formatSpeed, which also treats -1 as unknown.
    	    value = speed * 3.6;
          
          if (measureUnits == 0)
          {
            value = isSpeed ? value : (value == 0 ? 0 : 60 / value);
          }
          else
          {
              // Uses a shorter mile factor than formatSpeed, so results can differ in the far
              // decimal places.
              value *= 0.621371192;
              value = isSpeed ? value : (value == 0 ? 0 : 60 / value);
          }
          
          // Two decimal places in the default locale, like getDistanceParts.
          valueStr = String.format("%.2f", value);
          result[0] = valueStr;
      }

      return result;
  }

  public static String formatWeight(Context context, float weightKgs, int units)
  {
      // Weight is stored in kilograms; imperial multiplies by about 2.2046, so 70 kg gives about
      // 154.3 lb.
      return !Float.isNaN(weightKgs) && !Float.isInfinite(weightKgs)
             ? units == 0 ? context.getString(R.string.value_float_kilograms, weightKgs)
                          : context.getString(R.string.value_float_pounds, (float) (weightKgs * 2.204622622))
             : context.getString(R.string.value_unknown);
  }

  public static String formatHeight(Context context, float heightMts, int units)
  {
      // Height is stored in meters. Metric shows whole centimeters, so 1.75 gives 175; imperial
      // shows decimal feet, so 1.75 m gives about 5.74 ft.
      return !Float.isNaN(heightMts) && !Float.isInfinite(heightMts)
             ? units == 0 ? context.getString(R.string.value_integer_centimeter, Math.round(heightMts * 100))
                          : context.getString(R.string.value_float_feet, (float) (heightMts * 3.28083989376))
             : context.getString(R.string.value_unknown);
  }

	/**
	 * Example: a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which an XML parser reads back as the
	 * original text.
	 */
	public static String formatCData(String text) {

		/*
		 CDATA sections cannot be nested, so any "]]>" inside the text is split
		 across two CDATA sections to keep the result parseable.
		*/

		String tmpLogData = text.replaceAll("]]>", "]]]]><![CDATA[>");

		// Format the data in XML CDATA-ness.
		String cdataText = "<![CDATA[" + tmpLogData + "]]>";

		return cdataText;
	}
	
	/**
	 * Returns epoch milliseconds in UTC. Example: a timestamp ending T13:52:50.250+02:00 parses to
	 * 13:52:50 UTC, then gains 250 ms from the fraction and loses two hours for the offset, giving
	 * 11:52:50.250 UTC. Invalid text throws IllegalArgumentException.
	 */
	public static long getTime (String xmlDateTime)
	{
        // ISO8601 timestamp: 2007-10-31T13:52:50Z
    	long dateCal = 0;

		ParsePosition position = new ParsePosition(0);
		// The ParsePosition records where the seconds part ended, so the remaining text can be
		// checked against ISO_8601_EXTRAS.
		Date date = ISO_8601_BASE.parse(xmlDateTime, position);
		if (date == null)
		{
            throw new IllegalArgumentException("Invalid XML dateTime value: " + xmlDateTime +
                    " (at position " + position.getErrorIndex() + ")");
		}

		// Use Matcher to parse millis and timezone
		Matcher matcher = ISO_8601_EXTRAS.matcher(xmlDateTime.substring(position.getIndex()));
		// Rejects any trailing text other than an optional fraction followed by Z, an offset, or
		// nothing; with no zone given, the time is read as UTC.
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Invalid XML dateTime value: " + xmlDateTime);
		}

		dateCal = date.getTime();

		// Process milliseconds (optional)
		String millis = matcher.group(1);
		if (millis != null)
		{
			// The fraction keeps its leading dot, so ".250" parses as 0.25 and adds 250 ms; digits
			// past the milliseconds are dropped by the cast.
			float fraction = Float.parseFloat(millis);
			dateCal += (long) (fraction * 1000);
		}

		// Process timezone (optional)
		String tzSign = matcher.group(2);
		String tzHour = matcher.group(3);
		String tzMinute = matcher.group(4);
		// A Z suffix leaves all three groups null, so no offset is applied.
		if (tzSign != null && tzHour != null && tzMinute != null)
		{
			boolean plus = tzSign.equals("+");
			int hour = Integer.parseInt(tzHour);
			int minute = Integer.parseInt(tzMinute);
			// Offsets beyond 14 hours or minutes beyond 59 are rejected, even though the pattern
			// itself accepts any two digits.
			if (hour > 14 || minute > 59)
			{
			throw new IllegalArgumentException("Bad timezone: " + xmlDateTime);
			}
			// Converts the offset to milliseconds: +05:30 gives (30 + 300) × 60000 = 19,800,000.
			long timezone = (minute + hour * 60L) * 60000L;
			if (plus)
			{
				dateCal -= timezone; // Migrate UTC+HH:MM timezone to UTC+00:00
			}
			else
			{
				dateCal += timezone; // Migrate UTC-HH:MM timezone to UTC+00:00
			}
		}
    	return dateCal;
	}
	
	public static int[] getTimeParts(long timeMillis)
	{
		// A negative input is split by its absolute value, and every part is then negated, so all
		// three parts share the sign.
		if (timeMillis < 0)
		{
			int[] result = getTimeParts(-1L * timeMillis);
			result[0] = -1 * result[0];
			result[1] = -1 * result[1];
			result[2] = -1 * result[2];
			return result;
		}
		else
		{
			int [] result = new int[3];
			// The split works on the value returned by SystemUtils.GetEpocDateTime, not on the raw
			// argument.
			timeMillis = SystemUtils.GetEpocDateTime(timeMillis);
			// Index 0 is that value modulo 60, index 1 the minutes within the hour, and index 2
			// the whole hours; 3725 would give {5, 2, 1}.
			result[0] = (int) (timeMillis % 60);
			int minutes = (int) (timeMillis / 60);
			result[1] = minutes % 60;
			result[2] = minutes / 60;
			return result;
		}
	}

	public static Spanned getHtml(Context context, int String_resource, Object ... args)
	{
	    // Each extra argument must be an Integer string resource id, or the cast throws
	    // ClassCastException.
	    Object[] hrefs = new Object[args.length];
	    for(int i = 0; i < args.length;i++)
	    {
	        // The resolved text is used as both the link target and the link label, with a space
	        // on each side.
	        String name = context.getString((Integer) args[i]);
	        hrefs[i] = " <a href='" + name + "'>" + name + "</a> ";
	    }
	    // The links are put into the format resource in argument order, and the result is then
	    // parsed as HTML.
	    return Html.fromHtml(context.getString(String_resource, hrefs));
	}
	
	public static String[] getFrequencyOptions(Context context, int unit)
	{
		// The array stores its entries as integer strings; any entry that is not an integer makes
		// parseInt throw.
		String[] values = context.getResources().getStringArray(R.array.frequency_values);
		String[] options = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			int value = Integer.parseInt(values[i]);
			// The sign and size of each stored value pick its label: 0 is off, negative values are
			// distances, values under 60 are seconds, and the rest are minutes.
			if (value == 0) {
				options[i] = context.getString(R.string.value_off);
			} else if (value < 0) {
				// A negative entry means a distance: -5 shows as 5 kilometers, or 5 miles when
				// unit is not 0.
				options[i] = context.getString(unit == 0 ? R.string.value_integer_kilometer : R.string.value_integer_mile, Math.abs(value));
			} else if (value < 60) {
				options[i] = context.getString(R.string.value_integer_second, value);
			} else {
				// Minutes use integer division, so 90 shows as 1 minute and 120 as 2.
				options[i] = context.getString(R.string.value_integer_minute, value / 60);
			}
		}
		return options;
	}
	
	public static String[] getMinRequiredAccuracyOptions(Context context, int units)
	{
		// Values are in meters; the entry 15 gets the recommended label in both unit systems.
		String[] values = context.getResources().getStringArray(R.array.min_required_accuracy_values);
		String[] options = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			int value = Integer.parseInt(values[i]);
			if (units == 0)
			{
                switch (value)
                {
                    case 15:
                        options[i] = context.getString(R.string.value_integer_meter_recommended, value);
                        break;
                    default:
                        options[i] = context.getString(R.string.value_integer_meter, value);
                        break;
                }
			}
			else
			{
				// Converts meters to rounded feet, so 15 m gives 49 ft.
				int feet = (int) Math.round(value * 3.28083989376);
                switch (value)
                {
                    case 15:
                        options[i] = context.getString(R.string.value_integer_feet_recommended, feet);
                        break;
                    default:
                        options[i] = context.getString(R.string.value_integer_feet, feet);
                        break;
                }
			}
		}
		return options;
	}
	
	/**
	 * Validate an e-mail Address
	 */
	public static boolean isEmailValid(String email)
	{
		boolean isValid = false;
	
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;
	
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches())
		{
			isValid = true;
		}
		return isValid;
	}
}
