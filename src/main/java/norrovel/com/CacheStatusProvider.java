/*
 * Gives a read-only view of cache progress and status per URL, with StatusListener for changes
 * pushed as they happen.
 */
package norrovel.com;

/**
 * Tells the cache status of the files that the audio cache holds, keyed by their URL.
 */
public interface CacheStatusProvider
{
    int getDownloadProgress(String cacheKey);

    CacheItem.CacheStatus getItemStatus(String cacheKey);

    interface StatusListener
    {
        void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
    }
}
