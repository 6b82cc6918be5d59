/*
 * Turns a Unix timestamp in seconds, passed as a string, into local text of the form
 * year/month/day, three spaces, hour:minute, with two-digit month, day, hour and minute. Each call
 * overwrites the formatter's one Calendar before reading its fields.
 */
package com.lanrelia.geoobjectmap;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * タイムスタンプを文字列に変換するためのクラス
 */
public class TimestampFormatter {
	private Calendar calendar = Calendar.getInstance(Locale.getDefault());

	public TimestampFormatter() {
		calendar.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Left-pads with zeros to at least len characters and keeps longer numbers whole, so
	 * padWithZeros(7, 2) gives 07 and padWithZeros(123, 2) gives 123.
	 */
	public static final String padWithZeros(int n, int len) {
		StringBuilder sb = new StringBuilder(String.valueOf(n));
		while (sb.length() < len) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}

	public String formatTimestamp(String unixTimestamp) {
		String value = "---";
		try {
			// Seconds are multiplied by 1000 to get milliseconds. A null or non-numeric string
			// throws here, so the method returns "---".
			calendar.setTimeInMillis(Long.parseLong(unixTimestamp) * 1000);
			// Calendar.MONTH counts from 0, hence the +1; HOUR_OF_DAY gives the 24-hour clock.
			value = String.valueOf(calendar.get(Calendar.YEAR)) + "/" + padWithZeros(calendar.get(Calendar.MONTH) + 1, 2) + "/" + padWithZeros(calendar.get(Calendar.DATE), 2) + "   " + padWithZeros(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" + padWithZeros(calendar.get(Calendar.MINUTE), 2);
		} catch (Exception e) {

		}
		return value;
	}
}
