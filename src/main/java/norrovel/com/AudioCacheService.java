/*
 * Runs a long-lived Android service that holds the download state of audio items for one selected
 * cache file, as an AudioCacheMap, and coordinates separate services for loading, saving,
 * downloading and updating other cache files. Callers bind to it or send start intents; requests
 * end up in startDownload, startLoading, startSaving or the file-switching methods, which start
 * the worker services with intents. The workers reply through local broadcasts, which the four
 * inner receivers turn into map changes and into this service's own local broadcasts. State shared
 * across these paths is the current map and file name, a static registry of maps by file name, the
 * set of pending download keys, a foreground counter, and timestamps that decide whether an
 * unsaved change exists.
 */
package norrovel.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public getters and setters delegate to the current map and fall back to -1, "", false, NONE or
 * an empty item when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStatusProvider
{
    /**
     * An empty name means no file is selected yet; selectCacheFile then merges the existing
     * entries into the chosen file instead of saving them. Downloads carry this name so their
     * replies can be matched to the current file.
     */
    private String currentFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Names the file the saver is writing; startSaving does not start a second save of the same
     * name, and only saver replies naming this file are handled. It is reset to "" when the saver
     * receiver is registered or unregistered.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Names the file the loader is reading; startLoading skips a repeat request for it, and loader
     * replies clear it.
     */
    private String loadingFilename;
    /**
     * When non-empty, this name is loaded after the next matching saver reply of any kind and then
     * cleared; startLoading also clears it when it loads the same name.
     */
    private String queuedFilename = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Reports deletions carried out by a map: success becomes a DELETED broadcast, failure an
     * ERROR broadcast whose message names the path. It is attached to the current map and detached
     * from a map that is switched away from.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String cacheKey, String path, boolean success)
        {
            if (success)
                broadcastDeleted(cacheKey, path);
            else
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map in use before any file is selected; onCreate keeps it unless it is null or the shared
     * EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Static, so registered maps outlive any one service instance; keyed by cache file name,
     * created on first registration and thread-safe through ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Time the running save began; copied into lastSaveTime when the saver confirms that save.
     */
    private long savingStartTime;

    /**
     * Keys handed to the downloader, or reported as downloading, whose outcome has not yet been
     * handled. Set back to null whenever it empties, so a null set means none are pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Number of downloads this service holds in the foreground for; when a reply brings it to zero
     * or below it is reset to 0, a save is tried and the foreground notification is removed.
     */
    private int foregroundCount;
    /**
     * Built once and reused so that progress updates modify the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, receives each item status change after the STATUS_CHANGE broadcast is sent.
     */
    private CacheStatusProvider.StatusListener statusListener;
    /**
     * Attached to the current map. Every status change moves lastActivityTime forward, which marks
     * the cache as unsaved, and is rebroadcast with the status name and the item key.
     */
    private CacheStatusProvider.StatusListener statusChangeListener = new CacheStatusProvider.StatusListener()
    {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheStatus status)
        {
            lastActivityTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("norrovel.com.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("norrovel.com.extra.STATUS", status.name());
            i.putExtra("norrovel.com.extra.FILE", cacheKey);

            localBroadcastManager.sendBroadcast(i);

            if (statusListener != null)
                statusListener.onStatusChanged(cacheKey, status);
        }
    };

    /**
     * Each call raises the counter and posts the notification under the same id, so repeated calls
     * replace one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save happens only if something changed. Otherwise the service is
     * started with SAVE_CACHE and no file name, so onStartCommand falls back to currentFilename;
     * in a freshly created instance both timestamps are 0, so such a request saves nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService cacheService)
    {
        if (cacheService != null)
            cacheService.saveIfChanged();
        else
        {
            Intent i = new Intent("norrovel.com.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            i.putExtra("norrovel.com.extra.ONLY_IF_CHANGED", true);
            context.startService(i);
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Records "notfound_" plus the file name in the service's private preferences; loadAndMerge
     * reads this flag and never starts a merge load for that name again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save of the name already being saved is not restarted. The map is put in the registry
     * before the saver starts, and only the file name travels in the intent.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            i.putExtra("norrovel.com.extra.FILENAME", filename);

            savingFilename = filename;
            // Taken before the saver starts, so a change made while it runs is newer. Example:
            // save starts at 100, a status change at 150 sets lastActivityTime to 150, SAVED sets
            // lastSaveTime to 100, and 150 > 100 keeps the cache marked as changed.
            savingStartTime = System.currentTimeMillis();

            // ContextCompat starts a foreground service on platforms that require it and a plain
            // service on older ones.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Reuses a map already registered for the new name, attaching this service's listeners to it,
     * or else creates, registers and starts loading a fresh one. In both paths currentFilename
     * changes only at the end.
     */
    private void switchCacheFile(String newFilename, boolean merge)
    {
        AudioCacheMap newCacheMap = findCacheMap(newFilename);
        if (newCacheMap == null)
        {
            // With merge, the entries of the previous map are carried into the new one, so items
            // gathered before a file was chosen survive the switch.
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && oldCacheMap != null)
                cacheMap.mergeFrom(oldCacheMap);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(newFilename, cacheMap);
            startLoading(newFilename);
        }
        else
        {
            newCacheMap.deleteCallback = deleteListener;
            newCacheMap.statusListener = statusChangeListener;
            // The identity check keeps the current map from being merged into itself when the
            // registry holds that same map.
            if (merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        // Loader replies for this name are accepted only while it stays current, so a switch made
        // before the load finishes discards that load.
        currentFilename = newFilename;
    }

    /**
     * Returns null for a null or empty name and before the first registration.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Saves under currentFilename; startSaving ignores an empty name, so nothing is written while
     * no file is selected.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners the item needed no download and where its file lies.
     */
    private void broadcastAlreadyInCache(String cacheKey, String path)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
        i.putExtra("norrovel.com.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * lastActivityTime moves on every item status change and on each load. lastSaveTime moves only
     * when the saver confirms the file being saved, to the time that save started, so a change made
     * while it ran is still saved later. Both start at 0, so nothing counts as changed before the
     * first activity.
     */
    private boolean hasChangedSinceSave()
    {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Builds the builder on first use only. Its channel id matches the channel onCreate creates on
     * Android O and later, and setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder buildProgressNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key already present leaves one entry.
     */
    private void addPendingDownload(String cacheKey)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(cacheKey);
    }

    /**
     * Writes the current map under the given name whatever file is selected, so a SAVE_CACHE
     * intent naming another file stores the current entries there.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns -1 when there is no map; otherwise the map decides the value.
     */
    @Override
    public final int getDownloadProgress(String cacheKey)
    {
        return cacheMap != null ? cacheMap.getDownloadProgress(cacheKey) : -1;
    }

    /**
     * Does nothing when there is no map; the downloader receiver calls this with a percentage
     * computed from PROGRESS broadcasts.
     */
    public final void setDownloadProgress(String cacheKey, int percentage)
    {
        if (cacheMap != null)
            cacheMap.setDownloadProgress(cacheKey, percentage);
    }

    public final void setItemProgress(String cacheKey, int totalBytes, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setItemProgress(cacheKey, totalBytes, status);
    }

    /**
     * Sent for each finished download, except for downloads recorded in another cache file, which
     * are announced when the updater replies.
     */
    final void broadcastDownloaded(String cacheKey, String downloadPath)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
        i.putExtra("norrovel.com.extra.TO_PATH", downloadPath);

        localBroadcastManager.sendBroadcast(i);
    }

    public final void setItemStatus(String cacheKey, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setItemStatus(cacheKey, status);
    }

    /**
     * Always checks the cache first and passes no autoplay intent.
     */
    public final boolean requestDownload(String cacheKey, boolean autoplay)
    {
        return startDownload(cacheKey, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when the download was handed over; returns false when there is no map, the key is null or
     * empty, or the device is offline. Here overwrite only decides whether the cached copy is
     * checked.
     */
    public final boolean startDownload(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(cacheKey))
            return true;

        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0)
        {
            boolean alreadyInCache = !overwrite && cacheMap.isCached(cacheKey);
            if (alreadyInCache)
            {
                String loadPath = cacheMap.getCachedFilePath(cacheKey);
                File loadFile = new File(loadPath);
                // A map entry whose file has disappeared from disk is not trusted and falls
                // through to a fresh download.
                if (!loadFile.exists())
                    alreadyInCache = false;
                else
                {
                    cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(cacheKey, loadPath);
                    return true;
                }
            }

            // When offline the method returns false without changing the item's status.
            if (NetworkUtils.isOnline())
            {
                cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.QUEUED);

                // The result of mkdirs is not checked; an existing directory is kept as it is.
                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();
                String toPath = cacheMap.getDownloadPath(cacheKey);
                // The download path is stored in the map first, so the lookup for TO_PATH below
                // returns it.
                cacheMap.setPath(cacheKey, toPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
                i.putExtra("norrovel.com.extra.TO_PATH", cacheMap.getCachedFilePath(cacheKey));
                i.putExtra("norrovel.com.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("norrovel.com.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename to decide whether a reply
                // belongs to the current map or to another cache file.
                i.putExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("norrovel.com.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    i.putExtra("norrovel.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                i.putExtra("norrovel.com.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable to the downloader,
                // alongside the audio Accept header.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("norrovel.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(i);

                // Each download handed to the downloader raises foregroundCount by one. The
                // downloader and updater receivers lower it when a download they track ends, is
                // cancelled or fails.
                Notification notification = buildProgressNotification().setContentText("").build();
                startForegroundNotification(notification);

                // Marked pending only after the service start and foreground notification, so a
                // repeated request returns early at the top without raising the counter again.
                addPendingDownload(cacheKey);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String cacheKey)
    {
        // Reports NONE when there is no map.
        return cacheMap != null ? cacheMap.getStatus(cacheKey) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Used after a successful delete, both from the delete task in deleteCachedFile and from the
     * map's delete callback.
     */
    final void broadcastDeleted(String cacheKey, String path)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
        i.putExtra("norrovel.com.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Does nothing when there is no map.
     */
    public final void markDownloaded(String cacheKey, boolean isDownloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(cacheKey, isDownloaded);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that have no text of their own.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FILE", "");

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * A name already loading is skipped, which also covers null and empty names. Loading a name
     * that was queued clears the queue so the saver receiver does not load it a second time.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("norrovel.com.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(i);

            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * The FILE extra here holds whatever the caller passes; the delete listener passes an item
     * key.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.ERROR_MESSAGE", message);
        i.putExtra("norrovel.com.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The file name must not be null. Names flagged as not found and the current file are skipped;
     * the loader runs with MERGE_AND_DELETE, and the LOADED handler then folds that file into the
     * current map and deletes it.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentFilename))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("norrovel.com.extra.FILENAME", filename);
                i.putExtra("norrovel.com.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Selecting the current file does nothing. With no current file, the switch merges the entries
     * gathered so far. Otherwise the outgoing map is registered, saved and detached before
     * switching without a merge. With no map at all, it switches without saving.
     */
    public final void selectCacheFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCacheFile(filename, true);
                    return;
                }
                else
                {
                    // Registered before the save because startSaving registers it again and the
                    // saver is given only the name.
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    // The outgoing map stays registered without this service's listeners;
                    // switchCacheFile attaches them again when its file is selected once more.
                    cacheMap.statusListener = null;
                    cacheMap.deleteCallback = null;
                }
            }

            switchCacheFile(filename, false);
        }
    }

    /**
     * False for a null key and while no download is pending.
     */
    final boolean isPendingDownload(String cacheKey)
    {
        return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; status, pending set and counter change only
     * when the downloader's CANCELLED broadcast is received.
     */
    public final void cancelDownload(String cacheKey)
    {
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0)
        {
            CacheItem.CacheStatus status = cacheMap.getStatus(cacheKey);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent i = new Intent("norrovel.com.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
                i.putExtra("norrovel.com.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even when the path is empty or the asynchronous
     * delete later fails; failure is reported only by broadcast. When the file is already gone,
     * the map is updated at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(String cacheKey)
    {
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0)
        {
            if (cacheMap.isCached(cacheKey))
            {
                final String path = cacheMap.getCachedFilePath(cacheKey);
                if (path != null && path.length() > 0)
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                        {
                            @Override public void onDeleteFinished(boolean success)
                            {
                                if (success)
                                {
                                    // The item goes back to READY with its downloaded flag
                                    // cleared, so it can be fetched again.
                                    cacheMap.setDownloaded(cacheKey, false);
                                    cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.READY);
                                    // A delete is a change whatever the status was, so the next
                                    // saveIfChanged writes it.
                                    lastActivityTime = System.currentTimeMillis();

                                    broadcastDeleted(cacheKey, path);
                                }
                                else
                                    broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        // Same update as after a successful delete, done synchronously because
                        // there is no file left to remove.
                        cacheMap.setDownloaded(cacheKey, false);
                        cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.READY);
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String cacheKey)
    {
        return cacheMap != null ? cacheMap.getCacheItem(cacheKey) : CacheItem.empty();
    }

    public final boolean containsItem(String cacheKey)
    {
        if (cacheMap != null)
            return cacheMap.containsItem(cacheKey);
        return false;
    }


    /**
     * False when there is no map; the map alone decides otherwise.
     */
    public final boolean isCached(String cacheKey)
    {
        if (cacheMap != null)
            return cacheMap.isCached(cacheKey);
        return false;
    }

    public final String getCachedFilePath(String cacheKey)
    {
        if (cacheMap != null)
            return cacheMap.getCachedFilePath(cacheKey);
        return "";
    }

    /**
     * Looks up the item key for a file name in the current map, or returns "" when there is none.
     */
    public final String getCacheKey(String filename)
    {
        if (cacheMap != null)
            return cacheMap.getCacheKey(filename);
        return "";
    }

    /**
     * Sent for the current file after it loads and for a file merged in by loadAndMerge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the saver and loader receivers when their work for the tracked file is cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("norrovel.com.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later, hidden on the lock
     * screen, then makes sure a usable map exists with the status listener attached, and registers
     * each of the four receivers once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY_MAP is replaced with a fresh map before the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("norrovel.com.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("norrovel.com.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("norrovel.com.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("norrovel.com.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("norrovel.com.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("norrovel.com.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("norrovel.com.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("norrovel.com.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("norrovel.com.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("norrovel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("norrovel.com.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("norrovel.com.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";

        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("norrovel.com.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("norrovel.com.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("norrovel.com.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so the save started below has no saver receiver in this
     * instance; its reply does not update lastSaveTime here. The map's listeners are then
     * detached, and the map stays in the registry if it was registered.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Every start intent is expected to carry an action; START and SET_ITEM only ensure the
     * service is running. START_NOT_STICKY keeps the system from recreating the service after it
     * is killed unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("norrovel.com.AudioCache.action.START"))
        {

        }
        else if (action.equals("norrovel.com.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
            // A missing or empty file name falls back to the current file; if there is none
            // either, startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("norrovel.com.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs, unless the same file is already being
            // saved.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals("norrovel.com.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as for saving; startLoading ignores null, empty and already-loading
            // names.
            String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            startLoading(filename);
        }
        else if (action.equals("norrovel.com.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("norrovel.com.AudioCache.action.DOWNLOAD"))
        {
            // The extras mirror startDownload's parameters; a missing key makes it return false.
            String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("norrovel.com.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("norrovel.com.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("norrovel.com.extra.AUTOPLAY_INTENT");
            startDownload(cacheKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("norrovel.com.AudioCache.action.DELETE"))
        {
            String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
            deleteCachedFile(cacheKey);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    /**
     * Handles downloader replies. A reply is applied when it was started for the current file or
     * its key is in the current map; pending-set and counter upkeep then decide whether the
     * foreground notification can be removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file currently in use
            boolean current = filename != null && filename.equals(currentFilename);

            if ("norrovel.com.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (current || cacheMap.containsItem(cacheKey)))
                {
                    String path = intent.getStringExtra("norrovel.com.extra.TO_PATH");
                    cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADING);
                    // Also marks downloads started elsewhere as pending, so a later request for
                    // the same key returns early.
                    addPendingDownload(cacheKey);

                    Intent i = new Intent();
                    i.setAction("norrovel.com.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("norrovel.com.extra.FROM_URI", cacheKey);
                    i.putExtra("norrovel.com.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("norrovel.com.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0)
                {
                    String path = intent.getStringExtra("norrovel.com.extra.TO_PATH");
                    // A download for another cache file is recorded in that file by the updater,
                    // and played and announced when the updater replies.
                    boolean updating = !current && filename != null && !filename.isEmpty() && path != null && !path.isEmpty();
                    if (current || cacheMap.containsItem(cacheKey))
                    {
                        cacheMap.setDownloaded(cacheKey, true);
                        cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("norrovel.com.extra.AUTOPLAY", false);
                        // For updater-handled downloads, autoplay is triggered when the updater
                        // reports SAVED.
                        if (autoplay && !updating)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("norrovel.com.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Read before the key is removed below, which would otherwise make it
                        // false.
                        boolean isPending = isPendingDownload(cacheKey);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (!updating)
                            broadcastDownloaded(cacheKey, path);

                        // Example: two downloads started give a count of 2; the first DOWNLOADED
                        // lowers it to 1 and the notification stays, the second lowers it to 0,
                        // which triggers a save and removes the notification with
                        // stopForeground(true).
                        if (current || isPending)
                        {
                            --foregroundCount;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads for another cache file are recorded in that file by the updater
                    if (updating)
                    {
                        Intent i = new Intent("norrovel.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, before the file name, key and path are set explicitly.
                        i.putExtras(intent.getExtras());
                        i.putExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME", filename);
                        i.putExtra("norrovel.com.extra.KEY", cacheKey);
                        i.putExtra("norrovel.com.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("norrovel.com.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (current || cacheMap.containsItem(cacheKey)))
                {
                    // Computed in long, so a large byte count cannot overflow before dividing.
                    // Example: 512000 of 2048000 bytes gives 25. With an unknown total of 0 the
                    // percentage is left as it was, but the notification still updates.
                    long progress = intent.getLongExtra("norrovel.com.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("norrovel.com.extra.TOTAL_BYTES", 0);
                    if (total > 0)
                        setDownloadProgress(cacheKey, (int)(progress * 100 / total));

                    String description = "";
                    final String path = intent.getStringExtra("norrovel.com.extra.TO_PATH");
                    if (path != null)
                    {
                        // The text shows only the last path segment: "/data/x/song.mp3" gives
                        // "song.mp3". A backslash is tried when there is no slash, and a path with
                        // neither is shown whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = path.lastIndexOf('\\');
                        description = slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
                    }

                    Notification notification = buildProgressNotification()
                            .setContentText(description)
                            .setProgress((int)total, (int)progress, false).build();

                    // Uses the foreground notification's id, so the progress replaces that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("norrovel.com.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0  && (current || cacheMap.containsItem(cacheKey)))
                {
                    cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.CANCELLED);

                    // A reply for the current file lowers the counter even when its key is not in
                    // the pending set.
                    boolean isPending = current || isPendingDownload(cacheKey);
                    if (isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("norrovel.com.FileDownloader.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (current || cacheMap.containsItem(cacheKey)))
                {
                    cacheMap.setItemStatus(cacheKey, CacheItem.CacheStatus.ERROR);

                    // The downloader's message is forwarded without a FILE extra; without a
                    // message the generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("norrovel.com.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent i = new Intent();
                        i.setAction("norrovel.com.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("norrovel.com.extra.ERROR_MESSAGE", errorMessage);

                        localBroadcastManager.sendBroadcast(i);
                    }
                    else
                        broadcastError();

                    boolean isPending = current || isPendingDownload(cacheKey);
                    if (isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Saver replies naming another file than the one being saved are ignored. Each of the three
     * outcomes clears savingFilename and then starts any queued load; only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("norrovel.com.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // The start time of the save is used, not the reply time, so changes made
                    // during the save still count as unsaved.
                    lastSaveTime = savingStartTime;

                    Intent i = new Intent();
                    i.setAction("norrovel.com.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("norrovel.com.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(i);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("norrovel.com.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("norrovel.com.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies come in two modes. With MERGE_AND_DELETE set, a loaded file is folded into
     * the current map and removed; otherwise the load applies only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("norrovel.com.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("norrovel.com.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        // Merging the current file into itself is skipped, and a merge needs a map
                        // registered under the loaded name.
                        if (filename.equals(currentFilename))
                        {
                            return;
                        }

                        AudioCacheMap newCacheMap = findCacheMap(filename);

                        if (newCacheMap == null)
                        {
                            return;
                        }

                        // merge the loaded map into the current one, then delete its file
                        newCacheMap.deleteCallback = deleteListener;
                        newCacheMap.statusListener = statusChangeListener;

                        // The loaded map absorbs the current entries and becomes the current map,
                        // then is registered under the current name in place of the old one.
                        if (newCacheMap != cacheMap && cacheMap != null)
                            newCacheMap.mergeFrom(cacheMap);
                        cacheMap = newCacheMap;

                        registerCacheMap(currentFilename, cacheMap);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the delete result is ignored.
                        File loadFile = getFileStreamPath(filename);
                        final String loadPath = loadFile.getAbsolutePath();
                        if (loadFile.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                            {
                                @Override public void onDeleteFinished(boolean success)
                                {

                                }
                            });
                            task.execute(loadPath);
                        }

                        // Flagged so that loadAndMerge never loads this name again, and dropped
                        // from the registry.
                        markNotFound(AudioCacheService.this, filename);

                        if (cacheMaps != null)
                            cacheMaps.remove(filename);

                        // The merged result counts as a change, so the next saveIfChanged writes
                        // it under the current name.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }

                    // A non-merge load for a file that is no longer current is ignored, and
                    // loadingFilename keeps that name, so a later startLoading for it is skipped.
                    if (filename.equals(currentFilename))
                    {
                        // Finds the map registered for this name; when it is the map already in
                        // use, no merge takes place.
                        switchCacheFile(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("norrovel.com.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("norrovel.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("norrovel.com.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so loadAndMerge does not try it again;
                // no error is broadcast.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("norrovel.com.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("norrovel.com.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and not flagged, so loadAndMerge may try
                // that file again.
                if (merge)
                {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in another cache file. SAVED triggers
     * autoplay and announces the download, while every outcome lowers the counter only for keys
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("norrovel.com.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0)
                {
                    String path = intent.getStringExtra("norrovel.com.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("norrovel.com.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("norrovel.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }
                    
                    // Both branches broadcast DOWNLOADED; only a pending key also leaves the
                    // pending set and lowers the foreground counter.
                    boolean isPending = isPendingDownload(cacheKey);
                    if (isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(cacheKey, path);

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(cacheKey, path);
                }
            }
            else if ("norrovel.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0)
                {
                    // The status in the current map is not touched here; only pending-set and
                    // foreground bookkeeping happen.
                    boolean isPending = isPendingDownload(cacheKey);
                    if (isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("norrovel.com.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("norrovel.com.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0)
                {
                    // Same bookkeeping as for CANCELLED; no error broadcast is sent for an updater
                    // failure.
                    boolean isPending = isPendingDownload(cacheKey);
                    if (isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
