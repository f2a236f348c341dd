/*
 * Loads a cache file on the worker thread and registers the map with AudioCacheService unless the
 * service was destroyed meanwhile. It then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
 * with the filename.
 */
package norrovel.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map read after the service was destroyed is not
            // registered.
            if (destroyed)
                result = "CANCELLED";
            else
                AudioCacheService.registerCacheMap(filename, cacheMap);
        }
        catch (FileNotFoundException e)
        {
            // Thrown by openFileInput when no such file exists; it is caught before its superclass
            // IOException.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is passed back untouched for the receiver of the outcome, and is false
        // when absent.
        sendResult("norrovel.com.AudioCacheLoader.broadcast." + result, new Intent().putExtra("norrovel.com.extra.FILENAME", filename)
                .putExtra("norrovel.com.extra.MERGE_AND_DELETE", intent.getBooleanExtra("norrovel.com.extra.MERGE_AND_DELETE", false)));
    }
}
