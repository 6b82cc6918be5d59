/*
 * Converts Date to and from ISO 8601 text, building a strict SimpleDateFormat on every call
 * because its instances are not thread-safe.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in JSON are ISO 8601 with a zone offset, e.g. 2024-03-01T09:30:00+09:00; written in UTC.
 */
public final class DateUtils {

	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private DateUtils() {}

	public static Date parse(String text) {
		try {
			return newFormat().parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Failed to parse date: " + text, e);
		}
	}

	public static String format(Date date) {
		return newFormat().format(date);
	}

	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
		// Parsing uses the text's own offset; formatting writes UTC, printed as Z, so
		// 2024-03-01T09:30:00+09:00 formats back as 2024-03-01T00:30:00Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}
}
