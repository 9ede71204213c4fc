package com.bratalia.djtakbrnfbloans;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads a file over HTTP from the extra FROM_URI into the path TO_PATH, one
 * request at a time. It broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying the request's extras. An answer with a failed
 * HTTP status or one of the UNACCEPTABLE_MIME_TYPES is an ERROR. The action CANCEL (FROM_URI) stops the
 * running download of that uri and the ones queued before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bratalia.djtakbrnfbloans.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.bratalia.djtakbrnfbloans.extra.";

    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * When each uri was last cancelled. onStartCommand sets it on the main thread while onHandleIntent
     * downloads on the worker thread; a request made before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is done here, outside the queue, so that it reaches a download in progress. The cancel
        // intent is still queued and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Without OVERWRITE a file already at the path is taken as downloaded
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // The file is written under another name and renamed when complete, so the path never holds a part
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is the type text/html
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type " + contentType + " from " + fromUri);
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(intent)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcastProgress(intent, done, total);
            if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                part.delete();
                broadcastError(intent, "Unable to save " + target.getPath());
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Cancelled when a CANCEL for its uri came after the request was made
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(reply(name, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
