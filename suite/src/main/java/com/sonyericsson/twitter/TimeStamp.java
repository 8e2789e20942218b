/*
 * Turns the service's fixed-layout date strings into epoch milliseconds and then into short age
 * labels. init must run before parse, because parse locks and fills the shared GMT calendar.
 * Without init, the lock on a null calendar throws inside the try, so every date reads as -1 and
 * getAge returns an empty string.
 */
package com.sonyericsson.twitter;

import java.util.Calendar;
import java.util.TimeZone;

/** Age texts ("<1m", "5m", "3h", "2d") of the service's dates, e.g. "Wed Aug 27 13:08:45 +0000 2008". */
public class TimeStamp {

	private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
	private static Calendar cal;

	public static void init() {
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	/** Milliseconds since 1970 of a date, or -1 if it can't be read. */
	public static long parse(String d) {
		try {
			synchronized (cal) {
				cal.set(Calendar.YEAR, num(d, 26, 30));
				// The three-letter month is found in MONTHS and divided by 3 to get the zero-based
				// Calendar month: "Aug" sits at 21, giving 7. An unknown abbreviation gives -1,
				// which divides to 0.
				cal.set(Calendar.MONTH, MONTHS.indexOf(d.substring(4, 7)) / 3);
				cal.set(Calendar.DAY_OF_MONTH, num(d, 8, 10));
				cal.set(Calendar.HOUR_OF_DAY, num(d, 11, 13));
				cal.set(Calendar.MINUTE, num(d, 14, 16));
				cal.set(Calendar.SECOND, num(d, 17, 19));
				cal.set(Calendar.MILLISECOND, 0);
				// The "+hhmm" offset is converted to milliseconds: "+0530" gives (5*60+30)*60000 =
				// 19800000.
				long offset = (num(d, 21, 23) * 60 + num(d, 23, 25)) * 60000L;
				// The digits were set as GMT, so subtracting a positive offset (adding it back for
				// '-') yields true UTC milliseconds.
				return cal.getTime().getTime() - (d.charAt(20) == '-' ? -offset : offset);
			}
		} catch (Exception e) {
			return -1;
		}
	}

	private static int num(String s, int from, int to) {
		return Integer.parseInt(s.substring(from, to));
	}

	public static String getAge(String createdAt) {
		long t = parse(createdAt);
		if (t < 0)
			return "";
		// This is whole minutes of age. 90 minutes gives "1h" and 1500 minutes gives "1d", since
		// both divisions truncate. A future date gives a negative count and falls into "<1m".
		long m = (System.currentTimeMillis() - t) / 60000;
		if (m < 1)
			return "<1m";
		if (m < 60)
			return m + "m";
		if (m < 24 * 60)
			return m / 60 + "h";
		return m / (24 * 60) + "d";
	}
}
