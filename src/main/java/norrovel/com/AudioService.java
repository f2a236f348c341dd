/*
 * Holds the latest playlist given by either callback; the field is volatile, so a playlist set on
 * one thread is seen on others.
 */
package norrovel.com;

/**
 * The app's audio side: it keeps the playlist it was last told of. Nothing in the app plays audio yet.
 */
public final class AudioService {

	static volatile Playlist playlist;

	public static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
