package com.obvavik.shelat;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service which downloads the file of a URL to a path, one request at a time, and reports with
 * local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /* Time of the last cancel request by URI; it cancels the downloads requested before it */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a download in progress sees the cancel at once
        if (intent != null && "com.obvavik.shelat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelTimes.put(
                intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI"),
                intent.getLongExtra("com.obvavik.shelat.extra.TIMESTAMP", 0)
            );
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true if a cancel was requested for the URI after the download was.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Returns a broadcast carrying the request's extras.
     */
    private Intent reply(String name, Intent request) {
        Intent intent = new Intent("com.obvavik.shelat.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled when they arrived
        if (intent == null || intent.getAction() != null) {
            return;
        }

        String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.obvavik.shelat.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");
        long timestamp = intent.getLongExtra("com.obvavik.shelat.extra.TIMESTAMP", 0);

        if (isCancelled(uri, timestamp)) {
            send(reply("CANCELLED", intent));
            return;
        }
        else if (file.exists() && !intent.getBooleanExtra("com.obvavik.shelat.extra.OVERWRITE", false)) {
            // The file is kept as it is
            send(reply("DOWNLOADED", intent));
            return;
        }

        send(reply("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.obvavik.shelat.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
            }

            // The MIME type without parameters such as the charset
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.obvavik.shelat.extra.UNACCEPTABLE_MIME_TYPES"
            );
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type + ": " + uri);
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled(uri, timestamp)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // Progress is reported at most twice a second
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        send(reply("PROGRESS", intent)
                            .putExtra("com.obvavik.shelat.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.obvavik.shelat.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }

            if (isCancelled(uri, timestamp)) {
                partFile.delete();
                send(reply("CANCELLED", intent));
            }
            else if (partFile.renameTo(file)) {
                send(reply("DOWNLOADED", intent));
            }
            else {
                throw new IOException("Unable to write " + file);
            }
        }
        catch (IOException e) {
            partFile.delete();
            send(reply("ERROR", intent).putExtra("com.obvavik.shelat.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
