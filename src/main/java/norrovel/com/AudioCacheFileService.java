/*
 * Serves as the base of the services that load, save and update cache files. Each request runs on
 * IntentService's single worker thread, and sendResult turns the outcome into a local broadcast.
 */
package norrovel.com;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A helper of AudioCacheService that works on cache files, one request at a time, and tells each
 * outcome by a local broadcast. A request still handled once the service is destroyed ends
 * CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    volatile boolean destroyed;

    AudioCacheFileService(String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Started with startForegroundService, the service shows this notification while it writes, on
     * the channel that AudioCacheService creates.
     */
    void startForeground()
    {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        startForeground(R.id.audio_cache_file_notification, notification);
    }

    void sendResult(String action, Intent extras)
    {
        Intent i = new Intent(action);
        // CATEGORY_DEFAULT lets receivers whose filters list that category match;
        // LocalBroadcastManager keeps the broadcast inside this process.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
