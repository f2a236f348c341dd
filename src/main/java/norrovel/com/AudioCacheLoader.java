package norrovel.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("norrovel.com.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            if (destroyed)
                result = "CANCELLED";
            else
                AudioCacheService.registerCacheMap(filename, cacheMap);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent i = new Intent("norrovel.com.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FILENAME", filename);
        i.putExtra("norrovel.com.extra.MERGE_AND_DELETE", intent.getBooleanExtra("norrovel.com.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
