/*
 * An IntentService that streams a URL into a ".part" file, moves it onto the target, and reports
 * each stage through local broadcasts. Cancels first pass through onStartCommand, which records a
 * URI-to-timestamp entry in cancelTimes; the worker thread polls isCancelled between reads, so a
 * download that is already running can stop. The same cancel intent later reaches onHandleIntent,
 * where an entry nothing else has consumed is removed and reported. Downloads run one at a time on
 * the worker thread, so cancelTimes is the only state touched from two threads, hence the
 * concurrent map.
 */
package com.welrivik.brasileirosnew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras (the cache
 * filename, autoplay intent, ...) so the receiver can tell whose download it is. The file is
 * written beside TO_PATH and renamed when complete, so TO_PATH never holds half a file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.welrivik.brasileirosnew.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.welrivik.brasileirosnew.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.welrivik.brasileirosnew.extra.";
    /**
     * Used for both the connect and the read timeout, so a server that sends nothing for 30 s
     * fails the download instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Progress broadcasts come at most once per 500 ms while reading, plus one final broadcast
     * after the last read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // URI -> TIMESTAMP of its latest cancel; downloads requested up to then are cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted here, on the main thread, because onHandleIntent would only reach it
        // after the running download. It is still queued, see onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A put replaces any earlier cancel for the URI, so only the latest time counts. A
            // cancel stamped 1000 stops a request stamped 900 but not one stamped 1100. A missing
            // timestamp is read as 0.
            String uriString = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uriString != null)
                cancelTimes.put(uriString, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
        }
        // super queues every intent, the cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Still noted: no download here took it, the URI was only queued by the cache. It is
            // reported cancelled all the same.
            String uriString = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // The two-argument remove succeeds only while the entry still holds this cancel's own
            // time. If a download already consumed it through isCancelled, that download sent
            // CANCELLED; if a later cancel overwrote it, that cancel reports for itself. Either
            // way one cancel yields one CANCELLED broadcast.
            if (uriString != null &&
                    cancelTimes.remove(uriString, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0)))
                broadcast("CANCELLED", intent);
            return;
        }
        download(intent);
    }

    private void download(Intent intent)
    {
        String fromUriString = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (fromUriString == null || fromUriString.length() == 0 ||
                toPath == null || toPath.length() == 0)
        {
            broadcastError(intent, getString(R.string.audio_cache_error_download, fromUriString));
            return;
        }
        // Checked before any network work, so a request cancelled while queued never connects; a
        // match consumes the cancel entry.
        if (isCancelled(fromUriString, timestamp))
        {
            broadcast("CANCELLED", intent);
            return;
        }

        File file = new File(toPath);
        // An existing target counts as complete because this code only ever creates it by renaming
        // a finished part file.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
        {
            // Complete already, and not to be replaced
            broadcast("DOWNLOADED", intent);
            return;
        }

        // Sent before connecting, so a receiver sees DOWNLOADING even when the request then fails
        // with ERROR.
        broadcast("DOWNLOADING", intent);
        File partFile = new File(toPath + ".part");
        URLConnection connection = null;
        try
        {
            connection = new URL(fromUriString).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode performs the request; any code outside 200 to 299 ends with
                // ERROR before any file is created.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    broadcastError(intent, getString(R.string.audio_cache_error_http, code,
                            http.getResponseMessage()));
                    return;
                }
            }

            // The type is compared without parameters: "text/html; charset=utf-8" is text/html.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null)
            {
                // For example, "Audio/MPEG ; q=1" becomes "audio/mpeg" before the comparison.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable)
                {
                    if (mimeType.equalsIgnoreCase(type))
                    {
                        broadcastError(intent,
                                getString(R.string.audio_cache_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown or too large for an int;
            // clamping it to 0 marks the total as unknown instead of negative.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // The result of mkdirs is ignored; a directory that still doesn't exist shows up as
            // the FileNotFoundException from FileOutputStream, handled as an IOException below.
            File directory = partFile.getParentFile();
            if (directory != null)
                directory.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                byte[] buffer = new byte[8192];
                long lastProgressTime = System.currentTimeMillis();
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked once per chunk of up to 8192 bytes, so a cancel takes effect only
                    // after the current blocking read returns; the part file is removed so nothing
                    // partial is left.
                    if (isCancelled(fromUriString, timestamp))
                    {
                        out.close();
                        partFile.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Reads ending 0.1, 0.3 and 0.6 s after the last broadcast send progress only
                    // at 0.6 s, and the 500 ms wait restarts from there.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // With an unknown total of 0 and 5,000,000 bytes read, this reports 5,000,000 of
            // 5,000,000, so the last PROGRESS always reads as complete, even when the server gave
            // too small a length.
            broadcastProgress(intent, progressBytes, Math.max(totalBytes, progressBytes));

            // && binds tighter than ||, so this fails when an existing target can't be deleted or
            // the rename fails. The old file is removed first because File.renameTo is not
            // guaranteed to replace one. Either failure is raised as an IOException so the catch
            // cleans up and reports ERROR.
            if (file.exists() && !file.delete() || !partFile.renameTo(file))
                throw new IOException(toPath);
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Covers a malformed URL, connect, read and write failures and the failed rename.
            // Deleting the part file means an error never leaves partial data behind.
            partFile.delete();
            broadcastError(intent, getString(R.string.audio_cache_error_download, fromUriString));
        }
        finally
        {
            // Runs on every exit, including the early returns for a bad status or content type.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    // True, once, if a cancel for the URI came at or after the request's timestamp.
    private boolean isCancelled(String uriString, long timestamp)
    {
        // A match is consumed, so one cancel stops one download. With a cancel at 1000 and
        // requests at 900 and 950 both queued, only the first is cancelled. If onStartCommand
        // stores a newer time between get and remove, the remove fails and the newer entry stays
        // for the next check.
        Long cancelTime = cancelTimes.get(uriString);
        return cancelTime != null && cancelTime >= timestamp &&
                cancelTimes.remove(uriString, cancelTime);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
    {
        // Both counts are in bytes; a total of 0 means the length was unknown.
        broadcastManager.sendBroadcast(newBroadcast("PROGRESS", request)
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
    }

    private void broadcastError(Intent request, String errorMessage)
    {
        broadcastManager.sendBroadcast(newBroadcast("ERROR", request)
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage));
    }

    private void broadcast(String name, Intent request)
    {
        broadcastManager.sendBroadcast(newBroadcast(name, request));
    }

    /**
     * The action is the prefix plus the stage name. Copying every request extra, FROM_URI and
     * TIMESTAMP included, lets a receiver match the broadcast to its request; PROGRESS and ERROR
     * add their own extras on top.
     */
    private Intent newBroadcast(String name, Intent request)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }
}
