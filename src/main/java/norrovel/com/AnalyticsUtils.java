/*
 * Turns a screen's manifest label into text: getTitleId gives 0 when the label is not a resource
 * or the activity is unknown, and getTitle maps 0 to an empty string.
 */
package norrovel.com;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's title, as its manifest label gives it.
 */
public final class AnalyticsUtils {

	public static int getTitleId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getTitle(Context context, int titleId) {
		return titleId > 0 ? context.getString(titleId) : "";
	}
}
