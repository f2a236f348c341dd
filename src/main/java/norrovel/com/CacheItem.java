/*
 * A mutable record of one cached file, whose fields AudioCacheMap changes under its lock; copy()
 * gives a detached snapshot and empty() stands for a key the map lacks.
 */
package norrovel.com;

/**
 * One file of the audio cache.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * An empty path means no file is known.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;
    public int totalBytes;
    public CacheStatus status = CacheStatus.NONE;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.path = path;
        item.downloaded = downloaded;
        item.progress = progress;
        item.totalBytes = totalBytes;
        item.status = status;
        return item;
    }
}
