/*
 * Opens one feed item from the intent's channel id and its position in that channel's list,
 * reading title, content and link through the provider. It shows the title, then either loads the
 * link in a WebView or renders the stored HTML content.
 */
package norrovel.com;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * One feed item: its content, or its link when OPEN_LINK_IN_APP is set.
 */
public class RssDetailActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.rss_detail);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras give channel -1 and position -1, which match no row, so the screen stays
		// blank.
		long channelId = this.getIntent().getLongExtra("CHANNELID", -1);
		int position = this.getIntent().getIntExtra("POSITION", -1);
		boolean openLinkInApp = this.getIntent().getBooleanExtra("OPEN_LINK_IN_APP", false);
		// the same rows in the same order as the list
		Cursor cursor = this.getContentResolver().query(RssContract.Items.CONTENT_URI, new String[] {"title", "content", "link"},
			"channel_id = ?", new String[] {Long.toString(channelId)}, null);
		// The null sort order takes the provider's default, pubdate DESC then _id DESC, which
		// keeps position in step with the list.
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				this.setTitle(cursor.getString(0));
				WebView webView = this.findViewById(R.id.detailWebView);
				String link = cursor.getString(2);
				if (openLinkInApp) {
					webView.loadUrl(link);
				} else {
					// The link serves as base URL so relative images and links in the content
					// resolve against the item's page.
					webView.loadDataWithBaseURL(link, cursor.getString(1), "text/html", "UTF-8", null);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Up shows when the feed screen hands its own intent as UP_INTENT, and goes back to that screen.
	 */
	@Override
	protected boolean isParentReachable() {
		return this.getIntent().hasExtra("UP_INTENT");
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		Intent upIntent = this.getIntent().getParcelableExtra("UP_INTENT");
		return upIntent != null ? upIntent : super.getSupportParentActivityIntent();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(this.getTitle());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
