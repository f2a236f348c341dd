/*
 * Configures the shared feed screen for one feed: the URL comes from a string resource, item taps
 * show stored content in RssDetailActivity, media links are kept, and Up returns to this screen.
 * Refresh callbacks show and hide the progress view, and the options menu inflates the RSS menu
 * before letting the base class finish.
 */
package norrovel.com;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The feed screen of the app's news feed.
 */
public class Rss98879 extends RSSActivityBase {

	@Override
	protected String getFeedUrl() {
		return this.getString(R.string.Rss98879_feed_url);
	}

	@Override
	protected RSSActivityBase.LinkAction getLinkAction() {
		return RSSActivityBase.LinkAction.SHOW_RSS_CONTENT;
	}

	@Override
	protected Class<?> getDetailActivityClass() {
		return RssDetailActivity.class;
	}

	@Override
	protected Intent createUpIntent() {
		return new Intent(this, Rss98879.class);
	}

	@Override
	protected boolean supportsMedia() {
		return true;
	}

	@Override
	protected String getAnalyticsTitle() {
		return this.getString(R.string.Rss98879_activity_title);
	}

	@Override
	protected String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected void onRefreshStarted() {
		this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRefreshFinished() {
		this.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.rss_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
