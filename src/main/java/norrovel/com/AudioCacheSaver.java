/*
 * Writes a registered cache map to its file as a foreground service and broadcasts SAVED,
 * CANCELLED or ERROR with the filename.
 */
package norrovel.com;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to that file, in the foreground while it works.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called first, so the service is in the foreground for the whole write.
        startForeground();
        String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        if (destroyed)
            result = "CANCELLED";
        else if (cacheMap == null)
            result = "ERROR";
        else
        {
            try
            {
                cacheMap.write(this, filename);
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        // The notification is removed before the outcome is sent.
        stopForeground(true);
        sendResult("norrovel.com.AudioCacheSaver.broadcast." + result, new Intent().putExtra("norrovel.com.extra.FILENAME", filename));
    }
}
