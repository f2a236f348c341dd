/*
 * Builds ACTION_VIEW or ACTION_SENDTO intents that hand a link to another app. openInBrowser lets
 * a missing handler throw to its caller, while openUri catches ActivityNotFoundException and
 * reports false instead.
 */
package norrovel.com;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a link to another app.
 */
public final class UrlIntents
{
	/**
	 * Throws ActivityNotFoundException when no app opens the URL.
	 */
	public static void openInBrowser(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity has no task to start into, so startActivity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the link with the app the device has for it; false when there is none.
	 */
	public static boolean openUri(Activity activity, Uri uri)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The intent that opens an sms or smsto link in a messaging app: smsto links are sent to, sms
	 * links viewed.
	 */
	public static Intent createIntent(Uri uri, String originalScheme)
	{
		// Any scheme other than exactly "smsto", null included, gets ACTION_VIEW; the comparison
		// is case-sensitive.
		return new Intent("smsto".equals(originalScheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
