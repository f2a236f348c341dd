/*
 * Names the provider's authority and its two table URIs; appending a row id to either narrows it
 * to that row.
 */
package norrovel.com;

import android.net.Uri;

/**
 * The feed store of {@link RssProvider}: channels, and the items of each channel.
 */
public final class RssContract {

	public static final String AUTHORITY = "norrovel.com.rss";

	public static final class Channels {
		public static final Uri CONTENT_URI = Uri.parse("content://" + RssContract.AUTHORITY + "/channels");
	}

	public static final class Items {
		public static final Uri CONTENT_URI = Uri.parse("content://" + RssContract.AUTHORITY + "/items");
	}
}
