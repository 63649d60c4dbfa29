/*
 * Exercises the audio cache by binding AudioCacheService and calling it directly or through start
 * intents. It runs against an HTTP server on the loopback address that serves a 20000-byte track,
 * an HTML page and a slow track. runUntil plays the system's part: it pulls each started service
 * intent, runs the services named in CACHE_SERVICES as Robolectric services kept for the test,
 * records any others, and idles the main looper. A local receiver turns the cache's broadcasts
 * into short strings in heard, which the waits and asserts read. setUp clears the shared cache
 * registry and binds afresh.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache through AudioCacheService, started and bound as the screens do it, with tracks
 * from a server on 127.0.0.1. The services it starts are run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The served track body; filled with 7s in setUp and compared byte for byte with the cached
     * file.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * Services the test creates and runs itself; starts of any other class go to othersStarted.
     */
    private static final List<String> CACHE_SERVICES = Arrays.asList("AudioCacheService", "AudioCacheLoader",
            "FileDownloader", "AudioCacheSaver", "AudioCacheUpdater");

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Latches between the slow handler and the test: the first opens after half the track is sent,
     * the second lets the handler send the rest.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);

    /* Running services by class name, and the other services that were started */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> othersStarted = new ArrayList<>();
    /**
     * Raised for each start command, so each delivered intent gets a new start id.
     */
    private int startId;

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /* The AudioCache broadcasts heard: last part of the action, then the message if any */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
            // Keeps the part after the last dot, so com.obvavik.shelat.AudioCache.broadcast.ERROR
            // with message m becomes ERROR m.
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (message != null ? " " + message : ""));
        }
    };

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system pick a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg"));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8"));
        server.createContext("/slow.mp3", exchange -> {
            // Half the track, then the rest once the test has cancelled
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 40000 bytes but sends 20000 and flushes them, so the download stays open
            // until the test cancels.
            exchange.sendResponseHeaders(200, 2 * TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.getResponseBody().flush();
            firstPartSent.countDown();
            try {
                // Waits at most 10 seconds, so the handler goes on even if no cancel comes.
                cancelSent.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to send the rest.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Sets the static context that NetworkState uses.
        NetworkState.context = app;
        // The registry of cache maps outlives a test
        AudioCacheService.putCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ERROR", "DOWNLOADED", "DELETED", "SAVED", "CANCELLED"}) {
            filter.addAction("com.obvavik.shelat.AudioCache.broadcast." + action);
        }
        // A filter matches only if it holds every category the intent carries, so broadcasts in
        // the default category need it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Binding last means the receiver already listens when the service starts work.
        bind();
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting for the cancel.
        cancelSent.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service the test created, including the bound AudioCacheService unless a
        // test removed it.
        for (ServiceController<? extends Service> started : running.values()) {
            started.destroy();
        }
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length matches the body, so the download sees a complete track.
        exchange.sendResponseHeaders(200, TRACK.length);
        exchange.getResponseBody().write(TRACK);
        exchange.close();
    }

    /**
     * Creates and binds the service as a screen does, and selects the shared cache.
     */
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put("AudioCacheService", controller);
        // onBind returns the ServiceBinder whose serviceRef holds the service instance the tests
        // call.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(
                new Intent(app, AudioCacheService.class))).serviceRef.get();
        // Selects audio_cache.dat, the cache whose registry entry setUp clears.
        service.switchToCache("audio_cache.dat");
    }

    /**
     * Runs the started services and the main thread until done, as the system would.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Each pass delivers at most one started service intent, idles the main looper and sleeps
        // 5 ms for the server and worker threads; after 10 seconds the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // The short class name starts with a dot, e.g. .AudioCacheLoader, which is dropped
                // to match the list.
                String name = intent.getComponent().getShortClassName().substring(1);
                if (CACHE_SERVICES.contains(name)) {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // A cache service is created on its first start and reused; AudioCacheService
                    // is already there from bind(), so its starts reach the bound instance.
                    running.computeIfAbsent(name, n -> Robolectric.buildService(type).create())
                            .withIntent(intent).startCommand(0, ++startId);
                }
                else {
                    othersStarted.add(intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private String[] cacheFiles() {
        String[] files = new File(service.getCacheDirectory()).list();
        // list() gives null when the directory does not exist; that counts as no files.
        return files != null ? files : new String[0];
    }

    @Test
    public void downloadedTrackLandsInCacheAndPlays() throws Exception {
        String url = base + "/track.mp3";
        // The PLAY intent for AudioService is handed over as the autoplay intent, so the cache
        // must start it once the file is in.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("com.obvavik.shelat.audio.action.PLAY", null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class);
        download.putExtra("com.obvavik.shelat.extra.FROM_URI", url);
        download.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
        download.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", play);
        app.startService(download);

        // Waits for both the DOWNLOADED broadcast and the autoplay start, which lands in
        // othersStarted.
        runUntil(() -> heard.contains("DOWNLOADED") && !othersStarted.isEmpty());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getPath(item.fileName)).toPath()));
        // Looking up the path by file name and by URL gives the same result.
        assertEquals(service.getPath(item.fileName), service.getPath(url));
        assertEquals("com.obvavik.shelat.audio.action.PLAY", othersStarted.get(0).getAction());
    }

    @Test
    public void missingTrackAndRefusedTypeEndInError() throws Exception {
        // Each case pairs a path with text its error message must hold: 404 for the path the
        // server lacks, the content type for the HTML page.
        for (String[] track : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            String url = base + track[0];
            heard.clear();
            assertTrue(service.download(url));
            runUntil(() -> heard.stream().anyMatch(h -> h.startsWith("ERROR") && h.contains(track[1])));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        }
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        service.download(url);
        // Waits until half the body has been sent and the item is downloading.
        runUntil(() -> firstPartSent.getCount() == 0
                && service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // Delivers every service start the cancel caused before the server sends the rest.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Only now may the handler finish; the download must still end as cancelled, with no file.
        cancelSent.countDown();
        runUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void offlineDownloadTakesDownTheNotification() {
        // With no active network, download reports false and the foreground notification is taken
        // down.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/track.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailingAfterCacheSwitchTakesDownTheNotification() throws Exception {
        service.download(base + "/missing.mp3");
        // Switches caches while the failing download runs; the notification must still go.
        service.switchToCache("other_cache.dat");
        runUntil(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/track.mp3";
        service.download(url);
        runUntil(() -> service.isDownloaded(url));
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        Intent delete = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, app,
                AudioCacheService.class);
        // DELETE through a start intent; the item stays in the cache as READY.
        app.startService(delete.putExtra("com.obvavik.shelat.extra.FROM_URI", url));
        runUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void indexSavedAfterDownloadsLoadsBack() throws Exception {
        String url = base + "/track.mp3";
        String paused = base + "/paused.mp3";
        // A paused entry with progress 1234, saved in the same index as the download.
        service.setProgress(paused, 1234, CacheItem.CacheState.PAUSED);
        service.download(url);
        runUntil(() -> heard.contains("SAVED"));
        CacheItem item = service.getItem(url);

        // After a restart the service loads the index through AudioCacheLoader
        controller.destroy();
        // Clearing the registry means the new bind cannot reuse the map in memory and must read
        // the saved index.
        AudioCacheService.putCache("audio_cache.dat", null);
        bind();
        runUntil(() -> service.hasItem(url));
        CacheItem loaded = service.getItem(url);
        assertEquals(item.state, loaded.state);
        assertEquals(item.pinned, loaded.pinned);
        assertEquals(item.fileName, loaded.fileName);
        // The paused entry comes back with its state and progress.
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(paused).state);
        assertEquals(1234, service.getItem(paused).progress);
    }

    @Test
    public void changeWhileIndexSavesIsSavedAtStop() throws Exception {
        String url = base + "/track.mp3";
        service.download(url);
        runUntil(() -> service.isDownloaded(url));

        // The index save after the download has started; a track is paused before it ends
        Thread.sleep(2);
        // Changes the cache while the save after the download may still run.
        service.setProgress(base + "/paused.mp3", 1234, CacheItem.CacheState.PAUSED);
        runUntil(() -> heard.contains("SAVED"));

        // Removed from running so tearDown does not destroy it twice; the destroy must start
        // AudioCacheSaver for the change.
        running.remove("AudioCacheService").destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save != null ? save.getComponent().getClassName() : null);
    }

    @Test
    public void loaderStillLoadsAfterACancel() throws Exception {
        String url = base + "/track.mp3";
        service.download(url);
        runUntil(() -> heard.contains("SAVED"));

        // A cancel sent to the loader, then the load of the saved index after a restart
        app.startService(new Intent("com.obvavik.shelat.AudioCacheLoader.action.CANCEL", null, app,
                AudioCacheLoader.class));
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        bind();
        // The new bind must still get the item from the saved index.
        runUntil(() -> service.hasItem(url));
    }
}
