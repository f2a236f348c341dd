package norrovel.com;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base list activity for an RSS feed: refreshes the feed through {@link RssService} and shows its items.
 */
public abstract class RSSActivityBase
	extends AndromoRecyclerActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, RssListAdapter.OnItemClickListener, RssListAdapter.OnShareClickListener
{
	public enum LinkAction
	{
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER
	}

	/**
	 * This is static and shared by every instance, so it is set again in onCreate and onResume to
	 * the shown screen's feed. The receivers ignore broadcasts whose URL differs from it.
	 */
	private static String feedUrl;

	int listTitleId = -1;
	private RSSStartReceiver startReceiver;
	private RSSResponseReceiver responseReceiver;
	private MenuItem refreshItem;
	private boolean refreshDeferred;
	private long channelId = -1;

	private void registerStartReceiver() {
		// Register receiver that handles RSS operations starting
		if (this.startReceiver == null) {
			IntentFilter startFilter = new IntentFilter("norrovel.com.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.startReceiver = new RSSStartReceiver();
			registerReceiver(this.startReceiver, startFilter);
		}
	}

	public class RSSStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(RSSActivityBase.feedUrl)) {
				hideRefreshItem();
			}
		}
	}

	public class RSSResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// For FEED_PROCESSED broadcasts, those for other URLs are ignored. STARTING=false
			// means processing finished: restore the refresh item, stop listening and record the
			// update time.
			if (!intent.getAction().equals("norrovel.com.intent.action.FEED_STARTING")) {
				if (url == null || !url.equals(RSSActivityBase.feedUrl)) {
					return;
				}

				if (!starting) {
					showRefreshItem();
					unregisterResponseReceiver();

					// save the fact that we've refreshed the feed even if there are no new articles
					String timestamp = DateParser.currentTimestamp();
					ContentResolver cr = getContentResolver();
					ContentValues contentValues = new ContentValues();
					contentValues.put("last_update", timestamp);
					cr.update(RssContract.Channels.CONTENT_URI, contentValues, "_id=?", new String[] {
						"" + channelId});
					return;
				}
			}

			hideRefreshItem();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return this.getAnalyticsType();
	}

	protected abstract String getAnalyticsTitle();

	protected abstract String getAnalyticsType();

	protected abstract Intent createUpIntent();

	protected abstract String getFeedUrl();

	protected abstract RSSActivityBase.LinkAction getLinkAction();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract Class<?> getDetailActivityClass();

	@Override
	public final void onItemClicked(Cursor cursor, int position) {
		if (position >= 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			Intent intent = null;
			switch (this.getLinkAction()) {
				case SHOW_RSS_CONTENT:
				case OPEN_LINK_IN_APP: {
					intent = new Intent(this, this.getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Both actions open the detail activity and differ only in this extra.
					if (this.getLinkAction() == LinkAction.SHOW_RSS_CONTENT) {
						intent.putExtra("OPEN_LINK_IN_APP", false);
					} else {
						intent.putExtra("OPEN_LINK_IN_APP", true);
					}
					break;
				}

				case OPEN_LINK_IN_BROWSER: {
					// Launch a view intent for the link
					try {
						UrlIntents.openInBrowser(this, link);
					} catch (ActivityNotFoundException e) {
						Toast
							.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT)
							.show();
					}
				}
			}

			if (intent != null) {
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AnalyticsUtils.getTitle(this, this.listTitleId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", createUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss98879);

				// Create intent to start the new activity
				try {
					ActivityLauncher.startActivity(this, intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		}
	}

	@Override
	public final void onShareClicked(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// The title is shared with ": " and the link when there is one; without a link, the title alone.
			intent.putExtra(Intent.EXTRA_TEXT, !link.equals("") ? title + ": " + link : title);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	protected final void unregisterResponseReceiver() {
		if (this.responseReceiver != null) {
			unregisterReceiver(this.responseReceiver);
			this.responseReceiver = null;
		}
	}

	protected final void hideRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.refreshDeferred = false;
		} else {
			// If the menu is not created yet, the hide is remembered and applied in
			// onCreateOptionsMenu.
			this.refreshDeferred = true;
		}
	}

	protected final void showRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.onRefreshFinished();
		this.refreshDeferred = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be set before registerStartReceiver and refreshFeed, which both read it.
		RSSActivityBase.feedUrl = this.getFeedUrl();

		if (this.listTitleId == -1) {
			this.listTitleId = AnalyticsUtils.getTitleId(this);
		}

		this.registerStartReceiver();
		// refreshFeed runs before initLoader so that channelId is set when onCreateLoader builds
		// its selection.
		this.refreshFeed(false);

		if (RSSActivityBase.feedUrl != null && !RSSActivityBase.feedUrl.equals("")) {
			// Prepare the loader. Either re-connect with an existing one,
			// or start a new one.
			this.getSupportLoaderManager().initLoader(1, null, this);
		}

		findViewById(R.id.contentAdLayout);
		AdController.load();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {
			"_id",
			"title",
			"summary",
			"description",
			"content",
			"link",
			"media_link",
			"pubdate",
			"_data",
			"thumb",};

		// Items are selected by channelId. A value of -1 matches no channel.
		String[] selectionArgs = {
			Long.toString(this.channelId),};

		// Now create and return a loader that will take care of
		// creating a Cursor for the data being displayed.

		return new android.support.v4.content.CursorLoader(this, RssContract.Items.CONTENT_URI, projection,
			"channel_id = ?", selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.refreshDeferred) {
			this.hideRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdController.load();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public final void refreshFeed(boolean forceUpdate) {
		boolean doUpdate = false;
		// A non-null responseReceiver means a refresh is in flight, so a second call does nothing
		// until it finishes or onPause unregisters it.
		if (this.responseReceiver == null) {
			if (RSSActivityBase.feedUrl != null && !RSSActivityBase.feedUrl.equals("")) {
				ContentResolver cr = getContentResolver();
				ContentValues contentValues = new ContentValues();
				contentValues.put("title", RSSActivityBase.feedUrl);
				contentValues.put("link", RSSActivityBase.feedUrl);
				Uri channelUri = cr.insert(RssContract.Channels.CONTENT_URI, contentValues);

				String timestamp = DateParser.currentTimestamp();
				// Check when we last updated this feed. If it's more than 5 minutes old, update it
				Cursor cursor = cr.query(channelUri, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {

						// channelId comes from the URI returned by the insert. It stays -1 if the
						// query yields no row.
						this.channelId = ContentUris.parseId(channelUri);

						if (forceUpdate) {
							doUpdate = true;
						} else {
							String lastUpdateStr =
								cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
							if (lastUpdateStr == null || lastUpdateStr.equals("")) {
								doUpdate = true;
							} else {
								Date lastUpdate = DateParser.parse(lastUpdateStr);
								if (lastUpdate == null) {
									doUpdate = true;
								} else {
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(lastUpdate);
									// Example: last_update 10:00 gives newDate 10:05. At 10:04
									// compareTo is positive and there is no update; at 10:06 it is
									// negative and the feed updates. If either date fails to
									// parse, result stays -1 and the feed updates.
									calendar.add(Calendar.MINUTE, 5);
									int result = -1;
									Date newDate = calendar.getTime();
									// The current time goes through the same timestamp format and
									// parser as last_update, so both dates are compared at the
									// same precision.
									Date curDate = DateParser.parse(timestamp);
									if (newDate != null && curDate != null) {
										result = newDate.compareTo(curDate);
									}
									if (result < 0) // the feed is more that 5 minutes old
									{
										doUpdate = true;
									}
								}
							}
						}
					}

					cursor.close();
				}

				if (doUpdate) {

					// A refresh forced from the menu does not call onRefreshStarted.
					if (!forceUpdate) {
						// Update UI to show that things are being loaded
						this.onRefreshStarted();
					}

					// Register a broadcast receiver to be notified when this URL has been processed
					IntentFilter responseFilter = new IntentFilter("norrovel.com.intent.action.FEED_PROCESSED");
					responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
					this.responseReceiver = new RSSResponseReceiver();
					registerReceiver(this.responseReceiver, responseFilter);

					// Change update timestamp for the feed so it's not marked as being up to date.

					contentValues = new ContentValues();
					// last_update is cleared before the service starts. If processing never
					// completes, the next refreshFeed sees an empty value and updates again.
					contentValues.put("last_update", "");
					cr.update(RssContract.Channels.CONTENT_URI, contentValues, "_id=?", new String[] {
						"" + this.channelId});

					// Now start the service that processes the feed
					Intent serviceIntent = new Intent(this, RssService.class);
					serviceIntent.putExtra("URL", RSSActivityBase.feedUrl);
					serviceIntent.putExtra("CHANNEL_ID", this.channelId);
					serviceIntent.putExtra("MEDIA_SUPPORT", this.supportsMedia());
					serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
					this.startService(serviceIntent);
				} else {
					this.unregisterResponseReceiver();
				}
			}
		}
	}

	protected abstract boolean supportsMedia();

	protected abstract void onRefreshStarted();

	protected abstract void onRefreshFinished();

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.
		int id = loader.getId();
		// 1 is the ID passed to initLoader in onCreate.
		if (id == 1) {
			this.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.

		this.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			this.refreshFeed(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.startReceiver != null) {
			unregisterReceiver(this.startReceiver);
			this.startReceiver = null;
		}

		this.unregisterResponseReceiver();
		this.showRefreshItem();

		// Receivers are removed and the service is stopped while paused. onResume registers again
		// and may refresh.
		this.stopService(new Intent(this, RssService.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		RSSActivityBase.feedUrl = this.getFeedUrl();
		this.registerStartReceiver();
		this.refreshFeed(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
