/*
 * Drives AudioService through onStartCommand intents on the Robolectric main looper and checks the
 * local broadcasts it sends, logged as strings in events. setUp gives every track a one-second
 * length, registers a real AudioCacheService for binding, creates the service, and registers the
 * receiver. Each test sets a playlist from playlist() and sends actions through send(), which
 * idles 100 ms so preparation and state broadcasts are flushed. Tests then advance the looper
 * clock so tracks complete. assertEvents compares the log and then clears it, so each check sees
 * only the events since the previous one.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Application app;
    private AudioCacheService cacheService;
    private AudioService service;

    /* "State title" per STATE_CHANGED, "ERROR message" per ERROR */
    private final List<String> events = new ArrayList<>();
    /**
     * Reads the title from service.getCurrentItem() when the broadcast is delivered, not from the
     * intent, so a state event names the track the service holds at that moment; any intent
     * without the STATE extra is logged as an ERROR.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent.hasExtra("com.obvavik.shelat.extra.STATE")
                ? intent.getStringExtra("com.obvavik.shelat.extra.STATE") + " " + service.getCurrentItem().title
                : "ERROR " + intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE"));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // The created cache service instance is handed back to any bindService call for its
        // component, so AudioService reaches the same object that cachedTrackPlaysFromItsFile
        // fills with a downloaded entry.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cacheService));
        service = Robolectric.buildService(AudioService.class).create().get();

        IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
        filter.addAction("com.obvavik.shelat.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs tasks already due on the main looper without moving the clock, so work posted
        // during setup is flushed before a test's first assertEvents.
        idle(0);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds count URL tracks named t1, t2 and so on, each using its title as its description,
     * with a file URL ending in that title: count 3 gives t1, t2 and t3. The owner class name is
     * what the notification's content intent is checked against.
     */
    private static Playlist playlist(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = "t" + (i + 1);
            files[i] = "http://127.0.0.1/" + titles[i] + ".mp3";
            types[i] = "url";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tracks");
        builder.ownerClassName = "com.obvavik.shelat.Audio76130";
        return builder.addTracks(files, titles, titles, types).build();
    }

    /**
     * Delivers an action the way a start request would, with the track-index extra (next and
     * previous pass -1). It then advances 100 ms so a one-second track has started but not
     * finished.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index), 0, 1);
        idle(100);
    }

    /**
     * Advances the shadow main looper's clock by millis and runs every task that comes due on the
     * way, so idling 1000 ms lets a one-second track reach completion.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks the whole log in order, then empties it; called with no arguments, it asserts that
     * nothing was broadcast.
     */
    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playsPausesResumesAndStopsAfterTheLastTrack() {
        service.setPlaylist(playlist("Audio76130/playlist_1", 3));
        send(service.getPlayAction(), 0);
        assertEvents("Preparing t1", "Playing t1");
        assertEquals(1000, service.getDuration());

        // The notification reopens the playlist's screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent exposes the intent the PendingIntent wraps, so its target component and
        // extras can be checked directly.
        Intent owner = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.obvavik.shelat.Audio76130", owner.getComponent().getClassName());
        assertTrue(owner.getBooleanExtra("fromNotification", false));

        // Pause followed by play on the same index resumes t1: the log gains Paused and Playing
        // but no new Preparing.
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertEvents("Paused t1", "Playing t1");

        // About 200 ms of t1 have played across the three sends, so the rest of t1 (about 800 ms)
        // plus t2 and t3 (1000 ms each) fit in 3000 ms. After t3, with repeat off, the service
        // stops and leaves the foreground.
        idle(3000);
        assertEvents("Preparing t2", "Playing t2", "Preparing t3", "Playing t3", "Stopped t3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completedTrackRepeatsOrWrapsUnderItsRepeatMode() {
        service.setPlaylist(playlist("Audio76130/playlist_1", 3));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starting at index 2 plays t3. Under ONE_TRACK its completion near the 1000 ms mark
        // restarts t3 instead of advancing.
        send(service.getPlayAction(), 2);
        idle(1000);
        assertEvents("Preparing t3", "Playing t3", "Preparing t3", "Playing t3");

        // Switched while the second t3 is playing, so that t3's completion, about 2000 ms after
        // the start and inside the next idle, wraps to t1 because t3 is the last row.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEvents("Preparing t1", "Playing t1");
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        service.setPlaylist(playlist("Audio76130/playlist_1", 3));
        send(service.getPlayAction(), 2);
        // With repeat OFF, next on the last track does nothing, so the log holds only t3's own
        // start.
        send(service.getNextAction(), -1);
        assertEvents("Preparing t3", "Playing t3");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, next wraps t3 to t1, previous wraps t1 back to t3, and the final next
        // wraps to t1 again.
        send(service.getNextAction(), -1);
        send(service.getPrevAction(), -1);
        send(service.getNextAction(), -1);
        assertEvents("Preparing t1", "Playing t1", "Preparing t3", "Playing t3", "Preparing t1", "Playing t1");

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Previous on the first track with repeat OFF broadcasts nothing.
        send(service.getPrevAction(), -1);
        assertEvents();

        // ONE_TRACK repeats only a completed track
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), -1);
        assertEvents("Preparing t2", "Playing t2");
    }

    @Test
    public void shufflePlaysEachTrackOnce() {
        Playlist playlist = playlist("Audio76130/playlist_1", 4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Five seconds exceed four one-second tracks, so the whole shuffled order plays through
        // and the service stops.
        idle(5000);

        HashSet<String> played = new HashSet<>();
        for (String event : events) {
            if (event.startsWith("Playing")) {
                played.add(event);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Playing t1", "Playing t2", "Playing t3", "Playing t4")), played);
        // Nine events are one Preparing and one Playing per track plus the final Stopped: 4 × 2 +
        // 1.
        assertEquals(9, events.size());
        assertTrue(events.get(8).startsWith("Stopped"));
    }

    @Test
    public void newCopyUnderShuffleGetsAPlayOrderFromThePlayingTrack() {
        Playlist playlist = playlist("Audio76130/playlist_1", 3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);

        // A refreshed copy comes in list order with no track chosen, where t3 is the last
        Playlist copy = playlist("Audio76130/playlist_1", 3);
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(copy);
        // With repeat OFF, t3 is last in list order, so a next there would play nothing. Four
        // events show that the copy got a shuffled order around t3, and the fourth event is the
        // start of t1 or t2.
        send(service.getNextAction(), -1);
        assertEquals(4, events.size());
        assertTrue(events.get(3).matches("Playing t[12]"));

        // A copy with a new track keeps the playing one chosen, not the row it had before
        Playlist grown = playlist("Audio76130/playlist_1", 4);
        grown.setCurrentIndex(2);
        service.setPlaylist(grown);
        assertTrue(AudioItem.areSame(service.getCurrentItem(), grown.getCurrentItem()));
    }

    @Test
    public void trackThatFailsStopsWithError() {
        // t2 throws when its source is set, so play on it stops without a Preparing event. t3
        // opens normally but the shadow raises an error 500 ms into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/t2.mp3"), new IOException("not found"));
        MediaInfo failing = new MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/t3.mp3"), failing);
        service.setPlaylist(playlist("Audio76130/playlist_1", 3));

        // Fails to open
        send(service.getPlayAction(), 1);
        assertEvents("Stopped t2", "ERROR Unable to play t2");

        // Fails while playing
        send(service.getPlayAction(), 2);
        // send already idled 100 ms, so 500 more pass the error scheduled at 500 ms.
        idle(500);
        assertEvents("Preparing t3", "Playing t3", "Stopped t3", "ERROR Unable to play t3");
        assertTrue(service.isStopped());
    }

    @Test
    public void assetTrackThatFailsToOpenClosesItsFile() {
        List<FileDescriptor> opened = new ArrayList<>();
        // Records every descriptor handed to the shadow's data source and maps each one to the
        // name registered to fail, so opening the asset reaches the IOException.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            opened.add(fd);
            return "tone1.wav";
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("tone1.wav"), new IOException("not audio"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio76130/playlist_1", "Tones");
        service.setPlaylist(builder.addTracks(new String[] {"tone1.wav"}, new String[] {"t1"}, new String[] {"t1"},
            new String[] {"asset"}).build());

        send(service.getPlayAction(), 0);
        assertEvents("Stopped t1", "ERROR Unable to play t1");
        // valid() is false only if the descriptor opened for the asset was closed after setting
        // the data source threw.
        assertFalse(opened.get(0).valid());
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws IOException {
        // Prepares a downloaded entry for t1 only: an empty file in the cache directory, a path
        // mapped from t1's URL, and the downloaded flag set.
        cacheService.switchToCache("audio_cache.dat");
        File file = new File(cacheService.getCacheDirectory(), "t1.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        AudioCacheService.getCache("audio_cache.dat").setPath("http://127.0.0.1/t1.mp3", file.getPath());
        cacheService.setDownloaded("http://127.0.0.1/t1.mp3", true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are recorded in creation order, so players.get(0) belongs to t1 and
        // players.get(1) to t2.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service.setPlaylist(playlist("Audio76130/playlist_1", 2));

        send(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        // isStreaming is false when playback comes from the cached file, and true for t2, which
        // has no cache entry.
        assertFalse(service.isStreaming());

        send(service.getNextAction(), -1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/t2.mp3"), players.get(1).getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void loadedPlaylistStartsTheWaitingRequestOrReplacesItsCopy() {
        Intent load = Audio76130_PlaylistManager.createLoadIntent(app, "Audio76130_playlist.json");
        // The request names a playlist the service does not hold yet and carries a PendingIntent
        // that loads it; the service is expected to start that load and keep the request waiting.
        Intent play = new Intent(service.getPlayAction())
            .putExtra("com.obvavik.shelat.extra.TRACK_INDEX", 1)
            .putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", "Audio76130/playlist_1")
            .putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // Clearing first means getNextStartedService returns the load intent, not a service
        // started during setup.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // The loaded playlist has the requested id, so the waiting request plays its index 1,
        // which is t2.
        AudioService.onPlaylistLoaded(playlist("Audio76130/playlist_1", 3));
        idle(100);
        assertEvents("Preparing t2", "Playing t2");

        // A new copy of the playing playlist keeps the playing track current
        Playlist copy = playlist("Audio76130/playlist_1", 3);
        AudioService.onPlaylistLoaded(copy);
        idle(100);
        // The service now holds the new copy itself, and index 1 shows that t2 was found in it.
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEvents();

        // Under SHUFFLE a copy in list order gets a play order from the playing t2
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // copy is the service's current playlist here, so shuffling it puts the service under
        // SHUFFLE before a list-order copy arrives.
        copy.shuffle();
        AudioService.onPlaylistLoaded(playlist("Audio76130/playlist_1", 3));
        idle(100);
        // Two nexts from t2 must reach the other two tracks in some order. Events 1 and 3 are the
        // Playing events, so together they are t1 and t3.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(4, events.size());
        assertEquals(new HashSet<>(Arrays.asList("Playing t1", "Playing t3")),
            new HashSet<>(Arrays.asList(events.get(1), events.get(3))));
    }
}
