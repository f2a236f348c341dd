/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Callers start it with intents from createLoadIntent, createExpandIntent or
 * an ACTION_SAVE intent carrying EXTRA_FILENAME, and onHandleIntent dispatches on the action. The
 * latest loaded or expanded playlist is kept in the static currentPlaylist, which later expand and
 * save requests work on, and AudioService is told about each new one. Each status change goes
 * through setStatus, which also persists it to shared preferences so the static isLoading,
 * isSaving and isExpanding helpers can read it from other components. Cancellation arrives through
 * onStartCommand, which flags the running tasks while onHandleIntent may still be busy with an
 * earlier intent.
 */
package norrovel.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1606813219_d871d58c4a_PlaylistManager extends IntentService {

	/**
	 * Both the action and broadcast names are built on this prefix, and getActionPrefix exposes it
	 * to other classes.
	 */
	static final String ACTION_PREFIX = "norrovel.com.Podcast_1606813219_d871d58c4a.PlaylistManager.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILES_RES_ID = "norrovel.com.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "norrovel.com.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "norrovel.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "norrovel.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "norrovel.com.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "norrovel.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "norrovel.com.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "norrovel.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "norrovel.com.PlaylistManager.extra.STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a LOAD intent lacks
	 * EXTRA_MAX_AGE_MILLISECS; createLoadIntent puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives any single service instance. Successful loads, successful expansions
	 * and setCurrentPlaylist write it; the EXPAND and SAVE actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by an ACTION_CANCEL intent in onStartCommand; nothing in this class clears it
	 * again.
	 */
	private volatile boolean cancelled;

	public Podcast_1606813219_d871d58c4a_PlaylistManager() {
		super(Podcast_1606813219_d871d58c4a_PlaylistManager.class.getSimpleName());
	}

	/**
	 * With a max age of 0, loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_LOAD, null, context, Podcast_1606813219_d871d58c4a_PlaylistManager.class);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four resource ids must name string arrays, because onHandleIntent passes each one to
	 * getStringArray.
	 */
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
		String filename, boolean saveAfterExpanding) {
		Intent intent = new Intent(Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_EXPAND, null, context, Podcast_1606813219_d871d58c4a_PlaylistManager.class);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	public static String getActionPrefix() {
		return Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null and leaves a status behind. Example: maxAgeMillis
	 * 86,400,000 and a file written two days ago gives an age of 172,800,000, so the status
	 * becomes STALE and the result is null. A cancelled read sets no status here, so the caller's
	 * cancellation check has to report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.fileTask = new Playlist.PlaylistLoader();
		try {
			// The time is taken before the read, so the time the read itself takes is not counted
			// in the age.
			long now = System.currentTimeMillis();
			this.fileTask.readFile(this, filename);
			if (!this.fileTask.isCancelled() && !this.fileTask.isFailed()) {
				long age = now - this.fileTask.timestamp;
				// A negative age means the stored timestamp lies in the future; it is also treated
				// as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					result = this.fileTask.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before the caller stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			} else if (this.fileTask.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast_1606813219_d871d58c4a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is sent as EXTRA_STATUS so receivers can tell the kinds of failure
	 * apart. Filename and playlist id are added only when they are non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast_1606813219_d871d58c4a_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings =
			this.getSharedPreferences("norrovel.com.Podcast_1606813219_d871d58c4a.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING and an error broadcast. That broadcast may carry no filename. Only a completed
	 * write gives SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;

		if (playlist != null && filename != null && !filename.equals("")) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			try {
				this.fileTask.writeFile(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(filename);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!result) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted "STATUS" key in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Podcast_1606813219_d871d58c4a_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Podcast_1606813219_d871d58c4a_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Podcast_1606813219_d871d58c4a_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings =
			context.getSharedPreferences("norrovel.com.Podcast_1606813219_d871d58c4a.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The file task is not cancelled while the status is SAVING, so a write in progress is left to
	 * finish.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING
			&& this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
			this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis =
					intent.getLongExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Podcast_1606813219_d871d58c4a_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !filename.equals("")) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (this.cancelled || this.fileTask != null && this.fileTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
					} else if (playlist != null) {
						Intent res = new Intent();
						res.setAction(Podcast_1606813219_d871d58c4a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						res.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist = playlist;
						res.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
						res.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcastManager.sendBroadcast(res);
					} else {
						Intent res = new Intent();
						res.setAction(Podcast_1606813219_d871d58c4a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						res.addCategory(Intent.CATEGORY_DEFAULT);
						res.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_STATUS, this.status.name());
						res.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(res);
					}
				} else {
					// A null or empty filename gives an error broadcast without any attempt to
					// read.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				}

			} else if (Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request ends in ERROR_EXPANDING.
				Playlist playlist = Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource extras fall back to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
							&& intent.getBooleanExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlist.id);

					} else {

						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the current playlist's id, title, artist,
							// artwork, album and genre, and setTracks adds the track arrays before
							// build produces the new playlist.
							this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expandTask.artist = playlist.artist;
							this.expandTask.artwork = playlist.artwork;
							this.expandTask.album = playlist.album;
							this.expandTask.genre = playlist.genre;
							expandedPlaylist = this.expandTask.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked after build, so a cancel that arrives during expansion discards the
					// result.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified, currentPlaylist is replaced, and the EXPANDED
						// broadcast goes out before any save. Receivers therefore see it before
						// the saved or error broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent result = new Intent();
						result.setAction(Podcast_1606813219_d871d58c4a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist = expandedPlaylist;
						result.putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.localBroadcastManager.sendBroadcast(result);

						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}

			} else if (Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again when its arguments are valid; a null
				// currentPlaylist goes straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(Podcast_1606813219_d871d58c4a_PlaylistManager.currentPlaylist, filename);

			} else if (Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before the superclass queues it.
		// That lets a cancel reach tasks that onHandleIntent is still running. The cancel intent
		// is still queued, and onHandleIntent does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (Podcast_1606813219_d871d58c4a_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileTask != null) {
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks
				// for any task still pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
