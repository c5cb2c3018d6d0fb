/*
 * Checks StringUtils' pure conversions: durations against wrapping clock times, ISO-8601 parsing
 * into epoch milliseconds, date reordering, values in metric or imperial units, gender and
 * nationality codes, and email checks.
 */
package ch.bribedex.sphmtb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.bribedex.sphmtb.R;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void durationsKeepHoursPastOneDayWhileClockTimesWrap() {
		// 90061 s is 25 h 1 min 1 s, and a duration keeps the 25 hours instead of wrapping.
		assertEquals("25:01:01", StringUtils.formatDurationTime(90061, 0));
		assertEquals("05:30", StringUtils.formatDurationTime(330, 3));
		// In style 2, 3661 s shows as 61 minutes and 1 second, with no hours field.
		assertEquals("61:01", StringUtils.formatDurationTime(3661, 2));
		// A negative duration shows as zero.
		assertEquals("00:00", StringUtils.formatDurationTime(-5, 2));
		// 90000 s is 25 h, and a standard time wraps it to 01:00:00.
		assertEquals("01:00:00", StringUtils.formatStandardTime(90000, 0));
		assertEquals("01:05:30", StringUtils.formatCronoTime(3930));
	}

	@Test
	public void isoTimesAreReadAsUtcWithFractionAndOffset() {
		assertEquals(1193838770000L, StringUtils.getTime("2007-10-31T13:52:50Z"));
		// The fraction .25 adds 250 ms.
		assertEquals(1193838770250L, StringUtils.getTime("2007-10-31T13:52:50.25Z"));
		// At +02:00 the same wall-clock time is 7,200,000 ms earlier in UTC.
		assertEquals(1193838770000L - 7200000L, StringUtils.getTime("2007-10-31T13:52:50+02:00"));
		// A date with no time, an offset with no colon and an offset of +15:00 must each throw
		// IllegalArgumentException.
		for (String bad : new String[] { "2007-10-31", "2007-10-31T13:52:50+0200", "2007-10-31T13:52:50+15:00" }) {
			try {
				StringUtils.getTime(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertEquals("31/10/2007", StringUtils.formatDateYMDtoDMY("2007-10-31"));
		assertEquals("2007-10-31", StringUtils.formatDateDMYtoYMD("31/10/2007"));
		// A day with one digit gives an empty string instead of an exception.
		assertEquals("", StringUtils.formatDateDMYtoYMD("1/10/2007"));
	}

	@Test
	public void unitsFollowTheMeasuringSystem() {
		// 5 m/s * 3.6 = 18 km/h.
		assertEquals(context.getString(R.string.value_float_kilometer_hour, 18.0), StringUtils.formatSpeed(context, 5, 0, true));
		assertEquals(context.getString(R.string.value_float_mile_hour, 18 * 0.621371192237334), StringUtils.formatSpeed(context, 5, 1, true));
		assertEquals(context.getString(R.string.value_unknown), StringUtils.formatSpeed(context, -1, 0, true));
		// 501 m shows in kilometres, while 500 m stays in metres.
		assertEquals(context.getString(R.string.value_float_kilometer, 0.501), StringUtils.formatDistance(context, 501, 0));
		assertEquals(context.getString(R.string.value_float_meter, 500.0), StringUtils.formatDistance(context, 500, 0));
		assertEquals(context.getString(R.string.value_float_feet, 800 * 3.28083989376), StringUtils.formatDistance(context, 800, 1));
		// 100 °C shows as 212 °F in measuring system 1.
		assertEquals(context.getString(R.string.value_float_fahrenheit, 212.0), StringUtils.formatTemperature(context, 100, 1));
		assertEquals(context.getString(R.string.value_float_kilowatt, 1.2), StringUtils.formatPower(context, 1200, true));
		// 50 m * 3.28084 ≈ 164.04 ft, and element 0 is the number's text.
		assertEquals("164.04", StringUtils.getDistanceParts(context, 50, 1)[0]);
	}

	@Test
	public void genderAndNationalityCodesRoundTrip() {
		assertTrue(StringUtils.formatInputGender(0));
		assertFalse(StringUtils.formatInputGender(1));
		assertEquals(1, StringUtils.formatOutputGender(StringUtils.formatInputGender(1)));
		assertEquals(0, StringUtils.formatOutputGender(StringUtils.formatInputGender(0)));
		assertEquals(4, StringUtils.formatInputNationalityId(StringUtils.formatOutputNationalityId(4)));
		// Input 1 maps to nationality 0.
		assertEquals(0, StringUtils.formatInputNationalityId(1));
		assertTrue(StringUtils.isEmailValid("rider@example.org"));
		// An address without a dot in the domain is rejected.
		assertFalse(StringUtils.isEmailValid("rider@example"));
	}
}
