/*
 * Drives the Audio76130 screen end to end through AppRunner. Each test opens it from the launcher
 * list and waits for its six-row playlist. It then acts through row clicks, control buttons, and
 * the options and long-press menus, checking views, toasts, started intents, service connections
 * and AppRunner's audio and cache state. Helpers wait with runner.runUntil after each action,
 * since results arrive later on the runner's work. setUp opens one screen and tearDown closes the
 * current controller and stops the runner, so tests that reopen the screen replace controller and
 * screen first.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The pilot screen's jobs, each from the app's start (the launcher) through the screen's own
 * controls and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76130Test {

    /**
     * Holds the app, audio and cache handles and the feed and status answers the tests set;
     * stopped in tearDown.
     */
    private AppRunner runner;
    /**
     * Replaced each time open() runs, so tearDown closes the latest screen.
     */
    private ActivityController<Audio76130> controller;
    private Audio76130 screen;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.stop();
    }

    /* Opens the screen from the launcher and waits for its list, the feed expanded */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        ListView launcher = runner.launcher();
        int position = 0;
        // Walks the launcher rows up to the one labelled Audio 76130; the label must be in the
        // list.
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 76130")) {
            position++;
        }
        // runner.open returns a controller of unchecked type, hence the cast and the suppressed
        // warning.
        controller = (ActivityController<Audio76130>) runner.open(launcher, position);
        screen = controller.get();
        // Six rows means the two feed tones were added after the four fixed tracks, as
        // listsItsTracksWithTheFeedExpanded spells out.
        runner.runUntil(() -> rows().size() == 6);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Before the playlist loads the adapter is null and the result is empty, so waits on its
        // size keep going.
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                titles.add(((TextView) AppRunner.row(screen, i).findViewById(R.id.row_title)).getText().toString());
            }
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.runUntil(() -> true);
    }

    @Test
    public void listsItsTracksWithTheFeedExpanded() {
        assertEquals("[Tone 440 Hz, Tone 660 Hz, Downloadable tone, Live stream, Feed tone, Second feed tone]", rows().toString());
    }

    @Test
    public void playsPausesResumesSkipsAndSeeks() {
        AppRunner.row(screen, 0).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
        assertEquals("Tone 440 Hz", text(R.id.track_title));
        // The total of 0:02 matches the seek bar's maximum of 2000 ms checked below.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        runner.runUntil(() -> runner.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        runner.runUntil(() -> runner.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        runner.runUntil(() -> runner.audio.isPlaying() && text(R.id.track_title).equals("Tone 660 Hz"));
        click(R.id.prev);
        runner.runUntil(() -> runner.audio.isPlaying() && text(R.id.track_title).equals("Tone 440 Hz"));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // Calls the listener as a drag would, with fromUser true, then waits for the bar to report
        // 1000, which reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        runner.runUntil(() -> seekBar.getProgress() == 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterReopening() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // The screen is destroyed and a new one opened from the launcher, so the toggles below act
        // on what the new screen restored.
        controller.pause().stop().destroy();
        open();
        // Each toast differs from the first round's, so the new screen started from the modes set
        // before reopening, not from the first round's starting modes.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheChosenOne() {
        click(R.id.indicator_shuffle);
        AppRunner.row(screen, 0).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
        // Advancing the main looper clock 500 ms per pass lets the shuffled playlist play through
        // until the player stops.
        runner.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return runner.audio.isStopped();
        });
        // Started again from the track that played last
        click(R.id.play);
        // Collects the now-playing text at every 500 ms step until the player stops; the set must
        // equal the row titles.
        Set<String> played = new HashSet<>();
        runner.runUntil(() -> {
            played.add(runner.audio.getNowPlayingText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return runner.audio.isStopped();
        });
        assertEquals(new HashSet<>(rows()), played);
    }

    @Test
    public void notificationOfTheExpandedPlaylistReopensTheScreen() {
        // Row 4 is Feed tone, one of the tracks the feed expansion added.
        AppRunner.row(screen, 4).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
        // The foreground notification's content intent must open Audio76130 again.
        PendingIntent reopen = shadowOf(runner.audio).getLastForegroundNotification().contentIntent;
        assertEquals(Audio76130.class.getName(), shadowOf(reopen).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stoppingBeforeTheServicesConnectReleasesBothAndTheNextStartBindsAgain() {
        // Stopping unbinds the screen's connections; the last two unbound are taken as the player
        // and cache ones.
        controller.pause().stop();
        List<ServiceConnection> released = shadowOf(runner.app).getUnboundServiceConnections();
        // The player and cache connections, which this stop released
        Set<ServiceConnection> screens = new HashSet<>(released.subList(released.size() - 2, released.size()));

        // Left again before the main thread delivers the connections
        controller.restart().stop();
        // The same connection objects are unbound again and none of them is bound, so a stop
        // before delivery leaves no binding behind.
        assertTrue(shadowOf(runner.app).getUnboundServiceConnections().containsAll(screens));
        assertTrue(Collections.disjoint(screens, shadowOf(runner.app).getBoundServiceConnections()));

        // Resuming binds the same connections again, and a played row shows they work.
        controller.restart().resume();
        runner.runUntil(() -> true);
        assertTrue(shadowOf(runner.app).getBoundServiceConnections().containsAll(screens));
        AppRunner.row(screen, 0).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
    }

    /* Selects the item of the screen's options menu */
    private void menu(MenuBuilder options, int id) {
        // The screen must report the item handled; the runner then processes what it started.
        assertTrue(screen.onOptionsItemSelected(options.findItem(id)));
        runner.runUntil(() -> true);
    }

    private String shared() {
        // Takes the started intent off the queue, so each call reads the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() {
        AppRunner.row(screen, 2).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        menu(options, R.id.share);
        // A URL track is shared as its title followed by its URL.
        assertEquals("Listening to Downloadable tone " + AppRunner.SERVER + "/tone3.wav", shared());

        // Adds a seventh item before the channel's end, so a refresh that reloads the feed must
        // grow the list to seven rows with New tone last.
        runner.feed = AppRunner.FEED.replace("</channel>", "<item><title>New tone</title><enclosure url=\"" + AppRunner.SERVER + "/tone5.wav\"/></item></channel>");
        // Called directly rather than through menu(), so the spinner is checked before the runner
        // lets the refresh finish.
        assertTrue(screen.onOptionsItemSelected(options.findItem(R.id.refresh)));
        // The refresh item spins while the manager expands the playlist
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        runner.runUntil(() -> rows().size() == 7);
        assertEquals("New tone", rows().get(6));
        // The action view is cleared once the reload ends.
        assertNull(options.findItem(R.id.refresh).getActionView());

        menu(options, R.id.stop);
        runner.runUntil(() -> runner.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // After the stop no track is current, so the item answers with a toast.
        menu(options, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAfterARefreshWhilePlayingPlaysTheFollowingRow() {
        AppRunner.row(screen, 0).performClick();
        runner.runUntil(() -> runner.audio.isPlaying());
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        // Waits on the cleared spinner, which marks the end of the reload.
        menu(options, R.id.refresh);
        runner.runUntil(() -> options.findItem(R.id.refresh).getActionView() == null);

        // Next must still move from row 0 to row 1 after the playlist was rebuilt.
        click(R.id.next);
        runner.runUntil(() -> runner.audio.isPlaying() && text(R.id.track_title).equals("Tone 660 Hz"));
    }

    /* Chooses the action (context menu group) on the row at position, as its long-press menu offers it */
    private void choose(int position, int group) {
        // Builds the row's long-press menu as the view does and keeps the last item in the group;
        // with no such item, null is passed on.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(chosen));
        runner.runUntil(() -> true);
    }

    /* The track info dialog of the row: title, then the stream status if any */
    private String trackInfo(int position) throws Exception {
        // Track info is group 6; showingTrackInfo turns true once its dialog is up.
        choose(position, 6);
        runner.runUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins the title and stream status views with a bar, e.g. Tone 440 Hz| for a track with
        // no status.
        String info = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> !screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it: the next one is read on a new screen
        controller.pause().stop().destroy();
        open();
        // Line breaks become slashes, so a title of Live stream, a blank line and Song reads Live
        // stream//Song.
        return info.replace(System.getProperty("line.separator"), "/");
    }

    @Test
    public void contextMenuShowsTrackInfoOfAnAssetAUrlTrackAndALiveStream() throws Exception {
        // Only the live stream, row 3, has status text after the bar.
        assertEquals("Tone 440 Hz|", trackInfo(0));
        assertEquals("Downloadable tone|", trackInfo(2));
        assertEquals("Live stream//Song|Online/Listeners: 12 (9 unique)/Peak listeners: 30/Max listeners: 100/Bitrate: 128 kbit/s", trackInfo(3));
    }

    @Test
    public void trackInfoOfAnAssetAskedBeforeARotationIsShownAfterIt() {
        // Starts the info fetch without waiting for it, so the screen is recreated while it runs.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
            }
        }
        // Recreated while the info is fetched: the new screen's playlist loads only when the manager runs
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Rebuilt with the old intent and the saved state, in the system's order: create, start,
        // then restore.
        controller = Robolectric.buildActivity(Audio76130.class, screen.getIntent()).create(state).start().restoreInstanceState(state);
        screen = controller.get();
        // The system shows the saved progress dialog again; Robolectric saves no managed dialog
        screen.showDialog(3);
        controller.postCreate(state).resume().visible();
        // The new screen shows the info of the track asked for before the rotation.
        runner.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Tone 440 Hz", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void contextMenuAsksALiveStreamAnswering404OrABadPageOnceAndAnUnreachableOneAgain() throws Exception {
        List<String> shown = new ArrayList<>();
        // The status page answers the second time: the dialog shows it only if the stream is asked again
        for (String status : new String[] {"", "<html><body>Offline</body></html>", null}) {
            for (String answer : new String[] {status, AppRunner.STATUS}) {
                runner.status = answer;
                choose(3, 6);
                runner.runUntil(() -> screen.showingTrackInfo);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                runner.runUntil(() -> !screen.showingTrackInfo);
            }
            // An empty status after the second dialog means the screen did not ask again.
            shown.add(screen.trackInfoShoutcast.isEmpty() ? "not asked" : "asked");
            // Reopening starts each round on a new screen.
            controller.pause().stop().destroy();
            open();
        }
        // Only the third round's stream, the one with no answer, is asked again.
        assertEquals("[not asked, not asked, asked]", shown.toString());
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(runner.app, type);
    }

    @Test
    public void contextMenuSetsSoundsAfterConsentButNotALiveStream() {
        // Registers SetRingtoneServiceTest's MediaProvider for the MediaStore authority and mounts
        // external storage, so the sound can be written.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE));
        // Settings writes are refused at first, so choosing the ringtone must lead through the
        // settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        // Asks to change system settings, then for storage
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> true);
        // The settings screen is opened for a result; the mode is then allowed and the result
        // delivered, which moves on to the storage permission.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and reporting the grant lets the ringtone be set.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runner.runUntil(() -> sound(RingtoneManager.TYPE_RINGTONE) != null);

        choose(1, 2);
        choose(0, 3);
        // Rows 1 and 0 hold different tones, so the notification and alarm URIs must differ.
        runner.runUntil(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null && sound(RingtoneManager.TYPE_ALARM) != null);
        assertTrue(!sound(RingtoneManager.TYPE_NOTIFICATION).equals(sound(RingtoneManager.TYPE_ALARM)));

        // Row 3 is the live stream: choosing the ringtone for it only shows a toast.
        choose(3, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesATrack() {
        choose(2, 4);
        assertEquals("Listening to Downloadable tone " + AppRunner.SERVER + "/tone3.wav", shared());
    }

    /* The cache and player actions (groups above 10) that the row's long-press menu offers */
    private List<MenuItem> actions(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() > 10) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    @Test
    public void rowMenuOffersEachCacheAndPlayerActionInItsRowState() {
        String url = AppRunner.SERVER + "/tone3.wav";
        // The URL track, row 2, offers the download actions; the live stream, row 3, offers only
        // Play.
        assertEquals("[Download and play, Download, Play]", actions(2).toString());
        assertEquals("[Play]", actions(3).toString());

        // Download and play turns the row into a download in progress at once, before the runner
        // runs.
        assertTrue(screen.onContextItemSelected(actions(2).get(0)));
        assertEquals("[Cancel download, Play]", actions(2).toString());

        // Downloaded, and the current track of the playing playlist
        runner.runUntil(() -> runner.audio.isPlaying());
        // Not streaming means the player reads the downloaded file.
        assertTrue(!runner.audio.isStreaming());
        assertEquals("[Play, Pause, Stop, Play from the beginning, Delete download]", actions(2).toString());
        // Row 0, though in the playing playlist, offers only Play.
        assertEquals("[Play]", actions(0).toString());

        // Group 17 stops the player; the row then keeps Play and Delete download.
        choose(2, 17);
        runner.runUntil(() -> runner.audio.isStopped());
        assertEquals("[Play, Delete download]", actions(2).toString());
        // Group 19 deletes the download.
        choose(2, 19);
        runner.runUntil(() -> !runner.cache.isDownloaded(url));
    }

    @Test
    public void contextMenuCachesTheUrlTrackAndDeletesIt() {
        String url = AppRunner.SERVER + "/tone3.wav";
        // Group 12 downloads without playing; the file must then be at the cache's path for the
        // URL.
        choose(2, 12);
        runner.runUntil(() -> runner.cache.isDownloaded(url));
        File file = new File(runner.cache.getPath(url));
        assertTrue(file.exists());

        // Deleting removes both the cache entry and the file.
        choose(2, 19);
        runner.runUntil(() -> !runner.cache.isDownloaded(url));
        assertTrue(!file.exists());
    }
}
