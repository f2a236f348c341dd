/*
 * Normalizes a date string, then tries each pattern in turn with a strict US-locale
 * SimpleDateFormat and returns the first that parses. currentTimestamp writes text in the first
 * pattern.
 */
package norrovel.com;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The timestamps of the feed store, and the dates that feeds give (RFC 822 and ISO 8601).
 */
public final class DateParser {

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * parse(String) needs only a leading match, so the fuller patterns come first; if yyyy-MM-dd
	 * came earlier, an ISO value would lose its time.
	 */
	private static final String[] FORMATS = {
		DateParser.TIMESTAMP_FORMAT,
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd",};

	/**
	 * The digits of an ISO 8601 fraction of a second.
	 */
	private static final Pattern FRACTION = Pattern.compile("T\\d\\d:\\d\\d:\\d\\d\\.(\\d+)");

	/**
	 * The current time to the second, as last_update stores it.
	 */
	public static String currentTimestamp() {
		// Formatted in the device's default time zone, the same zone the first pattern is parsed
		// in.
		return new SimpleDateFormat(DateParser.TIMESTAMP_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * A Date, or null when the text doesn't parse.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO 8601 zones ("Z", "+01:00") in the form that the Z pattern reads ("+0000", "+0100")
		String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// a fraction is a decimal, not a count of milliseconds: as the three digits that SSS reads (".5" as ".500")
		Matcher fraction = DateParser.FRACTION.matcher(value);
		if (fraction.find()) {
			// Example: .123456 becomes 12345600 once padded, then is cut to 123, so digits past
			// milliseconds are dropped.
			value = value.substring(0, fraction.start(1)) + (fraction.group(1) + "00").substring(0, 3) + value.substring(fraction.end(1));
		}
		for (String format : DateParser.FORMATS) {
			// Locale.US lets English day and month names parse on any device; strict parsing
			// rejects out-of-range fields such as month 13 instead of rolling them over.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				return parser.parse(value);
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
