/*
 * Installs the subclass layout in onCreate, turns on the Up arrow when isParentReachable() says
 * so, and posts onDelayedAdLoad() to run after creation. NavigationHelper picks the first declared
 * activity among getParentClassNamesArray(). getSupportParentActivityIntent() uses that activity
 * as Up's target and otherwise falls back to the superclass lookup.
 */
package norrovel.com;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: the subclass gives its layout through setContentView(), and the action bar
 * shows its title and, when a parent screen is reachable, the Up arrow.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Finds a screen's parent among the class names that getParentClassNamesArray() gives.
	 */
	public static class NavigationHelper
	{
		/**
		 * True when findParent finds a declared activity among the listed names.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			return findParent(activity) != null;
		}

		/**
		 * The first name that is an activity of this app, or null.
		 */
		static String findParent(AndromoActivity activity)
		{
			// Names are tried in order, so the first declared one wins over later ones.
			for (String className : activity.getParentClassNamesArray())
			{
				try
				{
					// Only the manifest is checked: an undeclared class throws
					// NameNotFoundException, which is swallowed so the next name is tried.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return className;
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	public String[] getParentClassNamesArray()
	{
		// No parents by default, so findParent gives null and Up uses the superclass lookup.
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/**
	 * Called once the screen is shown, where a screen refreshes its ad area.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// The subclass layout goes in before the action bar is looked up below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle bundle)
	{
		super.onPostCreate(bundle);
		// Posting to the decor view queues the call on the main thread, so onDelayedAdLoad runs
		// later rather than inside onPostCreate.
		getWindow().getDecorView().post(new Runnable()
		{
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Up goes to the parent screen that getParentClassNamesArray() names.
	 */
	@Override
	public Intent getSupportParentActivityIntent()
	{
		String parent = NavigationHelper.findParent(this);
		return parent != null ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
	}
}
