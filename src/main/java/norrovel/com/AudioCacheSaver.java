package norrovel.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to that file, in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of a service that writes a cache file, on the channel that
     * AudioCacheService creates.
     */
    static void startForeground(Service service)
    {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_file_notification, notification);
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
        startForeground(this);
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
        stopForeground(true);

        Intent i = new Intent("norrovel.com.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
