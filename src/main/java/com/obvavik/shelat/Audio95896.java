/*
 * Shows one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound AudioService while a bound AudioCacheService handles downloads. The playlist is either
 * built at once from resource arrays or requested from Audio95896_PlaylistManager. The manager's
 * results come back as local broadcasts, which replace the activity's playlist and hand it to the
 * audio service. onStart binds both services and registers the receivers, and onStop releases all
 * of them, so bindings and receivers exist only between those two calls. Buttons, row taps and
 * menus become startService intents carrying action strings obtained from the service, and shuffle
 * and repeat modes are kept in shared preferences and copied into both the activity's and the
 * service's playlist. Track details are fetched by background tasks started from a managed
 * progress dialog, and setting a ringtone passes write-settings and storage-permission steps
 * before SetRingtoneService runs.
 */
package com.obvavik.shelat;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter, so row taps and buttons feed into the same playback handlers below.
 */
public class Audio95896 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onCreateItemContextMenu puts the track position in the item id and
     * one of these values in the group id, and onContextItemSelected switches on the group. The
     * three CM_RING values also serve as permission request codes, so onRequestPermissionsResult
     * can tell which sound type was asked for. The group switch also handles the bare values 15
     * and 18.
     */
    static final int CM_RING_RINGTONE  = 1;
    static final int CM_RING_NOTIFICATION = 2;
    static final int CM_RING_ALARM     = 3;
    static final int CM_SHARE          = 4;
    static final int CM_TRACK_INFO     = 6;
    static final int CM_CACHE          = 11;
    static final int CM_DOWNLOAD       = 12;
    static final int CM_DELETE         = 13;
    static final int CM_PLAY           = 14;
    static final int CM_PAUSE          = 16;
    static final int CM_STOP           = 17;
    static final int CM_DELETE_CACHE   = 19;
    /**
     * Managed dialog id passed to showDialog; dialog ids and menu group ids are separate id
     * spaces, so sharing the value 2 with CM_RING_NOTIFICATION causes no clash.
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Managed dialog id of the indeterminate progress dialog; preparing this dialog in
     * onPrepareDialog is what starts the background lookup of track info.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult; it is kept
     * apart from the values 1 to 3 that go to requestPermissions.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean     enabled        = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private        int         swatchColor;
    private        String      statusText;
    private        AudioService audioService;
    private        AudioServiceReceiver  audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until its disconnect callback or onStop.
     */
    private        boolean                cacheBound;
    private        AudioCacheService audioCacheService;
    private        SetRingtoneReceiver    ringtoneReceiver;
    private        PlaylistManagerReceiver   playlistReceiver;
    private        LocalBroadcastManager  broadcastManager;
    private        CacheSyncTask          cacheSyncTask;
    private        View                   trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog, so the dialog reopens at the same place after recreation.
     */
    int                    trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. fillTrackInfo sets them, onPrepareDialog reads them,
     * and the instance-state bundle carries them across recreation; a null or empty value hides
     * that section of the dialog.
     */
    String                 trackInfoTitle;
    String                 trackInfoAlbum;
    String                 trackInfoArtist;
    String                 trackInfoYear;
    String                 trackInfoShoutcast;
    String                 trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until showTrackInfo,
     * a load error or a cancel clears it, and it is saved in the bundle, where its presence marks
     * an unfinished lookup for onCreate.
     */
    AudioItem              pendingTrack;
    /**
     * Lookup task now running, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask          loaderTask;
    /**
     * Last stream address whose info was fetched; isNewHtml compares against it, and an unchanged
     * address shows empty info instead of fetching again. Declared volatile, so a write from one
     * thread is visible to reads on others.
     */
    volatile    String     lastHtml;
    /**
     * Whether the track list is expanded through the playlist manager service; it decides whether
     * onCreate loads through that service and whether onRestart and onStop talk to it.
     */
    private        boolean     playlistExpandable;
    /**
     * When true, the first track plays once both a playlist and the service are ready. onCreate
     * sets it false; only the connect callback and refreshPlaylistView read it.
     */
    private        boolean     playFirstOnConnect;
    private        boolean     retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private   MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean            progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean            needRefresh;
    boolean showingTrackInfo;
    private        Playlist    playlist;
    private        MetadataTask setupTask;
    private SeekBar            seekBar;
    private TextView           currentTimeView;
    private TextView           totalTimeView;
    private TextView           titleView;
    private ImageButton        playButton;
    private ImageButton        pauseButton;
    /**
     * -1 until onCreate resolves the app name resource; share texts fall back to that name.
     */
    int         appNameResId   = -1;
    /**
     * A permission request in flight: pendingRequestCode holds the CM_RING group value and
     * pendingPermissionType the track position. Both are -1 when nothing is pending, are reset on
     * every outcome, and are saved in the bundle so an answer can still be applied after
     * recreation.
     */
    private        int                    pendingRequestCode    = -1;
    private        int                    pendingPermissionType = -1;
    private        PlayerType  playerType     = PlayerType.STREAM;
    private        Toast       toast          = null;
    /**
     * Tint colors for the player controls; these start values stay until applyTheme replaces them
     * from the theme or the toolbar swatch.
     */
    private        int         normalColor    = 0xDFFFFFFF;
    private        int         activeColor    = 0xDFFFFFFF;
    /**
     * serviceBound is true while playbackConnection is connected. serviceStarting is true from a
     * bind request until onStop, so onStart does not bind a second time while a bind is still
     * pending.
     */
    private        boolean     serviceBound   = false;
    private        boolean     serviceStarting = false;
    /**
     * Which context menu entries are offered and honoured; each flag is checked both when the menu
     * is built and again when an entry is chosen.
     */
    private        boolean                ringtoneAllowed       = true;
    private        boolean                notificationAllowed   = true;
    private        boolean                alarmAllowed          = true;
    private        boolean                shareAllowed          = true;
    /**
     * When true the share action is pinned to the toolbar as an icon; when false it is removed
     * from the options menu.
     */
    private        boolean                shareInMenu           = true;
    private        boolean     blinkVisible   = false;
    private final  Handler                handler               = new Handler();
    private int                displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh start and cleared once used, so recreation does not start the track again.
     */
    private int                autoPlayTrack = -1;

    /**
     * Cache file names handed to the cache service on connect: the first becomes the active cache,
     * and the second is merged into it and removed.
     */
    private final String AUDIO_CACHE_FILENAME    = "audio_cache.dat";
    private final String PLAYLIST_CACHE_FILENAME = "Audio95896_cache.dat";

    /**
     * Playback binding. On connect it takes the service out of the binder, redraws the player,
     * works out which playlist object the activity and service share, and then starts any
     * requested autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The result is checked for null before any playlist work below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            refreshSeekBar();

            // A paused session of this playlist gets the blinking time display back, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Sync active playlist with active service
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces the activity's instance,
                // so both sides then share one object and its current index. Otherwise the service
                // has nothing to keep and receives the activity's playlist.
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        // refreshCacheState returns false, so auto-resume is switched off here.
                        audioService.setAutoResume(refreshCacheState());
                        refreshCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(refreshCacheState());
                }
                refreshCacheState();

                // An index from the launching intent takes precedence over playFirstOnConnect, and
                // both are cleared after playing so a later reconnect does not start playback
                // again. Example: autoPlayTrack 2 plays track 2 and is reset to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Runs even without a playlist; the getters then fall back to the saved or default
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache binding. The order matters: switchToCache selects the shared cache file before the
     * per-playlist file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Load cache
            audioCacheService.switchToCache(AUDIO_CACHE_FILENAME);
            audioCacheService.requestMergeAndDelete(PLAYLIST_CACHE_FILENAME);
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // The setup task is dropped together with the cache link.
            setupTask = null;
            refreshCacheState();
        }
    };
    // Toggles the current time view while paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips blinkVisible. Because it starts false, the first tick hides the time
        // view and the next shows it again; stopBlink always leaves the view visible.
        @Override
        public final void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop, and updatePlayerUi starts it again.
     */
    private Runnable           progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null) return;

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // -1 means the service has no position yet, and the label then shows 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            // Reached only when there is no seek bar, as after onStop clears it.
            refreshSeekBar();
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses, then
     * the address when the item has a URL. Example: title Song, no album, artist Band, year 1999
     * gives Song (Band, 1999), and a URL appends a space and the address. A titled item with none
     * of the three gets no parentheses. An untitled item uses only its address, and a null item
     * formats an empty string into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String nowPlayingAlbum  = item.album;
                String nowPlayingArtist = item.artist;
                String nowPlayingSource = item.year;

                boolean haveAlbum  = (nowPlayingAlbum != null && nowPlayingAlbum.length() > 0);
                boolean haveArtist = (nowPlayingArtist != null && nowPlayingArtist.length() > 0);
                boolean haveSource = (nowPlayingSource != null && nowPlayingSource.length() > 0);
                if (haveAlbum || haveArtist || haveSource) {
                    // Add annotated album, artist, source details
                    nowPlayingText += " (";
                    // With an album present, artist and year each follow after a comma.
                    if (haveAlbum) {
                        nowPlayingText += nowPlayingAlbum;
                        if (haveArtist) {
                            nowPlayingText += ", " + nowPlayingArtist;
                        }
                        if (haveSource) {
                            nowPlayingText += ", " + nowPlayingSource;
                        }
                    }
                    else if (!haveArtist) {
                        // No album and no artist: only the year goes inside the parentheses.
                        if (haveSource) {
                            nowPlayingText += nowPlayingSource;
                        }
                    }
                    else {
                        nowPlayingText += nowPlayingArtist;
                        if (haveSource) {
                            nowPlayingText += ", " + nowPlayingSource;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs the storage-permission step of setting a sound; ringtoneType is a CM_RING value and
     * position a playlist index. Without the permission it either shows a rationale dialog or asks
     * directly, and the answer arrives in onRequestPermissionsResult keyed by the CM_RING value.
     * With the permission already granted, it maps the value to a RingtoneManager type and calls
     * setSound at once.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {

        // Stored first so the asynchronous answer can still tell which sound type and which track
        // were meant.
        pendingRequestCode = ringtoneType;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String question = getString(R.string.file_save_permission_request);
                showConfirmDialog(question, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // showConfirmDialog gives the same listener to both buttons, so the button
                        // is told apart here; any button other than OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored CM_RING value is the request code, and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(
                                        Audio95896.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Dismissing the dialog without pressing a button also drops the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            // callback: onRequestPermissionsResult
            ActivityCompat.requestPermissions(
                    this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Permission has already been granted
        switch (ringtoneType) {
            // Permission already granted: the three CM_RING values map to the matching
            // RingtoneManager types, and any other value does nothing.
            case CM_RING_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CM_RING_NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CM_RING_ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because this path finishes synchronously.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast,
     * and the second makes PlaylistManagerReceiver expand the playlist afresh.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {

        Intent intent = new Intent("com.obvavik.shelat.Audio95896.PlaylistManager.action.LOAD", null, this, Audio95896_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95896_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares the dialog texts for one item. Stream details are used only when info is non-null
     * and not the very TrackInfo2.empty() instance, since the test is by identity. The song title,
     * if any, follows the item title after a blank line, and status, listener counts and bitrate
     * make up the stream section, one per line. Artist, album and year are always cleared, so
     * those sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {

        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a lookup ends. Task state is cleared at once, while the dialog work is posted to
     * the handler created with the activity and runs in order: remove the progress dialog, fill
     * the texts, reset the scroll, then show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {

        loaderTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state through the icon tint: SEQUENTIAL gets activeColor and SHUFFLE
     * normalColor. Any other value falls back to the plain icon tinted activeColor, and a missing
     * view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton iv  = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's, then to the
     * indicator and the saved preferences, and finally shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the activity's list right away; turning it off only
            // changes the mode and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports it differs from ours.
            // A list shared with the activity was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads back; commit writes
        // synchronously before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state: OFF uses the repeat icon tinted activeColor, ONE_TRACK the
     * repeat-one icon tinted normalColor, and ALL_TRACKS the repeat icon tinted normalColor. Other
     * values get the repeat icon with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView iv  = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, refreshes the indicator,
     * saves the mode under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel question. The same listener handles both buttons, and closing the dialog
     * without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows either play or pause, never both. A playing flag counts only when the service is
     * playing this activity's playlist, so playback of another playlist leaves the play button
     * visible. Both button views are looked up once and cached.
     */
    private void updateControls(boolean playing) {

        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean refreshPlayerState() {

        return true;
    }

    /**
     * True only with a bound cache service and a non-empty name whose mapped file exists on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null address that differs from the last one fetched; while lastHtml is still
     * null, any non-null address counts as new.
     */
    private boolean isNewHtml(String html) {

        return html != null && !html.equals(lastHtml);
    }

    private static String formatTime(int millis) {

        return TimeFormatter.format(millis);
    }

    /**
     * Shows the write-settings question before a sound can be set. On OK it opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult resumes
     * with the stored type and position; any other outcome drops them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {

        pendingRequestCode = ringtoneType;
        pendingPermissionType = position;

        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Without a service or a new playlist nothing happens. When the service holds a list that
        // is neither the activity's nor a match for the new one, the method returns and the
        // service keeps its list. A matching list passes its current track over: the index is kept
        // if it still points at the service's current item, and otherwise the item is searched for
        // in the new list, first as an item, then by address. The player state is copied, and the
        // new list becomes the service's with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service holds the activity's own list, no index is transferred; only
                // the player state is copied below.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service's index is 4 but its current item now sits at 6 in the
                    // new list, so indexOf finds 6; only a valid result is applied.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast instance and only swaps its text, so a new message takes the place of the
     * shown one; null or empty messages are dropped.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean refreshSeekBar() {

        return false;
    }

    /**
     * Works out the control colors and tints the player controls. A swatch of -1 takes normalColor
     * from the primary text color of the toolbar theme, if one resolves; any other value is used
     * as the color itself. activeColor is the theme's secondary text color, with normalColor
     * passed as fallback, or normalColor when no theme resolves. Shuffle and repeat get
     * activeColor and the other controls normalColor; missing views are skipped.
     */
    private void applyTheme(int toolBarSwatch) {

        if (toolBarSwatch == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            normalColor = toolBarSwatch;
        }

        activeColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        // Player controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone device. Each failure shows a long toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its outcome comes back as a local broadcast.
     */
    private void setSound(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on any device.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static boolean refreshNowPlaying() {

        return true;
    }

    /**
     * Starts a track. The index is stored on the playlist, but the item is taken from the adapter,
     * so nothing plays without an adapter or a service. The service gets this playlist with start
     * position 0 and auto-resume off, then a play intent carrying TRACK_INDEX. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlayerUi fetch the title from the service again
            // instead of keeping the old one.
            titleView = null;
            // Not yet bound: bind now and let the connect callback redraw the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // On service connect, redraw play controls and title
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean refreshCacheState() {

        return false;
    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers shown pass only these three types.
     */
    private String getSoundTypeName(int ringtoneType) {

        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * statusText keeps the title even when the view is missing; it is saved in the bundle and
     * compared with no_track to tell a real title from the idle one.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty playlist with the id, current modes and owner class goes into the manager's shared
     * slot first. Then the EXPAND intent follows with the arrays and the file name and asks for a
     * save afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.obvavik.shelat.Audio95896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95896_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95896/playlist_55";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio95896_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95896_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95896_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95896_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95896_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95896_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list and handles any pending autoplay. The first call creates the
     * adapter with this activity as both listeners, and later calls swap its playlist. Playback
     * starts only if the service is stopped, or paused on another playlist, so a paused session of
     * this same list is not taken over.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95896));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An index from the intent is used up even when it does not play. Example:
            // autoPlayTrack 3 with the service paused on this same list plays nothing and is reset
            // to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing requested: return early and leave playFirstOnConnect as it is.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Preferences file under a fixed name holding the shuffle and repeat modes; the list position
     * lives in the separate per-activity preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    // Retrieve current repeat mode
    private Playlist.RepeatMode getRepeatMode() {

        // getSavedRepeatMode yields null only when getPrefs does, because a missing key defaults
        // to OFF; the playlist, service and OFF fallbacks serve only that case.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Retrieve current shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: the saved value first, defaulting to SEQUENTIAL, then the
        // playlist, the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {

            // -1 comes back when no row is fully visible, for example with an empty list, and row
            // 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored next to the list index
                    // whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list matching the activity's; the controls, the seek bar
     * and the service broadcasts all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists only from API 23 on; below that no runtime check
        // applies, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
        // treated as having no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout now; otherwise
     * progressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up on every call because
     * onStop clears it. When the service plays this playlist, the bar is enabled, sized to the
     * track duration and set to the position, the title is refreshed, and the once-a-second
     * updater starts while playing. Otherwise the bar, times, buttons and title return to the idle
     * state.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title already set by broadcasts; the title is replaced only when the
                    // view is missing, no text is set yet, or the idle text is shown.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning none is known, shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // Only user drags seek, and only on this playlist; the time label follows
                        // the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updateControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The list is redrawn so the rows drop any playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist in the manager's shared slot before sending SAVE, so the service writes
     * this list to the playlist file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.obvavik.shelat.Audio95896.PlaylistManager.action.SAVE", null, this, Audio95896_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95896_playlist.json");
        Audio95896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {

        // The view is made visible again because the blinker may have stopped on a hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio95896");
    }

    /**
     * Builds a row's menu, with the position as item id and one of the CM_ values as group id.
     * Track info appears only when the item exists; the sound and share entries follow their
     * flags, and the ringtone entry also needs a phone device. Invalid positions get an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(CM_RING_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CM_RING_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CM_RING_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a request is pending,
     * setSoundWithPermission resumes it with the storage-permission step; if not, the request is
     * dropped. The base class sees the result in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // WRITE SETTINGS just got granted
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                // WRITE SETTINGS was denied
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts at its current index, or at 0
            // without a playlist, with PLAYER_TYPE 0. Without a service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95896");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself; otherwise
            // only the playlist's cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter     = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same as previous: the service advances when it plays this list, otherwise the cursor
            // moves with a MANUAL reason and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter     = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // cycle through shuffle modes
            Playlist.ShuffleMode mode = getShuffleMode();
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // cycle through repeat modes
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles row menu choices. The item id is the playlist position and the group id picks the
     * action; an id of -1, or an unknown group, goes to the base class. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; preparing that dialog
        // starts the lookup.
        if (groupId == CM_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case CM_RING_RINGTONE:
                if (ringtoneAllowed) {
                    // Sound entries need write-settings access first, then storage permission;
                    // both steps keep the group and position pending until they are answered.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_RING_RINGTONE, id);
                    }
                    else {
                        // WRITE SETTINGS isn't allowed
                        requestWriteSettingsPermission(CM_RING_RINGTONE, id);
                    }
                }
                break;
            case CM_RING_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_RING_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettingsPermission(CM_RING_NOTIFICATION, id);
                    }
                }
                break;
            case CM_RING_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_RING_ALARM, id);
                    }
                    else {
                        requestWriteSettingsPermission(CM_RING_ALARM, id);
                    }
                }
                break;
            case CM_SHARE:
                if (shareAllowed) {
                    Intent theIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            String textToShare = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : listeningTo;
                            theIntent = new Intent(Intent.ACTION_SEND);
                            theIntent.setType("text/plain");
                            theIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (theIntent != null) {
                        startActivity(theIntent);
                    }
                }
                break;
            // Download-then-play. A PendingIntent that makes AudioService play this track of this
            // playlist is handed to the cache service, to be sent once the file is ready. Each
            // PendingIntent gets a fresh request code from IdGenerator, since PendingIntents with
            // equal intents and request codes would be reused. A nested PendingIntent lets the
            // service reload the playlist file.
            case CM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95896_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio95896_PlaylistManager.buildLoadIntent(this, "Audio95896_playlist.json");
                        audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise an intent starts
                            // the service with the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio95896");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, sent directly or through a started service.
            case CM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case CM_DELETE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CM_PLAY:
            case 15:
                playTrack(id);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95896");
                break;
            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist, which must match the activity's.
            case CM_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a track: the current track of this playlist is seeked to 0 and its cached
            // progress reset, while any other track only has its cached progress reset when the
            // cache service is bound. The rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes a downloaded file, directly or through a started service.
            case CM_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen, then decides how the playlist arrives. Controls are inflated from a stub
     * and wired to onClick, the list gets a linear layout manager, and saved state is restored
     * from the bundle. If the manager service is idle, a non-expandable playlist is built from
     * resources at once and an expandable one is requested from the service; if the service is
     * busy, its broadcast delivers the result.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95896_activity_title);

        // Initialize playback controls (layout was stubbed)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the id that the inflated layout itself declares.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Marks a track info lookup that was under way when the activity was recreated.
        boolean trackInfoTask = false;
        if (bundle != null) {
            pendingPermissionType = bundle.getInt("PendingPermissionType", -1);
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoTask = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Accept intent
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start; a recreated activity gets -1 so the track is
            // not started again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Load the playlist
        if (!Audio95896_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95896_track_types, R.array.Audio95896_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 when the track info dialog was showing or a lookup was pending, otherwise one
                // day: 24 * 3600 * 1000 = 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || trackInfoTask) ? 0L : 24 * 3600 * 1000L;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable list: built synchronously from the four resource arrays with the
                // saved modes, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio95896/playlist_55";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio95896_track_files, R.array.Audio95896_track_titles, R.array.Audio95896_track_descriptions, R.array.Audio95896_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // Manager busy: a fresh start recomputes whether the list is expandable, while a
            // recreation keeps the restored flags.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95896_track_types, R.array.Audio95896_track_files);
                needRefresh = playlistExpandable;
            }

            // If expanding, keep progress spinning on refresh
            if (Audio95896_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize any advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme use theme colors; onToolbarSwatchReady calls it again once a swatch
        // exists.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its content view in trackInfoView so
     * onPrepareDialog can fill it, and both its OK button and a cancel clear showingTrackInfo. The
     * progress dialog's cancel stops a running lookup and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is still running; cancel(true) allows the
                        // task's thread to be interrupted.
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as a toolbar icon or removes it, and keeps the refresh item only when
     * needRefresh is set. A spinner asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // initialize any advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blinker and any lookup, and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        blinker.stop();

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Refresh saves the list position and expands the playlist again, and
     * the repeat items apply only when a playlist exists. The shuffle items apply the mode but
     * report false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledItem = true;
        int     id          = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio95896");
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handledItem = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handledItem = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handledItem = false;
                }
                break;
            }
            // Share prefers the service's now-playing text, skipped when it is no_track, plus the
            // current item's address; otherwise the playlist's current item is described, and an
            // empty result falls back to the app name.
            case R.id.share: {
                String nowPlayingTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingTitle.length() > 0) {
                            nowPlayingTitle += " ";
                        }
                        nowPlayingTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledItem = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledItem = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
                handledItem = false;
                break;
        }

        return handledItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the first fully visible row and the player state each time the screen leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: the info dialog gets its texts, and the
     * progress dialog starts the lookup that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the dialog is not meant to show or its view has not been created.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows track_has_no_title instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                final ScrollView scrollView;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only for non-empty text and
                // hidden otherwise; the same pattern repeats for album, year, stream details and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll position is reapplied only when there is a description, and
                        // it is posted so it runs after the dialog's layout.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                AudioItem track = pendingTrack;
                // Without a pending track, a NoTrackInfoRunnable is posted instead of loading
                // anything.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                    break;
                }

                // Live streams: a new address starts StreamInfoTask2, which reports through the
                // callback, while the same address as last time shows empty info straight away.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        Audio95896StreamInfoCallback callback = new Audio95896StreamInfoCallback(this, track);
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(callback);
                        loaderTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                    break;
                }

                pendingTrack = track;
                LoaderCallback callback = new LoaderCallback(this, track);

                // Bundled assets are opened from the asset folder, prefixed with the playlist
                // folder when one is set. Example: folder audio and uri a.mp3 open audio/a.mp3.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    loaderTask = assetTask;
                    try {
                        String path = track.uri;
                        String audioDir = playlist != null ? playlist.folder : null;
                        if (audioDir != null && !"".equals(audioDir)) {
                            path = audioDir + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // A file that cannot be opened clears the task state and posts the error
                        // runnable instead.
                        e.printStackTrace();
                        loaderTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio95896TrackInfoErrorRunnable(this, track));
                        }
                    }
                    break;
                }

                // Everything else is read from its address by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                loaderTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes; any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(shuffleItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Repeat mode
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                mi = sm.findItem(repeatItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the CM_RING value set in setSoundWithPermission. On a grant, setSound
     * runs with the stored position and the matching RingtoneManager type, and a denial does
     * nothing more. The pending pair is cleared afterwards in every case, other request codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case CM_RING_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CM_RING_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CM_RING_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return to the screen, an expandable playlist is checked with the manager: EXPANDED
     * triggers a new expansion, and SAVED a load with one day's maximum age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // reactivate any advertising
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio95896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Flags that the instance is kept over a configuration change; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The scroll offset is taken
     * from the live dialog only while it shows; otherwise it is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingPermissionType", pendingPermissionType);
        bundle.putInt("PendingRequestCode", pendingRequestCode);

        // Only a lookup still under way is saved, so its presence in onCreate marks an unfinished
        // lookup.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to both services, registers the three local receivers and draws the player bar, which
     * shows the idle state until playbackConnection connects and redraws it.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is read from preferences again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops onStart from binding a second time while a bind is still pending.
        // onStop clears it after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            // Both bindings share the one guard, so they are made and released together.
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start; onStop unregisters them and sets them to null,
        // which lets the next start register again.
        if (audioServiceReceiver == null) {

            IntentFilter   intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter   intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter   intentFilter = new IntentFilter("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is idle, cancels cache
     * syncing, releases both bindings, unregisters the receivers, forgets cached views and stops
     * the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Don't click refresh and leave until receiver handles broadcast
        if (playlistExpandable && !Audio95896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind is released once requested, connected or not. serviceStarting is reset with it
        // so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear response views
        titleView = null;
        // The title view and seek bar are cleared so the next start looks them up afresh.
        seekBar = null;

        // Clear progress view
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the action bar swatch always goes to
     * applyTheme, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int actionBarSwatch) {

        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout ll = ((LinearLayout) findViewById(R.id.music_controls));
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(actionBarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * current playlist, apply the saved modes, hand it to the service and redraw. NOT_LOADED
     * starts an expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync audio service with playlist
                boolean restartRequired = true;
                // restartRequired ends up true when the service exists and holds either no
                // playlist or one matching the old list; it is false without a service or with a
                // different list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartRequired = false;
                }

                // Modes are read before the playlist is replaced, so they come from preferences or
                // the previous list rather than from the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio95896_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    // Reset player
                    if (restartRequired) {
                        // The service gets the new list again with start position 0 when it was
                        // idle or on the same list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerState();
                    updatePlayerUi();
                    refreshSeekBar();

                    // A paused session of this list gets the blinking time display back.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    refreshCacheState();
                }
            }
            else if ("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync audio service with playlist
                boolean restartRequired = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartRequired = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio95896_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // Set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Reset player
                    if (restartRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshCacheState();
                }

                // Close progress spinner
                stopRefreshProgress();
            }
            else if ("com.obvavik.shelat.Audio95896.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            refreshCacheState();
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service, and ignores every one of them unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Events from audio service
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore events if not playing current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState; valueOf throws for an unknown or null
                // name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing: show the new title, switch to the pause button, stop blinking and
                    // reset the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        // A real title is blanked on stop, while the idle no_track text is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // Playing: a full redraw, which also restarts the once-a-second position
                        // updater.
                        refreshPlayerState();
                        updatePlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI with current player position
                if (seekBar != null) {
                    // Position updates are applied only while a seek bar exists; otherwise
                    // refreshSeekBar runs.
                    int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                    return;
                }
                refreshSeekBar();
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track, while a stopped service with a real title on
                // screen gets a blank title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // An error message takes the place of the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * The activity whose playlist and services are read; doInBackground reads them off the
         * main thread.
         */
        Audio95896  activity;

        @Override
        protected final Object doInBackground(Object... params) {

            // Runs only with a playlist and a bound cache service. With a playback service, each
            // cached item is reconciled and the service's current item gets a live state. Without
            // one, only the downloaded flags are reconciled. Both loops stop early once the task
            // is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // cacheEnabled is true only on Wi-Fi, so off Wi-Fi every pinned or downloaded item
                // is treated as missing; queued downloads start only while online.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, current is an empty item, so no row
                    // counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Pinned items lose their downloaded flag when the file is missing
                                // or the device is off Wi-Fi. Unpinned DOWNLOADED items are marked
                                // downloaded again when the file is usable and reset to NONE
                                // otherwise. Example: an unpinned DOWNLOADED item off Wi-Fi
                                // becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and only if
                                // downloadable and not live; PLAYING or STREAMING on a row that is
                                // no longer current becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set state of active item
                            if (samePlaylist && isCurrent) {
                                // The current row follows the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused; a stopped player leaves it
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No playback service: the same file checks run, but queued downloads and live
                    // states are left alone, and rows that need no change skip ahead with
                    // continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // changed is the Boolean returned by doInBackground; the rows are redrawn only if the
            // task was not cancelled, something changed and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
