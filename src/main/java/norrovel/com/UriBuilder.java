package norrovel.com;

import android.net.Uri;

/**
 * Links as they are handed to other apps.
 */
public final class UriBuilder
{
	/**
	 * A link without a scheme gets http://.
	 */
	public static Uri forBrowser(Uri uri)
	{
		return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
	}

	/**
	 * The link that the intent carries. The number is a value that the callers keep as they give
	 * it; the link itself goes on unchanged, so that each link still opens.
	 */
	public static Uri rewrite(Uri uri, int code)
	{
		return uri;
	}
}
