/*
 * Tests the podcast screen and its playlist manager service under Robolectric. setUp resets the
 * static state and records each manager broadcast in events as a short string, so tests can assert
 * both order and content. The manager is driven with start-service intents through handle, which
 * waits for one broadcast per intent. The screen is driven through its list, and rows are read
 * back with row and status. Downloads are answered by a LocalServer whose held path keeps one
 * track downloading until it is released.
 */
package norrovel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast screen, which starts the playlist manager and binds the audio cache; and the manager's actions as intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    static final String PREFIX = Podcast_1606813219_d871d58c4a_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host().bindable(AudioCacheService.class);
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // the manager's playlist and the registry of cache maps are static: no test sees another's
        Podcast_1606813219_d871d58c4a_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(app.getString(R.string.Podcast_1606813219_d871d58c4a_cache_file), null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("norrovel.com.PlaylistManager.extra.STATUS");
                // "broadcast." is 10 characters, so only the action's last part is kept: PREFIX +
                // "broadcast.ERROR" with status ERROR_LOADING is recorded as "ERROR
                // ERROR_LOADING", and with no status only "ERROR" is kept.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Builds a fresh row view from the adapter, with no view to reuse, and reads the TextView with
     * the given id. It reflects the adapter's data, not what the list has on screen.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String status(ListView list, int position) {
        return row(list, position, android.R.id.text2);
    }

    private void managerStatus(String status) {
        // commit writes synchronously, so anything that reads STATUS after this returns sees the
        // new value.
        app.getSharedPreferences("norrovel.com.Podcast_1606813219_d871d58c4a.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
    }

    /** The screen, once it lists the playlist; turned while the manager loads when recreated. */
    private ListView start(boolean recreated) throws Exception {
        ActivityController<Podcast_1606813219_d871d58c4a> screen = Robolectric.buildActivity(Podcast_1606813219_d871d58c4a.class).setup();
        // The status is stored before recreate, so the new activity is created while the manager
        // counts as LOADING.
        if (recreated) {
            managerStatus("LOADING");
            screen.recreate();
        }
        ListView list = screen.get().findViewById(R.id.list);
        assertTrue(host.until(() -> list.getCount() == 2));
        return list;
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoads() throws Exception {
        ListView list = start(false);
        // On a first start the load reports NOT_FOUND before the playlist is expanded.
        // PLAYLIST_SAVED is awaited separately because it may arrive after the list has filled.
        assertTrue(host.until(() -> events.contains("PLAYLIST_SAVED")));
        assertTrue(events.indexOf("PLAYLIST_NOT_LOADED NOT_FOUND") < events.indexOf("PLAYLIST_EXPANDED"));
        assertEquals("Episode 1", row(list, 0, android.R.id.text1));
        assertEquals("Episode 2", row(list, 1, android.R.id.text1));
        assertEquals("NONE", status(list, 0));
        Playlist expanded = Podcast_1606813219_d871d58c4a_PlaylistManager.getCurrentPlaylist();
        // assertSame shows that AudioService receives the expanded instance itself, not an equal
        // copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("http://norrovel.com/podcast/episode2.mp3", expanded.tracks.get(1).file);

        // With the static playlist cleared, the second start must read the file saved above, so
        // PLAYLIST_LOADED is the only event and the track descriptions survive the round trip.
        events.clear();
        Podcast_1606813219_d871d58c4a_PlaylistManager.setCurrentPlaylist(null);
        list = start(false);
        assertEquals("[PLAYLIST_LOADED]", events.toString());
        assertEquals("Episode 2", row(list, 1, android.R.id.text1));
        assertEquals("The second episode.", Podcast_1606813219_d871d58c4a_PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
    }

    private void handle(Intent... intents) throws Exception {
        // The target is counted before any intent is sent, because broadcasts may arrive while the
        // loop is still running. Using >= tolerates extra broadcasts.
        int expected = events.size() + intents.length;
        for (Intent intent : intents) {
            app.startService(intent);
        }
        assertTrue(host.until(() -> events.size() >= expected));
    }

    private Intent manager(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Podcast_1606813219_d871d58c4a_PlaylistManager.class)
            .putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_FILENAME, filename);
    }

    @Test
    public void managerReportsStaleErrorsAndCancels() throws Exception {
        try (OutputStream out = app.openFileOutput("old.playlist", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,\"id\":\"p\",\"title\":\"Old\",\"tracks\":[]}".getBytes("UTF-8"));
        }
        // Timestamp 1 against a max age of 1000 ms makes this file stale when it is loaded.
        handle(manager("LOAD", "old.playlist").putExtra(Podcast_1606813219_d871d58c4a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L));
        // An empty filename gives ERROR_LOADING. The save below runs while the current playlist is
        // still the null set in setUp; it gives ERROR_SAVING and writes no file.
        handle(Podcast_1606813219_d871d58c4a_PlaylistManager.createLoadIntent(app, ""));
        handle(manager("SAVE", "none.playlist"));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, ERROR ERROR_LOADING, ERROR ERROR_SAVING]", events.toString());
        assertFalse(new File(app.getFilesDir(), "none.playlist").exists());

        // a cancel ends the load and the expand that the manager is handed
        Podcast_1606813219_d871d58c4a_PlaylistManager.setCurrentPlaylist(new Playlist("p", "Podcast"));
        // All three intents are started before any wait, and handle then expects three broadcasts.
        // Both cancellations must be among them.
        handle(manager("CANCEL", null), manager("LOAD", "old.playlist"),
            Podcast_1606813219_d871d58c4a_PlaylistManager.createExpandIntent(app, R.array.Podcast_1606813219_d871d58c4a_files,
                R.array.Podcast_1606813219_d871d58c4a_titles, R.array.Podcast_1606813219_d871d58c4a_descriptions,
                R.array.Podcast_1606813219_d871d58c4a_track_types, "p.playlist", true));
        assertTrue(events.containsAll(java.util.Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING")));
        assertFalse(Podcast_1606813219_d871d58c4a_PlaylistManager.isLoading(app) || Podcast_1606813219_d871d58c4a_PlaylistManager.isSaving(app));

        // The three checks read the stored STATUS, and EXPANDING counts as loading, saving and
        // expanding.
        managerStatus("EXPANDING");
        assertTrue(Podcast_1606813219_d871d58c4a_PlaylistManager.isLoading(app) && Podcast_1606813219_d871d58c4a_PlaylistManager.isSaving(app)
            && Podcast_1606813219_d871d58c4a_PlaylistManager.isExpanding(app));
    }

    @Test
    public void tapsDownloadCancelAndDeleteTracks() throws Exception {
        // Both episodes are served locally. Episode 2 stops after its first byte, so its download
        // can be caught midway and cancelled.
        try (LocalServer server = new LocalServer().page("/podcast/episode1.mp3", "audio/mpeg", "one").page("/podcast/episode2.mp3", "audio/mpeg", "two")) {
            server.held = "/podcast/episode2.mp3";
            ListView list = start(true);
            // a long press on a track with no file is consumed, so that its release is no tap
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
            list.performItemClick(null, 0, 0);
            assertTrue(host.until(() -> status(list, 0).equals("DOWNLOADED")));
            String path = host.service(AudioCacheService.class).getCachedFilePath(AudioCacheTest.EP1);
            assertTrue(new File(path).exists());

            list.performItemClick(null, 1, 1);
            assertTrue(host.until(() -> status(list, 1).equals("DOWNLOADING")));
            // A second tap on a downloading track cancels it.
            list.performItemClick(null, 1, 1);
            host.until(() -> true);
            // Lets the held response finish now rather than after its 10-second wait.
            server.release.countDown();
            assertTrue(host.until(() -> status(list, 1).equals("CANCELLED")));

            // A long press on a downloaded track deletes its cached file and sets it back to
            // READY.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            assertTrue(host.until(() -> status(list, 0).equals("READY")));
            assertFalse(new File(path).exists());

            // a track downloaded in an earlier start shows once the cache file is loaded
            AudioCacheMap earlier = new AudioCacheMap(8, null);
            earlier.setDownloaded(AudioCacheTest.EP2, true);
            earlier.write(app, app.getString(R.string.Podcast_1606813219_d871d58c4a_cache_file));
            app.startService(new Intent("norrovel.com.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
            // getChildAt reads the row the list actually shows, so this passes only if loading the
            // cache map refreshes the visible rows. row would build a fresh view and would not
            // notice a stale display.
            assertTrue(host.until(() -> ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString().equals("DOWNLOADED")));
        }
    }
}
