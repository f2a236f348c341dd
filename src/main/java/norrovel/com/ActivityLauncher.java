/*
 * Opens another screen by handing an intent to the given activity's startActivity.
 */
package norrovel.com;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that one screen opens.
 */
public final class ActivityLauncher {

	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
