/*
 * Shows the podcast's tracks with their audio cache status and drives two background services. On
 * create it listens for playlist manager and audio cache broadcasts, binds the cache service and
 * asks the manager to load the saved playlist file. When the manager reports no saved playlist,
 * the screen hands it a fresh playlist and asks it to expand the bundled resource arrays; a loaded
 * or expanded playlist refills the list. Cache broadcasts only redraw rows, and until the service
 * is bound every status reads NONE and taps do nothing.
 */
package norrovel.com;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The podcast screen: its playlist's tracks, each with its cache status. A tap downloads a track
 * through the audio cache, or cancels its download; a long press deletes its downloaded file.
 */
public class Podcast_1606813219_d871d58c4a extends AndromoActivity {

	/**
	 * Null until onServiceConnected and again after a disconnect; every use checks it.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds the manager's current tracks; statuses are looked up when a row is drawn, so
	 * notifyDataSetChanged is enough to show cache changes.
	 */
	private ArrayAdapter<Playlist.Track> adapter;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder type is ignored, leaving cacheService null.
			if (binder instanceof ServiceBinder) {
				Podcast_1606813219_d871d58c4a.this.cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
				// The cache file is selected before the redraw so the statuses shown come from
				// this podcast's cache.
				Podcast_1606813219_d871d58c4a.this.cacheService.selectCacheFile(Podcast_1606813219_d871d58c4a.this.getString(R.string.Podcast_1606813219_d871d58c4a_cache_file));
				Podcast_1606813219_d871d58c4a.this.adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Podcast_1606813219_d871d58c4a.this.cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Podcast_1606813219_d871d58c4a_PlaylistManager.getActionPrefix();
			// No saved playlist yet, so one is built from the bundled arrays.
			if (action.equals(prefix + "broadcast.PLAYLIST_NOT_LOADED")) {
				Podcast_1606813219_d871d58c4a.this.expandPlaylist();
			} else if (action.equals(prefix + "broadcast.PLAYLIST_LOADED") || action.equals(prefix + "broadcast.PLAYLIST_EXPANDED")) {
				// Both outcomes leave a playlist in the manager, so the list is refilled from it.
				Podcast_1606813219_d871d58c4a.this.showPlaylist();
			} else {
				// Everything else the filter lets through is an audio cache broadcast, which
				// changes only statuses.
				Podcast_1606813219_d871d58c4a.this.adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.podcast_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// text1 is passed so the base getView fills it with the item's toString before the title
		// replaces it.
		this.adapter = new ArrayAdapter<Playlist.Track>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The second line shows the CacheStatus constant name, NONE while the service is
				// unbound.
				Playlist.Track track = this.getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(track.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(Podcast_1606813219_d871d58c4a.this.getStatus(track).name());
				return view;
			}
		};
		ListView list = this.findViewById(R.id.list);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Podcast_1606813219_d871d58c4a.this.onTrackClicked(Podcast_1606813219_d871d58c4a.this.adapter.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (Podcast_1606813219_d871d58c4a.this.cacheService != null) {
					Podcast_1606813219_d871d58c4a.this.cacheService.deleteCachedFile(Podcast_1606813219_d871d58c4a.this.adapter.getItem(position).file);
				}
				// the long press is consumed, so that its release is no tap
				return true;
			}
		});

		// The receiver compares against the same prefixed strings, so both must be built from this
		// prefix.
		String prefix = Podcast_1606813219_d871d58c4a_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction("norrovel.com.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("norrovel.com.AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so the manager's reply can't arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);

		// BIND_AUTO_CREATE starts the cache service when needed; the connection callback comes
		// later.
		this.bindService(new Intent(this, AudioCacheService.class), this.connection, Context.BIND_AUTO_CREATE);
		this.startService(Podcast_1606813219_d871d58c4a_PlaylistManager.createLoadIntent(this, this.getString(R.string.Podcast_1606813219_d871d58c4a_playlist_file)));
	}

	/**
	 * The manager expands the playlist that it holds, so this podcast's playlist is handed to it first.
	 */
	private void expandPlaylist() {
		// The playlist id is this screen's simple class name and its title the activity title.
		Podcast_1606813219_d871d58c4a_PlaylistManager.setCurrentPlaylist(new Playlist(this.getClass().getSimpleName(),
			this.getString(R.string.Podcast_1606813219_d871d58c4a_activity_title)));
		// Resource ids are sent instead of the arrays, with the same playlist file name the load
		// looked for.
		this.startService(Podcast_1606813219_d871d58c4a_PlaylistManager.createExpandIntent(this, R.array.Podcast_1606813219_d871d58c4a_files,
			R.array.Podcast_1606813219_d871d58c4a_titles, R.array.Podcast_1606813219_d871d58c4a_descriptions,
			R.array.Podcast_1606813219_d871d58c4a_track_types, this.getString(R.string.Podcast_1606813219_d871d58c4a_playlist_file), true));
	}

	private void showPlaylist() {
		// Cleared first so a repeated broadcast doesn't append the tracks twice; a null playlist
		// leaves the list empty.
		this.adapter.clear();
		Playlist playlist = Podcast_1606813219_d871d58c4a_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			this.adapter.addAll(playlist.tracks);
		}
	}

	private CacheItem.CacheStatus getStatus(Playlist.Track track) {
		return this.cacheService != null ? this.cacheService.getItemStatus(track.file) : CacheItem.CacheStatus.NONE;
	}

	private void onTrackClicked(Playlist.Track track) {
		if (this.cacheService == null) {
			return;
		}
		CacheItem.CacheStatus status = this.cacheService.getItemStatus(track.file);
		// A queued or running download is cancelled; any other status, including one already
		// downloaded, requests a download.
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			this.cacheService.cancelDownload(track.file);
		} else {
			this.cacheService.requestDownload(track.file, false);
		}
	}

	@Override
	public void onDestroy() {
		// a screen recreated for a configuration change leaves the manager's work to the new screen
		if (!this.isChangingConfigurations()
			&& (Podcast_1606813219_d871d58c4a_PlaylistManager.isLoading(this) || Podcast_1606813219_d871d58c4a_PlaylistManager.isExpanding(this))) {
			this.startService(new Intent(Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_CANCEL, null, this, Podcast_1606813219_d871d58c4a_PlaylistManager.class));
		}
		// Saved before unbinding, while cacheService may still be set.
		AudioCacheService.requestSaveCache(this, this.cacheService);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		this.unbindService(this.connection);
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1606813219_d871d58c4a_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
