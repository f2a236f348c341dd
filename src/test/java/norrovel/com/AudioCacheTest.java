/*
 * Drives AudioCacheService end to end under Robolectric. A LocalServer serves the downloads, and
 * Host creates the service and feeds it the intents it starts. Every local broadcast the service
 * sends is recorded in events as a "NAME subject status" string; progress broadcasts instead
 * record the download notification's text next to the percentage the service reports. Each test
 * waits with host.until for those strings, then checks item statuses, files on disk, the
 * foreground state and the cache map files read back with AudioCacheMap.read.
 */
package norrovel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache through AudioCacheService, as the podcast screen binds it and as its actions start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The paths of both episode URLs match the pages registered in setUp, so the server answers
     * them.
     */
    static final String EP1 = "http://norrovel.com/podcast/episode1.mp3";
    static final String EP2 = "http://norrovel.com/podcast/episode2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Events are kept in arrival order, which the ordering checks in the first test rely on.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry is the notification text, a space, and the download progress at that broadcast.
     */
    private final List<String> notificationTexts = new ArrayList<>();
    private LocalServer server;
    private AudioCacheService service;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // the registry of cache maps is static: no test sees another's maps
        for (String name : new String[] {"test.cache", "a.cache", "b.cache"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // The active network at start is kept, so setOnline(true) can restore it after
        // setOnline(false) has cleared it.
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // page.mp3 is served as text/html, so the download's content-type check rejects it and
        // reports an error.
        server = new LocalServer().page("/podcast/episode1.mp3", "audio/mpeg", "one").page("/podcast/episode2.mp3", "audio/mpeg", "two")
            .page("/podcast/page.mp3", "text/html; charset=utf-8", "<html></html>");
        // a client reads the service through its binder, as the podcast screen does
        service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast action the tests wait on.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("norrovel.com.AudioCache.broadcast." + action);
        }
        filter.addAction("norrovel.com.FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // broadcasts carrying DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event name is the last dotted segment of the action:
                // "...AudioCache.broadcast.SAVED" gives "SAVED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    // The notification is read at the moment of each progress broadcast, so each
                    // entry pairs its text with the percentage the service gives right then.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    notificationTexts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + service.getDownloadProgress(intent.getStringExtra("norrovel.com.extra.FROM_URI")));
                    return;
                }
                // The subject is the first extra present, in this order: error message, file,
                // source URI, file name. An ERROR event therefore starts with its message, and
                // SAVED and LOADED name their cache file.
                String subject = intent.getStringExtra("norrovel.com.extra.ERROR_MESSAGE");
                subject = subject != null ? subject : intent.getStringExtra("norrovel.com.extra.FILE");
                subject = subject != null ? subject : intent.getStringExtra("norrovel.com.extra.FROM_URI");
                subject = subject != null ? subject : intent.getStringExtra("norrovel.com.extra.FILENAME");
                String status = intent.getStringExtra("norrovel.com.extra.STATUS");
                // The status is appended only when present, as in "STATUS_CHANGE <url> QUEUED".
                events.add(name + " " + subject + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private boolean saw(String event) {
        return events.contains(event);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Waits for the DOWNLOADED broadcast rather than only an accepted request, so the file is
     * complete when this returns. The test fails once Host's 10 s limit passes without it.
     */
    private void download(String key) throws Exception {
        assertTrue(service.requestDownload(key, false));
        assertTrue(host.until(() -> saw("DOWNLOADED " + key)));
    }

    /**
     * An explicit intent for a named AudioCache action carrying a cache file name, the form in
     * which the app's actions start the service.
     */
    private Intent action(String name, String filename) {
        return new Intent("norrovel.com.AudioCache.action." + name, null, app, AudioCacheService.class).putExtra("norrovel.com.extra.FILENAME", filename);
    }

    @Test
    public void downloadsTwoEpisodesThenSavesTheCache() throws Exception {
        service.selectCacheFile("test.cache");
        // The autoplay PendingIntent later shows up as the first broadcast sent through the
        // application, with action PLAY.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("norrovel.com.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(EP1, false, true, autoplay));
        // EP2 reads QUEUED straight after its request, before any looper or service work has run.
        assertTrue(service.requestDownload(EP2, false));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItemStatus(EP2));
        // The wait ends on the save, and the checks after it expect both downloads to have
        // finished by then.
        assertTrue(host.until(() -> saw("SAVED test.cache")));

        for (String key : new String[] {EP1, EP2}) {
            // Each item must pass QUEUED, DOWNLOADING and DOWNLOADED in that order of broadcast.
            assertTrue(events.indexOf("STATUS_CHANGE " + key + " QUEUED") < events.indexOf("STATUS_CHANGE " + key + " DOWNLOADING"));
            assertTrue(events.indexOf("STATUS_CHANGE " + key + " DOWNLOADING") < events.indexOf("STATUS_CHANGE " + key + " DOWNLOADED"));
            assertTrue(saw("DOWNLOADED " + key));
        }
        String path = service.getCachedFilePath(EP1);
        assertEquals("one", new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        // getCacheKey maps the stored file's name back to its URL, the reverse of
        // getCachedFilePath.
        assertEquals(EP1, service.getCacheKey(new File(path).getName()));
        // The notification shows the file name, and a progress broadcast came when the service
        // already reported 100.
        assertTrue(notificationTexts.contains(new File(path).getName() + " 100"));
        assertEquals(100, service.getDownloadProgress(EP1));
        assertEquals("norrovel.com.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The map file is read back from disk, so EP2 must have been written as cached, not only
        // held in memory.
        assertTrue(AudioCacheMap.read(app, "test.cache").isCached(EP2));
    }

    @Test
    public void offlineQueuesNothingAndACachedItemAnswersAtOnce() throws Exception {
        // Offline, startDownload refuses: the item stays NONE, no service is started and no
        // foreground notification is posted.
        setOnline(false);
        assertFalse(service.startDownload(EP1, false, false, null));
        assertEquals(CacheItem.CacheStatus.NONE, service.getItemStatus(EP1));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        setOnline(true);
        download(EP1);
        // A request for an item already cached is answered at once with ALREADY_IN_CACHE and
        // READY, with no service start and no foreground.
        assertTrue(service.requestDownload(EP1, false));
        assertTrue(host.until(() -> saw("ALREADY_IN_CACHE " + EP1)));
        assertEquals(CacheItem.CacheStatus.READY, service.getItemStatus(EP1));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsQueuedAndRunningDownloadsAndReportsErrors() throws Exception {
        String missing = "http://norrovel.com/podcast/missing.mp3";
        String page = "http://norrovel.com/podcast/page.mp3";
        // The server stalls on this path, so EP1 stays DOWNLOADING until it is cancelled; release
        // is never counted down in this test.
        server.held = "/podcast/episode1.mp3";
        service.requestDownload(EP1, false);
        service.requestDownload(EP2, false);
        // missing.mp3 has no page on the server, so its download must fail.
        service.requestDownload(missing, false);
        assertTrue(host.until(() -> service.getItemStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING));
        // The time is taken just before the cancels: the running transfer must end within 3 s
        // instead of waiting on the stalled server.
        long cancelled = System.currentTimeMillis();
        // EP2 is cancelled while still queued and EP1 while running, so both cancel paths are
        // exercised.
        service.cancelDownload(EP2);
        service.cancelDownload(EP1);
        // the stalled server holds neither the cancelled download nor the one queued behind it
        assertTrue(host.until(() -> saw("STATUS_CHANGE " + EP1 + " CANCELLED") && saw("STATUS_CHANGE " + EP2 + " CANCELLED")
            && service.getItemStatus(missing) == CacheItem.CacheStatus.ERROR));
        assertTrue(System.currentTimeMillis() - cancelled < 3000);
        // Neither the finished file nor its ".part" file may be left after a cancel.
        assertFalse(new File(service.getCachedFilePath(EP1)).exists());
        assertFalse(new File(service.getCachedFilePath(EP1) + ".part").exists());
        assertFalse(new File(service.getCachedFilePath(EP2)).exists());

        service.requestDownload(page, false);
        // The 404 and the HTML page both end in ERROR; the messages start with "HTTP 404" and with
        // the content-type rejection.
        assertTrue(host.until(() -> service.getItemStatus(missing) == CacheItem.CacheStatus.ERROR && service.getItemStatus(page) == CacheItem.CacheStatus.ERROR));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("ERROR HTTP 404")));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("ERROR Unacceptable content type text/html")));
        assertFalse(new File(service.getCachedFilePath(page)).exists());
    }

    @Test
    public void deletesADownloadedFileAlsoOfflineAndSavesIt() throws Exception {
        // Selecting the cache file first makes the service save to test.cache, which the later
        // reads depend on.
        service.selectCacheFile("test.cache");
        download(EP1);
        // a tap on the cached track makes it READY, and the delete keeps that status
        assertTrue(service.requestDownload(EP1, false));
        assertTrue(host.until(() -> saw("SAVED test.cache")));
        Thread.sleep(5); // changes and saves are told apart by the millisecond
        String path = service.getCachedFilePath(EP1);
        // The delete runs offline, so removing a cached file must not need the network.
        setOnline(false);
        assertTrue(service.deleteCachedFile(EP1));
        assertTrue(host.until(() -> saw("DELETED " + EP1)));
        assertFalse(new File(path).exists());
        // The item stays in the map, but its file is no longer counted as cached.
        assertTrue(service.containsItem(EP1));
        assertFalse(service.isCached(EP1));
        assertEquals(CacheItem.CacheStatus.READY, service.getItemStatus(EP1));
        // The save is requested with the service itself, and the file is re-read until EP1 shows
        // as no longer cached there.
        AudioCacheService.requestSaveCache(app, service);
        assertTrue(host.until(() -> !AudioCacheMap.read(app, "test.cache").isCached(EP1)));
    }

    @Test
    public void roundTripsTheMapThroughItsFile() throws Exception {
        // downloaded before a cache file is chosen, and kept when one is
        download(EP1);
        service.selectCacheFile("a.cache");
        // a.cache has no file yet, so selecting it broadcasts an ERROR, yet the map that already
        // holds EP1 keeps it.
        assertTrue(host.until(() -> saw("ERROR ")));
        assertTrue(service.isCached(EP1));

        // The SAVE_CACHE action is started the way the app starts it and then delivered by
        // host.until.
        app.startService(action("SAVE_CACHE", "a.cache"));
        assertTrue(host.until(() -> saw("SAVED a.cache")));
        events.clear();
        // unchanged since the save: no saver is started
        AudioCacheService.requestSaveCache(app, null);
        // A condition that is always true runs the looper and any started services once, then
        // returns.
        host.until(() -> true);
        assertNull(shadowOf(app).peekNextStartedService());

        // Clearing the registered map makes LOAD_CACHE rebuild it from the file, so the isCached
        // check after it proves the round trip.
        AudioCacheService.registerCacheMap("a.cache", null);
        app.startService(action("LOAD_CACHE", "a.cache"));
        assertTrue(host.until(() -> saw("LOADED a.cache")));
        assertTrue(service.isCached(EP1));

        // b.cache is written directly, with EP2 recorded as downloaded, for loadAndMerge to fold
        // into the current map.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath(EP2, "/episode2.mp3");
        other.setDownloaded(EP2, true);
        other.write(app, "b.cache");
        service.loadAndMerge("b.cache");
        assertTrue(host.until(() -> saw("LOADED b.cache")));
        assertTrue(service.isCached(EP1) && service.isCached(EP2));
        // The merged file is deleted once it has been merged.
        assertTrue(host.until(() -> !app.getFileStreamPath("b.cache").exists()));

        // events was cleared above, so this ERROR can only come from loading a file that does not
        // exist.
        app.startService(action("LOAD_CACHE", "missing.cache"));
        assertTrue(host.until(() -> saw("ERROR ")));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        service.selectCacheFile("a.cache");
        // The download of EP1 is held mid-transfer while the cache file is switched.
        server.held = "/podcast/episode1.mp3";
        service.requestDownload(EP1, false);
        assertTrue(host.until(() -> service.getItemStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING));
        service.selectCacheFile("b.cache");
        // Releasing the latch lets the held transfer finish after the switch.
        server.release.countDown();
        assertTrue(host.until(() -> saw("DOWNLOADED " + EP1)));
        // The finished download is recorded in a.cache, the file it started under, and not in the
        // map now selected.
        assertTrue(AudioCacheMap.read(app, "a.cache").isCached(EP1));
        assertFalse(service.isCached(EP1));
    }
}
