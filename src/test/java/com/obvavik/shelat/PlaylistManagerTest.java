/*
 * Runs each screen's playlist manager as an IntentService with the intents its screen sends,
 * against a loopback HTTP server serving a small RSS feed. A receiver logs every local broadcast
 * as its action suffix plus any status. expandIntent registers a placeholder playlist through the
 * manager's static setter and builds an EXPAND that points at the screen's track-array resources.
 * handle runs one job on the test thread, then idles the main looper so broadcasts arrive. The
 * cancel tests call onStartCommand and onHandleIntent on a single built instance, so a CANCEL can
 * land before or during a fetch.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/* Audio76130's manager (every manager for the expansion hook), driven with the intents its screen sends */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are scoped to each screen's class name, while extras share one prefix across all
     * managers.
     */
    private static final String PREFIX = "com.obvavik.shelat.Audio76130.PlaylistManager.";
    private static final String EXTRA = "com.obvavik.shelat.PlaylistManager.extra.";
    private static final String FILE = "Audio76130_playlist.json";
    /**
     * Two items with enclosures on the server's port. Only the first has a publication date, which
     * the expand test reads back as its year.
     */
    private static final String FEED = "<rss><channel><title>Tones</title><description>Feed of tones</description>"
        + "<itunes:author xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">Tone maker</itunes:author>"
        + "<item><title>Low</title><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
        + "<enclosure url=\"http://127.0.0.1:18130/low.wav\" type=\"audio/wav\"/></item>"
        + "<item><title>High</title><enclosure url=\"http://127.0.0.1:18130/high.wav\" type=\"audio/wav\"/></item>"
        + "</channel></rss>";

    private Application app;
    private HttpServer server;
    /**
     * Tests replace this before expanding to serve a malformed or altered body.
     */
    private String feed = FEED;
    /**
     * requested opens when the server receives the feed request; release frees a held response
     * when the test or tearDown counts it down.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set, the handler waits on release for up to 10 s before answering, which keeps the
     * expand's connection open long enough for a CANCEL.
     */
    private boolean slow;

    /* "ACTION STATUS" per broadcast */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port of the feed in Audio76130's track arrays
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18130), 0);
        server.createContext("/feed.xml", exchange -> {
            // Counts down before any wait, so a test blocked on requested learns of the request
            // even while the response is held.
            requested.countDown();
            try {
                if (slow) {
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        // A null executor makes the server use its default one, which runs exchanges on the thread
        // created by start().
        server.setExecutor(null);
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Adds the default category so that broadcasts carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the shared prefix: an ERROR broadcast with status ERROR_EXPANDING is
                // logged as "ERROR ERROR_EXPANDING".
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any held response first, so the handler thread is not left waiting on the latch
        // when the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent intent(String action) {
        return intent(Audio76130_PlaylistManager.class, action);
    }

    private Intent intent(Class<? extends IntentService> manager, String action) {
        // Derives the screen from the class name: Audio76130_PlaylistManager gives Audio76130,
        // which sets both the action prefix and the file Audio76130_playlist.json.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        return new Intent("com.obvavik.shelat." + screen + ".PlaylistManager.action." + action, null, app, manager)
            .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent expandIntent() {
        return expandIntent(Audio76130_PlaylistManager.class);
    }

    /* The screen's playlist set in its manager (each names the setter its own way), then its EXPAND */
    private Intent expandIntent(Class<? extends IntentService> manager) {
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The setter is found by signature (static, void, one Playlist parameter) because its name
        // differs between managers.
        ReflectionHelpers.callStaticMethod(manager, named(manager, void.class, Playlist.class),
            ClassParameter.from(Playlist.class, builder.build()));
        // SAVE_AFTER_EXPANDING is what adds PLAYLIST_SAVED after PLAYLIST_EXPANDED in the expand
        // tests.
        return intent(manager, "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String name) {
        // getIdentifier returns 0 when the package has no array resource with that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /* The name of the manager's static method that takes these and returns that */
    private static String named(Class<?> manager, Class<?> returns, Class<?>... takes) {
        // Takes the first match in getDeclaredMethods order, which is unspecified; get() throws
        // NoSuchElementException when no method matches.
        return Arrays.stream(manager.getDeclaredMethods()).filter(m -> Modifier.isStatic(m.getModifiers())
            && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), takes)).findFirst().get().getName();
    }

    private void handle(Intent intent) {
        handle(Audio76130_PlaylistManager.class, intent);
    }

    /* Runs one job the way the IntentService worker does, then delivers its broadcasts */
    private void handle(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the job is done when it
        // returns; idle then delivers the broadcasts it posted to the main looper.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... expected) {
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    @Test
    public void expandFetchesTheFeedThenSavesAndLoadsTheTracks() {
        handle(expandIntent());
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = Audio76130_PlaylistManager.getCurrentPlaylist();
        assertEquals("Feed of tones", expanded.description);
        assertEquals("Tone maker", expanded.author);
        // Finds the track by its enclosure URL, not its position, because the expanded list also
        // holds the asset tracks from the array resources, one of them at index 0.
        AudioItem low = expanded.getItem(expanded.indexOfUri("http://127.0.0.1:18130/low.wav"));
        // Album and artist come from the channel title and author, and the year comes from the
        // item's pubDate.
        assertEquals("Low Tones Tone maker 2003", low.title + " " + low.album + " " + low.artist + " " + low.year);
        assertTrue(expanded.getItem(0).isAsset());

        // Clearing the in-memory playlist makes the LOAD read it back from the saved file.
        Audio76130_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("LOAD"));
        assertBroadcasts("PLAYLIST_LOADED");
        Playlist loaded = Audio76130_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio76130_PlaylistManager.readStatus(app));
        assertTrue(loaded.matches(expanded) && loaded.isEqualTo(expanded));
        assertEquals(expanded.size(), loaded.size());
    }

    @Test
    public void loadOfAStaleOrMissingFileLoadsNothing() throws Exception {
        // Nothing has been saved yet, so this first LOAD finds no file.
        handle(intent("LOAD"));
        assertBroadcasts("PLAYLIST_NOT_LOADED NOT_FOUND");

        handle(expandIntent());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days (2 × 86,400,000 ms), after which LOAD reports
        // STALE instead of loading.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        // Drops the expand's broadcasts so that only the LOAD's are checked.
        broadcasts.clear();
        handle(intent("LOAD"));
        assertBroadcasts("PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void badFeedEndsInErrorExpanding() {
        // Mismatched tags make the feed unparsable, and the expand ends in an error instead of
        // expanding.
        feed = "<rss><item></channel></rss>";
        handle(expandIntent());
        assertBroadcasts("ERROR ERROR_EXPANDING");
    }

    @Test
    public void feedWithAnItunesSubcategoryExpands() {
        // Nests a subcategory inside a category placed before the first item; the expand must
        // still succeed as it does with the plain feed.
        feed = FEED.replaceFirst("<item>", "<itunes:category xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" text=\"Arts\">"
            + "<itunes:category text=\"Music\"/></itunes:category><item>");
        handle(expandIntent());
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        slow = true;
        // Built without running a job, so onHandleIntent and onStartCommand can be called on the
        // same instance from different threads.
        Audio76130_PlaylistManager manager = Robolectric.buildIntentService(Audio76130_PlaylistManager.class).create().get();
        Intent expand = expandIntent();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the feed request reaches the server, so the CANCEL arrives while the
        // worker's connection is open and its response is held.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // join returns when the worker ends, or after 10 s at most; the release that follows frees
        // the server thread either way.
        worker.join(10000);
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcasts("ERROR CANCELLED_EXPANDING");
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() {
        Audio76130_PlaylistManager manager = Robolectric.buildIntentService(Audio76130_PlaylistManager.class).create().get();
        // The CANCEL arrives with no job running, before the EXPAND starts, yet the expand still
        // reports the cancellation in a single broadcast and stores it as the status.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcasts("ERROR CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio76130_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandLeavesTheServiceItsPlayingTracks() throws Exception {
        // Making the cache service unbindable lets AudioService run without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        List<String> failed = new ArrayList<>();
        // Covers every manifest service whose name ends in _PlaylistManager, so a new screen's
        // manager is checked without changing the test.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (info.name.endsWith("_PlaylistManager")) {
                Class<? extends IntentService> manager = Class.forName(info.name).asSubclass(IntentService.class);
                handle(manager, expandIntent(manager));
                // The static getter (static, returning Playlist, no parameters) yields the
                // playlist that the first expand produced.
                Playlist playing = ReflectionHelpers.callStaticMethod(manager, named(manager, Playlist.class));
                service.setPlaylist(playing);
                // With the screen gone nothing repairs the service's list: the manager hands it the registered playlist
                handle(manager, expandIntent(manager));
                // The second expand must leave the service with a playlist equal to the one it was
                // playing; failing managers are collected so that one assertion names all of them.
                if (!service.getPlaylist().isEqualTo(playing)) {
                    failed.add(manager.getSimpleName());
                }
            }
        }
        assertEquals(Arrays.asList(), failed);
    }

    @Test
    public void cancelEndsTheExpandWhenTheConnectionThrows() {
        Audio76130_PlaylistManager manager = Robolectric.buildIntentService(Audio76130_PlaylistManager.class).create().get();
        // ProxySelector.setDefault is JVM-wide, so the original selector is saved here and
        // restored in finally.
        ProxySelector proxies = ProxySelector.getDefault();
        // The CANCEL disconnects while the worker connects, and the connection throws
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // select runs while the connection looks up its proxy, so the CANCEL lands before
                // any request reaches the server, and the exception then ends the connect attempt.
                manager.onStartCommand(intent("CANCEL"), 0, 2);
                throw new NullPointerException();
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            manager.onHandleIntent(expandIntent());
        } finally {
            ProxySelector.setDefault(proxies);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcasts("ERROR CANCELLED_EXPANDING");
    }
}
