/*
 * Reads the int source id from the activity's starting intent, giving -1 when the intent or the
 * extra is absent.
 */
package norrovel.com;

import android.app.Activity;
import android.content.Intent;

/**
 * The source id that a screen's starting intent carries.
 */
public final class SourceIdHelper
{
	static final String EXTRA_SOURCE_ID = "norrovel.com.extra.SOURCE_ID";

	public static int getSourceId(Activity activity)
	{
		Intent intent = activity.getIntent();
		return intent != null ? intent.getIntExtra(EXTRA_SOURCE_ID, -1) : -1;
	}
}
