/*
 * Static helpers the website screen uses to route a link. A link goes to another app when its
 * scheme is outside the handled set, goes to the dialer as a bare tel: Uri, or stays in the
 * WebView when it is a bundled asset. The remaining helpers give the text shown for a link.
 */
package norrovel.com;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * How the website screen routes a link.
 */
public final class UriChecks
{
	static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * Schemes that the WebView loads itself or that the screen routes by its own branches.
	 */
	private static final Set<String> HANDLED_SCHEMES = new HashSet<>(Arrays.asList("http", "https", "file", "about", "data",
			"javascript", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube", "andromo"));

	public static boolean needsExternalOpen(Uri uri)
	{
		String scheme = uri.getScheme();
		// A link with no scheme is never sent out. The scheme is lower-cased, so "HTTPS" still
		// matches the lower-case entries in the set.
		return scheme != null && !HANDLED_SCHEMES.contains(scheme.toLowerCase());
	}

	/**
	 * The tel: link that ACTION_DIAL takes: "tel://555" gives "tel:555". The number stays encoded,
	 * so an encoded "#" ("%23") stays part of it.
	 */
	public static Uri dialUri(Uri uri)
	{
		return Uri.parse("tel:" + uri.getEncodedSchemeSpecificPart().replaceFirst("^//", ""));
	}

	/**
	 * The app's bundled asset pages still load inside the WebView in external-handler mode.
	 */
	public static boolean loadsInWebView(Uri uri)
	{
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	public static String displayText(Uri uri)
	{
		// Percent escapes are decoded for display, so "%20" shows as a space; formatForDisplay can
		// then strip the asset prefix from the decoded text.
		return Uri.decode(uri.toString());
	}

	/**
	 * A bundled page is shown by its path inside the assets.
	 */
	public static String formatForDisplay(String text)
	{
		return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
	}
}
