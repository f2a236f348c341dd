/*
 * Holds a podcast's playlist as plain fields and an ordered track list, and offers two ways to
 * produce one. PlaylistLoader saves the playlist it holds to a private app file as one JSON object
 * stamped with the save time, and reads such a file back into a new Playlist along with that
 * stamp. PlaylistExpander assembles a Playlist from parallel string arrays, one track per file
 * entry. Both record progress in a volatile LoaderState that another thread can read, and the
 * expander's can also be set to CANCELLED.
 */
package norrovel.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's playlist: its tracks, in order.
 */
public class Playlist {

	/**
	 * Immutable once built; file is what the podcast screen hands to the audio cache, and the text
	 * fields may be empty strings when the source lacked them.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String title;
	public String artist;
	public String artwork;
	public String album;
	public String genre;
	/**
	 * Final and filled in place by readFile and build; its order is the track order.
	 */
	public final List<Track> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a playlist in the app's private file of a name, with the time it was written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so a polling thread sees each change; public, so outside code may set
		 * CANCELLED, which the FINISHED step leaves in place.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Epoch milliseconds of the last save, set by writeFile or read back by readFile; 0 until
		 * one of them sets it.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * FileNotFoundException when there is no such file, IOException when it can't be read.
		 */
		public void readFile(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING here; any other state is kept through this call unless
			// it fails.
			if (this.state == LoaderState.PENDING) {
				this.state = LoaderState.RUNNING;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					// Copies the whole file in 8 KB chunks; read gives -1 at end of stream, which
					// ends the loop.
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// Decoded as UTF-8, the charset writeFile encodes with.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// id, tracks, each track's file and timestamp are required and throw JSONException
				// when absent; title and the track text fields become empty strings, while artist,
				// artwork, album and genre fall back to null.
				Playlist playlist = new Playlist(json.getString("id"), json.optString("title"));
				playlist.artist = json.optString("artist", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.album = json.optString("album", null);
				playlist.genre = json.optString("genre", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new Track(track.getString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
				}
				// Built in a local first, so a failure while parsing fields or tracks leaves the
				// earlier playlist in place.
				this.playlist = playlist;
				this.timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException | RuntimeException e) {
				this.state = LoaderState.FAILED;
				// Every failure reaches the caller as an IOException, with a JSONException or
				// RuntimeException kept as its cause; FileNotFoundException passes through
				// unwrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Completing only from RUNNING keeps a CANCELLED set meanwhile by another thread.
			if (this.state == LoaderState.RUNNING) {
				this.state = LoaderState.FINISHED;
			}
		}

		/**
		 * The context is not used; gives the constructor's playlist or the last one read, or null.
		 */
		public Playlist getPlaylist(Context context) {
			return this.playlist;
		}

		public void writeFile(Context context, String filename) throws IOException {
			if (this.state == LoaderState.PENDING) {
				this.state = LoaderState.RUNNING;
			}
			try {
				// Stamped before serializing so the field and the stored timestamp agree.
				this.timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (Track track : this.playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description)
						.put("type", track.trackType));
				}
				// put drops a key whose value is null, so a null artist is stored as no key and
				// readFile's null fallbacks bring it back as null.
				JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", this.playlist.id).put("title", this.playlist.title)
					.put("artist", this.playlist.artist).put("artwork", this.playlist.artwork).put("album", this.playlist.album)
					.put("genre", this.playlist.genre).put("tracks", tracks);
				// MODE_PRIVATE replaces the file's earlier content, so each save is a whole new
				// copy.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				this.state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (this.state == LoaderState.RUNNING) {
				this.state = LoaderState.FINISHED;
			}
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from the string arrays of its files, titles, descriptions and track types.
	 */
	public static class PlaylistExpander {

		public String artist;
		public String artwork;
		public String album;
		public String genre;
		private final String id;
		private final String title;
		/**
		 * Empty by default, so build before setTracks gives a playlist with no tracks.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The arrays are kept as given; files decides the track count and the others may be
		 * shorter.
		 */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Past the end of a shorter array the value is an empty string: with 3 files and 2 titles,
		 * the third track gets an empty title.
		 */
		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/**
		 * One track per file, with the title, description and type of the same index; null once cancelled.
		 */
		public Playlist build() {
			if (this.state == PlaylistLoader.LoaderState.PENDING) {
				this.state = PlaylistLoader.LoaderState.RUNNING;
			}
			Playlist playlist = new Playlist(this.id, this.title);
			playlist.artist = this.artist;
			playlist.artwork = this.artwork;
			playlist.album = this.album;
			playlist.genre = this.genre;
			// The cancel flag is checked before every track, so a cancel mid-loop stops adding at
			// once.
			for (int i = 0; i < this.files.length && !this.isCancelled(); i++) {
				playlist.tracks.add(new Track(this.files[i], PlaylistExpander.at(this.titles, i), PlaylistExpander.at(this.descriptions, i),
					PlaylistExpander.at(this.trackTypes, i)));
			}
			// Checked again after the loop, since a cancel during the last add still makes the
			// result null.
			if (this.isCancelled()) {
				return null;
			}
			this.state = PlaylistLoader.LoaderState.FINISHED;
			return playlist;
		}

		public void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
