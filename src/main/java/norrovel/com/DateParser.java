package norrovel.com;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The timestamps of the feed store, and the dates that feeds give (RFC 822 and ISO 8601).
 */
public final class DateParser {

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String[] FORMATS = {
		DateParser.TIMESTAMP_FORMAT,
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",};

	/**
	 * The current time to the second, as last_update stores it.
	 */
	public static String currentTimestamp() {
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
		for (String format : DateParser.FORMATS) {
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
