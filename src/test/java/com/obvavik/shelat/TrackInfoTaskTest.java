/*
 * Drives the stream status task and the two tag-reading tasks under Robolectric's paused main
 * looper. Each test starts a loopback HTTP server whose /7.html reply code and body it sets
 * itself, and routes AsyncTask background work onto a single-thread executor. Each test then calls
 * finish() to wait for that work and run the main-thread callbacks. Results and errors land in one
 * ordered list, so the tests compare exact sequences.
 */
package com.obvavik.shelat;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The tasks behind the track-info dialog: a live stream's status page (from a server on
 * 127.0.0.1) and the tags of an asset or URL track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Uses a single thread, so a job queued after the task under test only completes once that
     * task's background work is done.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private HttpServer server;
    private String streamUrl;

    /* What the server answers for /7.html, and what it does first */
    private int code = 200;
    private String page;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String userAgent;
    /**
     * Runs inside the handler before the answer is sent, letting a test act while the task is
     * still waiting for the response.
     */
    private Runnable onRequest = () -> { };

    /* What the listener heard, in order: TrackInfo2 results and "url code" errors */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Errors are recorded as "url code" strings, so a whole sequence can be compared with one
     * expected list.
     */
    private final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
        @Override
        public void onDownloaded(TrackInfo2 info) {
            heard.add(info);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build streamUrl. A
        // backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the User-Agent and runs the hook. It then answers with the current code and
        // page, sending the page as UTF-8 with its byte length as the content length.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            onRequest.run();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Sends AsyncTask background work to this executor instead of the default.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The status page is served only at /7.html, so the task has to reach it starting from
        // this stream URL.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
        background.shutdown();
    }

    /* Waits for the started task's end, then delivers what it posted to the main thread */
    private void finish() throws Exception {
        // An empty job queued behind the task finishes only after it, so this get waits up to ten
        // seconds for the background work.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Then runs whatever the task posted to the paused main looper, such as its result
        // delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsedIntoEveryField() throws Exception {
        // The body carries comma-separated values. The first six become the counts, status and
        // bitrate, and the rest, commas included, becomes the title, so "Band - Song, live"
        // survives whole.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        new StreamInfoTask2(listener).execute(streamUrl);
        finish();

        assertEquals(1, heard.size());
        TrackInfo2 info = (TrackInfo2) heard.get(0);
        assertEquals("12 1 30 100 9 128 Band - Song, live", info.currentListeners + " " + info.status + " " + info.peakListeners
            + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        // The request must carry a browser-like User-Agent beginning with Mozilla.
        assertTrue(userAgent.startsWith("Mozilla"));
    }

    @Test
    public void noStatusGivesTheCodesTheScreensRemember() throws Exception {
        page = "<html><body>Welcome</body></html>";
        new StreamInfoTask2(listener).execute(streamUrl);
        finish();
        code = 404;
        new StreamInfoTask2(listener).execute(streamUrl);
        finish();

        // A page without the values gives error -1 and a 404 gives -3. Each error is followed by
        // an empty TrackInfo2 passed to onDownloaded.
        assertEquals(Arrays.asList(streamUrl + " -1", TrackInfo2.empty(), streamUrl + " -3", TrackInfo2.empty()), heard);
    }

    @Test
    public void unreachableServerGivesItsCode() throws Exception {
        int port;
        // Binding a socket and closing it at once yields a loopback port with nothing listening,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        new StreamInfoTask2(listener).execute(url);
        finish();

        // A refused connection gives -2, again followed by an empty result.
        assertEquals(Arrays.asList(url + " -2", TrackInfo2.empty()), heard);
    }

    @Test
    public void cancelledTaskNeverCallsBack() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Song</body></html>";
        StreamInfoTask2 task = new StreamInfoTask2(listener);
        // The screen cancels while the server has yet to answer.
        onRequest = () -> task.cancel(true);
        // The hook cancels the task while its request is still open, so neither onDownloaded nor
        // onError may then reach the listener.
        task.execute(streamUrl);
        finish();

        assertTrue(task.isCancelled());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void tagsAreReadOrLeftNullWithout() throws Exception {
        // A new temp file is empty and has no tags, so the first result has a null title.
        File file = File.createTempFile("track", ".mp3", RuntimeEnvironment.getApplication().getCacheDir());
        List<TrackInfo> infos = new ArrayList<>();
        new AssetInfoTask(infos::add).execute(open(file));
        finish();

        AssetFileDescriptor tagged = open(file);
        // The shadow retriever looks metadata up by data source. The tags are therefore registered
        // against a source built from the same descriptor, start offset and length as the
        // descriptor handed to the task.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(infos::add).execute(tagged);
        finish();
        String url = "http://127.0.0.1/track.mp3";
        // Metadata for a URL track is keyed by the URL together with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_ARTIST, "Host");
        new StreamInfoTask(infos::add).execute(url);
        finish();

        assertEquals(3, infos.size());
        assertNull(infos.get(0).title);
        TrackInfo info = infos.get(1);
        assertEquals("Song Band Live 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
        assertEquals("Host", infos.get(2).artist);
    }

    private static AssetFileDescriptor open(File file) throws Exception {
        // Wraps the whole file, from offset 0 to its length, as a read-only asset descriptor. Each
        // call opens a fresh descriptor.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
