/*
 * Handles SET_DOWNLOADED on IntentService's worker thread while in the foreground. It changes the
 * chosen map through its synchronized setters and answers with a SAVED, CANCELLED or ERROR
 * broadcast.
 */
package norrovel.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in another cache file than the one in use: its
 * registered map, else its file, else a new map, which is then written to that file.
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns before going to the foreground and sends no broadcast.
        if (!"norrovel.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        startForeground();
        String filename = intent.getStringExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("norrovel.com.extra.KEY");
        String path = intent.getStringExtra("norrovel.com.extra.PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file starts an empty map of the default size. Any other read error
                    // gives ERROR and registers nothing.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Registered before the update, so later lookups of this filename use the same
                // object.
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            if (destroyed)
                result = "CANCELLED";
            else
            {
                // Path and flag are set before the status, so a listener told DOWNLOADED finds the
                // file already recorded.
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // A write failure gives ERROR, though the map in memory keeps the update.
                cacheMap.write(this, filename);
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        stopForeground(true);

        // the download's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the outcome
        sendResult("norrovel.com.AudioCacheUpdater.broadcast." + result, intent);
    }
}
