/*
 * onStartCommand, on the main thread, queues each request as a Download on a single-thread
 * executor and in the downloads queue, or marks matching ones cancelled. download() streams to a
 * .part file, sends DOWNLOADING and PROGRESS, then a final outcome through end(). end() sends that
 * outcome once, drops the Download from the queue, and stops the service when none remain.
 * Cancelling a running download replaces the executor so the queue is not held up.
 */
package norrovel.com;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and tells each step by a local broadcast. The
 * CANCEL action stops the downloads of its FROM_URI, queued or running.
 */
public class FileDownloader extends Service
{
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    static final String BROADCAST_PREFIX = "norrovel.com.FileDownloader.broadcast.";

    /**
     * Not final, because cancelRunning swaps in a new executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every Download not yet ended, queued or running; both the main thread and the worker use it.
     */
    private final ConcurrentLinkedQueue<Download> downloads = new ConcurrentLinkedQueue<>();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to stopSelf, so the service stops only if no newer start command has come in.
     */
    private int lastStartId;

    private final class Download implements Runnable
    {
        final Intent request;
        final String fromUri;
        /**
         * cancelled and connection are shared between the main thread and the worker, hence
         * volatile.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        /**
         * Guards end() so the outcome is sent only once.
         */
        final AtomicBoolean ended = new AtomicBoolean();

        Download(Intent request)
        {
            this.request = request;
            this.fromUri = request.getStringExtra("norrovel.com.extra.FROM_URI");
        }

        @Override
        public void run()
        {
            download(this);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if ("norrovel.com.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("norrovel.com.extra.FROM_URI");
            for (Download download : downloads)
            {
                // Every matching Download is cancelled, so two requests for the same URI both
                // stop.
                if (download.fromUri != null && download.fromUri.equals(fromUri))
                {
                    // Only a Download that has opened its connection is cut off at once; the
                    // others see the flag when they start or in the read loop.
                    download.cancelled = true;
                    if (download.connection != null)
                        cancelRunning(download);
                }
            }
        }
        else
        {
            Download download = new Download(intent);
            downloads.add(download);
            executor.execute(download);
        }
        // A killed service is not restarted, so queued requests are lost with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * A running download ends at once, so that a server that sends nothing holds neither it nor the
     * downloads queued behind it: its connection is closed on another thread (a close may wait for
     * the read in progress), and the queue goes on on a new thread.
     */
    private void cancelRunning(final Download download)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                download.connection.disconnect();
            }
        }).start();
        // shutdownNow interrupts the stalled thread and returns the Downloads it had not started,
        // which are queued again in order on the new executor.
        ExecutorService stalled = executor;
        executor = Executors.newSingleThreadExecutor();
        for (Runnable queued : stalled.shutdownNow())
            executor.execute(queued);
        new File(download.request.getStringExtra("norrovel.com.extra.TO_PATH") + ".part").delete();
        // The CANCELLED sent here wins; the stalled thread's later call to end() finds ended set
        // and does nothing.
        end(download, broadcast("CANCELLED", download));
    }

    /**
     * Tells a download's outcome and takes it off the queue, once: a cancel may end it before its
     * thread does.
     */
    private void end(Download download, Intent outcome)
    {
        // getAndSet makes the check and the set one step, so the main thread and the worker cannot
        // both send.
        if (download.ended.getAndSet(true))
            return;
        send(outcome);
        downloads.remove(download);
        if (downloads.isEmpty())
            stopSelf(lastStartId);
    }

    private Intent broadcast(String name, Download download)
    {
        Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("norrovel.com.extra.FROM_URI", download.fromUri);
        i.putExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME", download.request.getStringExtra("norrovel.com.extra.AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void send(Intent i)
    {
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The file is written beside TO_PATH and renamed to it once whole, so that an error or a cancel
     * leaves no partial file.
     */
    private void download(Download download)
    {
        String toPath = download.request.getStringExtra("norrovel.com.extra.TO_PATH");
        File part = new File(toPath + ".part");
        String error = null;
        HttpURLConnection connection = null;
        try
        {
            // Returning here still runs the finally block, which reports CANCELLED for a Download
            // cancelled while queued.
            if (download.cancelled)
                return;
            send(broadcast("DOWNLOADING", download).putExtra("norrovel.com.extra.TO_PATH", toPath));

            connection = download.connection = (HttpURLConnection)new URL(download.fromUri).openConnection();
            String accept = download.request.getStringExtra("norrovel.com.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code outside 200 to 299, such as 404 or 304, is an error.
            if (code / 100 != 2)
            {
                error = "HTTP " + code + " " + download.fromUri;
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = download.request.getStringArrayListExtra("norrovel.com.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: a content type of audio/mpeg; charset=x is compared as audio/mpeg; list
            // entries must be lowercase to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                error = "Unacceptable content type " + contentType + " " + download.fromUri;
                return;
            }

            // getContentLength gives -1 when the server sends no length, and then only the 100 ms
            // rule below sends progress.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                // The flag is checked after each read, so a cancel takes effect within one chunk,
                // and the chunk read at that point is not written.
                for (int n; (n = in.read(buffer)) > 0 && !download.cancelled; )
                {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // PROGRESS goes out at most every 100 ms, plus once when the byte count
                    // reaches a known total.
                    if (now - lastProgressTime >= 100 || progress == total)
                    {
                        lastProgressTime = now;
                        send(broadcast("PROGRESS", download).putExtra("norrovel.com.extra.PROGRESS_BYTES", progress)
                                .putExtra("norrovel.com.extra.TOTAL_BYTES", total).putExtra("norrovel.com.extra.TO_PATH", toPath));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (!download.cancelled && !part.renameTo(new File(toPath)))
                error = "Unable to write " + toPath;
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            // Clears any .part left by an error or a cancel; after a rename there is none.
            part.delete();
            if (download.cancelled)
                end(download, broadcast("CANCELLED", download));
            else if (error != null)
                end(download, broadcast("ERROR", download).putExtra("norrovel.com.extra.ERROR_MESSAGE", error));
            else
            {
                Intent i = broadcast("DOWNLOADED", download);
                // The DOWNLOADED broadcast carries every extra of the request, such as TO_PATH and
                // AUDIO_CACHE_FILENAME.
                i.putExtras(download.request);
                end(download, i);
            }
        }
    }
}
