package com.obvavik.shelat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page (/7.html, see TrackInfo2.parse). A
 * failure is reported as onError(stream url, code), then onDownloaded(TrackInfo2.empty()).
 */
final class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo2> {

    /* The server answered, but not with a status (bad HTML); the screens skip the stream next time */
    static final int BAD_HTML = -1;

    /* The server could not be reached; it may answer later */
    static final int UNREACHABLE = -2;

    /* The server has no status page (an HTTP error); the screens skip the stream next time */
    static final int NO_STATUS_PAGE = -3;

    private final Downloader.DownloadListener listener;

    private String url;

    private int error;

    StreamInfoTask2(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        try {
            // The page is at the server's root, whatever path the stream has.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends its pages only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NO_STATUS_PAGE;
                    return null;
                }

                String page = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                TrackInfo2 info = (page != null) ? TrackInfo2.parse(page) : null;
                if (info == null) {
                    error = BAD_HTML;
                }
                return info;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            error = UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onDownloaded(info);
    }
}
