/*
 * Holds the cache state in an access-ordered LinkedHashMap from URL to CacheItem, guarded by this
 * object's lock, where every get or put marks a key as recently used. Status changes go to
 * statusListener outside the lock. Evictions delete files and report to deleteCallback. write()
 * and read() store the entries as a JSON array in their use order.
 */
package norrovel.com;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files, keyed by their URL, least recently used first. Past maxItems entries the
 * least recently used one is dropped and its downloaded file deleted.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String cacheKey, String path, boolean success);
    }

    /**
     * With maxItems 0 the map keeps no entry: each put is evicted at once.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheStatusProvider.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int maxItems;
    /**
     * The third argument, true, orders entries by access, so get and put move a key to the end and
     * the eldest entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Called after each put, and entries arrive one at a time, so dropping one keeps the
            // size at most maxItems. Example: with maxItems 2, a and b held in that order, and c
            // put, a is dropped.
            if (size() <= maxItems)
                return false;
            CacheItem item = eldest.getValue();
            // Only a downloaded entry with a path has a file to delete; the entry is dropped
            // either way.
            if (item.downloaded && item.path.length() > 0)
            {
                boolean success = new File(item.path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(eldest.getKey(), item.path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback)
    {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Gets or creates the entry, and the get or put marks it most recently used. Callers hold the
     * lock, apart from read(), whose map is not yet shared.
     */
    private CacheItem item(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        if (item == null)
        {
            item = new CacheItem();
            items.put(cacheKey, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheStatus getStatus(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * A change of status is told to statusListener.
     */
    public void setItemStatus(String cacheKey, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            CacheItem item = item(cacheKey);
            // The same status again returns early, so the listener hears only changes.
            if (item.status == status)
                return;
            item.status = status;
        }
        // The listener is read once and called after the lock is released, so it can call back
        // into the map and does not run under this lock.
        CacheStatusProvider.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(cacheKey, status);
    }

    public void setItemProgress(String cacheKey, int totalBytes, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            item(cacheKey).totalBytes = totalBytes;
        }
        setItemStatus(cacheKey, status);
    }

    /**
     * The percentage downloaded, -1 for a key the map doesn't hold.
     */
    public synchronized int getDownloadProgress(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        return item != null ? item.progress : -1;
    }

    public synchronized void setDownloadProgress(String cacheKey, int percentage)
    {
        item(cacheKey).progress = percentage;
    }

    public synchronized boolean isCached(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        return item != null && item.downloaded;
    }

    public synchronized boolean containsItem(String cacheKey)
    {
        return items.containsKey(cacheKey);
    }

    public synchronized String getCachedFilePath(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        return item != null ? item.path : "";
    }

    /**
     * Where the file of a key is downloaded to: its name in the URL, after the key's hash, so that
     * two URLs that end in the same name keep two files.
     */
    public String getDownloadPath(String cacheKey)
    {
        // Example: a key ending in /ep 1.mp3?x=1 gives ep 1.mp3 once the query is cut, then
        // ep_1.mp3 once characters other than letters, digits, _, . and - become _.
        String name = cacheKey.substring(cacheKey.lastIndexOf('/') + 1).replaceAll("[?#].*$", "").replaceAll("[^\\w.-]", "_");
        // toHexString shows a negative hash in its unsigned form, so the prefix never has a minus
        // sign.
        return new File(getCacheDirectory(), Integer.toHexString(cacheKey.hashCode()) + "-" + name).getPath();
    }

    public synchronized void setPath(String cacheKey, String path)
    {
        item(cacheKey).path = path;
    }

    public synchronized void setDownloaded(String cacheKey, boolean downloaded)
    {
        item(cacheKey).downloaded = downloaded;
    }

    public synchronized CacheItem getCacheItem(String cacheKey)
    {
        CacheItem item = items.get(cacheKey);
        // A copy is returned, so the caller neither sees later changes nor changes the map; an
        // absent key gives a fresh empty item.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The key whose file has this name or path; "" when there is none.
     */
    public synchronized String getCacheKey(String filename)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            String path = entry.getValue().path;
            // Matches the full path or just the file name; iterating does not count as access, so
            // the use order is left alone.
            if (path.length() > 0 && (path.equals(filename) || new File(path).getName().equals(filename)))
                return entry.getKey();
        }
        return "";
    }

    /**
     * The app's own download folder: its external podcasts folder, else its files folder.
     */
    public String getCacheDirectory()
    {
        Context context = App.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // getExternalFilesDir gives null when shared storage is unavailable, hence the fallback to
        // internal files.
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /**
     * Adds the other map's entries; for a key in both, a downloaded entry wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and applied under this one's. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem mine = items.get(entry.getKey());
                // Example: a key held here as not downloaded but downloaded in the other map takes
                // the other's copy, while a key downloaded here is kept. Each put can evict this
                // map's least recently used entry.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded))
                    items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public synchronized void write(Context context, String filename) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            // Entries go out least recently used first, so read() rebuilds the same order;
            // progress and status are not written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("downloaded", item.downloaded)
                        .put("totalBytes", item.totalBytes));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(array.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (JSONException e)
        {
            // JSON errors become IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads the app's private file of that name: FileNotFoundException when there is none. An
     * entry comes back DOWNLOADED when its file was downloaded, else READY.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try
        {
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream, holding the whole file in memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        try
        {
            // A file with more entries than the default size keeps only its last ones, since each
            // put past the limit evicts the eldest.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.totalBytes = object.getInt("totalBytes");
                item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
            }
            return map;
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
