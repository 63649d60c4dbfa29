/*
 * Shows a playlist of audio tracks in a scrolling list and drives a separate playback service and
 * download cache service from it. The user can also set a track as ringtone, notification or alarm
 * sound, share it, or read its metadata. onCreate builds the playlist from string-array resources,
 * or asks the playlist manager service to load or expand it; that service's broadcasts later
 * replace the playlist field and hand it to the playback service. onStart binds the playback and
 * cache services and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so service calls and broadcasts only reach the activity between
 * those two callbacks. Taps on the controls, list rows, context menu and options menu become
 * intents to the playback service, whose state broadcasts then update the seek bar, time texts and
 * play/pause buttons. Shuffle and repeat modes are stored in a private preference file, and that
 * stored value wins over the playlist's own value.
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
 * Activity for playing a playlist of audio items.
 */
public class Audio93710 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    // the requested playlist as received from the playlist manager
    private Playlist playlist;

    /**
     * Toolbar swatch color, copied onto the music controls bar; stays 0 until a non-white swatch
     * arrives.
     */
    private int toolbarColor;

    /**
     * Set when the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track list has entries that the playlist manager service must expand; saved in
     * the instance state so a restored activity keeps the same load path.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the
     * expandable-playlist path.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressPending;
    /**
     * When set, track 0 is played once both the playlist and the playback service are ready;
     * refreshTrackList and onServiceConnected clear it after acting on it.
     */
    private boolean playFirstPending;

    /**
     * -1 means not yet looked up; onCreate resolves it once and the share paths use it for the
     * fallback text.
     */
    int appNameResId = -1;

    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none; it doubles as
     * the permission request code, so onRequestPermissionsResult maps the code straight back to a
     * sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for that permission; -1 when nothing is pending, and
     * reset together with the type on every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colors for control icons and text; applyColorTheme replaces these defaults from the
     * toolbar theme or swatch.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks that a bind
     * call is in flight; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by the context menu builder and handler; an item is offered and acted
     * on only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flip-flop state for the blinking elapsed-time text while playback is paused.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread; the metadata callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no autoplay, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Views looked up lazily by the setter helpers; onStop nulls trackTitleView and seekBar so the
     * next refresh looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Last text written to the title line; compared with the no_track string to decide whether the
     * service's now-playing text may overwrite it.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * Links the activity to the playback service; on connect it reconciles the two playlists and
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service instance, so later calls go to the
            // service object directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Refreshed before the playlists are reconciled, so the controls reflect whatever the
            // service was already doing.
            refreshPlaybackUi();

            // A service that is already paused on this playlist sends no new Paused broadcast, so
            // the time blink has to be started here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // if we're the same playlist, keep the current playlist for the
                // player
                Playlist playingPlaylist = audioService.getPlaylist();
                // An empty service adopts our playlist; if it already holds the same tracks, we
                // adopt its instance so the current index and player state are shared objects, and
                // the adapter is pointed at it too; a service playing a different playlist is left
                // alone.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(playingPlaylist)) {
                    playlist = playingPlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit autoplay index from the launching intent takes priority over the
                // play-first request, and both are consumed so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Icons are refreshed after the service is known because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService cacheService;
    /**
     * Links the activity to the download cache service; on connect it points the service at the
     * shared cache file and asks it to merge in and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio93710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending metadata task belongs to the cache connection and is dropped with it.
            pendingTask = null;
        }
    };
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private MetadataTask pendingTask;

    /**
     * Text shown in the track info dialog; filled just before showDialog(2) and saved in the
     * instance state so the dialog survives rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    // URL of a stream whose info could not be read
    volatile String lastBadHtml;
    /**
     * Running metadata fetch, if any; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched; onPrepareDialog(3) reads it, and it is saved as a
     * parcelable so a restored activity can resume the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * True while the info dialog is open; onSaveInstanceState uses it to decide whether to store
     * the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog to fill the sections.
     */
    private View trackInfoView;

    /**
     * Colors the shuffle button by mode: SEQUENTIAL shows the shuffle icon in the dimmer accent
     * color, SHUFFLE keeps the current drawable in the full icon color, and any other mode is
     * treated like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * icon, persists the mode under PLAYLIST_MODE and shows msg when it is non-empty; the options
     * menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // shuffle the service playlist unless it comes from the same source as our local playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local playlist was just shuffled above; when the service's playlist already
                // has the same order it is not shuffled again, otherwise the two views of the list
                // would diverge.
                if ((playlist == null) || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Resolves the current shuffle mode: stored preference first, then the local playlist, then
     * the service, then SEQUENTIAL. Because the preference read supplies a default, the later
     * fallbacks apply only when the preference file itself is unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the repeat icon per mode: OFF uses the plain repeat icon in the accent color, ONE_TRACK
     * the repeat-one icon in the icon color, ALL_TRACKS the plain icon in the icon color, and
     * unknown modes look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView receiver = (ImageView) findViewById(R.id.indicator_repeat);
        if (receiver != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    receiver.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    receiver.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    receiver.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    receiver.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    receiver.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            // This filter is applied last, so it is the color the icon ends up with for every
            // mode.
            receiver.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first and then to the local playlist, so playback
     * follows even when the two hold different playlist objects; the mode is persisted under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same fallback chain as getShuffleMode: stored value, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Private preference file that holds the shuffle and repeat modes for this player.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name, so only values written with mode.name() may be stored under this key.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return ((prefs != null) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null);
    }

    /**
     * Same as readSavedRepeatMode for the shuffle mode; a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return ((prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null);
    }

    /**
     * Plays the tapped row; a negative index such as a row with no adapter position is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        // These two getters are called only for their return values, which are dropped; the event
        // itself is logged with fixed labels.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93710");
    }

    /**
     * Builds the long-press menu for one row. The track index goes into every item id and the
     * action into the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is
     * how onContextItemSelected tells both apart.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is offered only on devices with a phone radio; notification and
            // alarm sounds are not restricted that way.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the track index. Groups
     * 11 to 19 cover queueing, caching, playback and reset actions that this screen's own menu
     * does not add; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        Intent intent = null;

        // An item id of -1 carries no track index, so it is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                // track info
                if (playlist != null) {
                    final AudioItem trackInfo = playlist.getItem(index);
                    if (trackInfo != null) {
                        pendingInfoItem = trackInfo;
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the metadata
                        // fetch for pendingInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // ringtone
                if (ringtoneEnabled) {
                    // Writing a system sound needs the write-settings right on API 23 and later;
                    // with it the flow goes straight to the storage permission, otherwise the user
                    // is sent to the settings screen and onActivityResult(50) resumes the flow.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
            case 2: {
                // notification sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
            case 3: {
                // alarm
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;
            case 4: {
                // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null) {
                            String text = buildNowPlayingText(currentTrack);

                            // An empty text falls back to the app name so the share sheet never
                            // receives an empty message.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Queues a download of the track and arranges for it to be played once the download
            // completes, by giving the cache service a PendingIntent that starts the playback
            // service on this index.
            case 11: { // queue
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    // Live streams have no fixed length to download, so only downloadable non-live
                    // items are queued.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps them distinct; getService
                        // with the same code and an equal intent would return the existing
                        // PendingIntent instead of a new one.
                        int notificationId = IdGenerator.next();
                        String track_title = trackItem.title;

                        // intent that plays the item once it is downloaded
                        Intent startIntent = new Intent(
                                "com.obvavik.shelat.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        startIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra(
                                    "com.obvavik.shelat.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        startIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio93710_PlaylistManager.getActionPrefix());

                        if ((track_title != null) && !track_title.isEmpty()) {
                            startIntent.putExtra("com.obvavik.shelat.extra.TITLE", track_title);
                        }

                        // The playback service also receives a PendingIntent that reloads the
                        // saved playlist file, so it can rebuild the playlist if this activity is
                        // gone when the download finishes.
                        Intent playlistIntent = Audio93710_PlaylistManager.createLoadIntent(
                                this,
                                "Audio93710_playlist.json");
                        startIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistIntent,
                                        0));

                        PendingIntent startPI = PendingIntent.getService(
                                this,
                                notificationId,
                                startIntent,
                                0);
                        if (startPI != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent whose AUTOPLAY extras carry the play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(
                                        trackItem.uri,
                                        false,
                                        true,
                                        startPI);
                            } else {
                                // download intent that plays the item when the download is complete
                                Intent cacheIntent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", startPI);

                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio93710");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Caches the track for later without playing it; live streams and non-downloadable
            // items are skipped.
            case 12: {
                // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service when available or else through a
            // DELETE intent.
            case 19: {
                // delete cached item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling is only attempted while the cache service is bound; there is no intent
            // fallback here.
            case 13: {
                // cancel cache download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio93710");
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track, so a menu on another row does not stop unrelated playback.
            case 16: {
                // play/pause
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            // Resets a track's saved playback progress to 0; for the track currently playing from
            // this playlist it also seeks the player back to the start. The list is redrawn only
            // when something was reset, so with no bound cache service a non-current track is left
            // as it was.
            case 18: {
                // reset
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        refreshList = true;

                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the sound type and track, then either asks for the storage permission (with a
     * rationale dialog if Android recommends one) or, when already granted, starts the sound
     * service at once. The sound type is used as the request code, e.g. 2 for a notification
     * sound.
     */
    private void requestStoragePermissionForSound(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read at click time, which still
                                        // holds soundType unless a newer request replaced it.
                                        ActivityCompat.requestPermissions(
                                                Audio93710.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the internal codes 1, 2 and 3 onto RingtoneManager's ringtone, notification and
            // alarm types.
            switch (soundType) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the service is started because the request has been fully handled.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons; the listener tells them apart
     * by the which argument, and back-button dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track and,
     * for ringtones only, a phone radio; the first failing check shows its own toast. For example,
     * an alarm request on a device without telephony still passes because type is not
     * TYPE_RINGTONE.
     */
    private void startSetRingtoneService(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            // The service gets the item, the playlist folder used to locate asset
                            // files, and the RingtoneManager type.
                            serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports a phone radio unless the phone type is PHONE_TYPE_NONE; with no telephony service at
     * all it assumes one is present.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Below API 23 apps cannot be denied this right at runtime, so the check returns true there.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the user to open the system screen that grants this app the write-settings right; OK
     * launches it with request code 50 and any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app rather
                                // than the generic list.
                                i.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(i, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white background (0xffffffff) is treated as no swatch and leaves the controls bar
     * unchanged; the popup color is always passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int popupColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(popupColor);
    }

    /**
     * Derives the icon color (from the argument, or from the toolbar theme's primary text color
     * when the argument is the white sentinel) and an accent color (the theme's secondary text
     * color), then tints the controls: transport buttons, title and times in the icon color,
     * shuffle and repeat indicators in the accent color.
     */
    private void applyColorTheme(int color) {
        if (color != 0xffffffff) {
            iconColor = color;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryTextColor(themedContext);
                iconColor = color;
            }
        }
        // Without a toolbar theme the accent color stays equal to the icon color.
        accentColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            accentColor = ThemeUtils.getSecondaryTextColor(themedContext, iconColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Polls the service for the playback position and updates the seek bar and elapsed time, then
     * reposts itself every 1000 ms while the service is playing; once playback stops or pauses,
     * the loop ends until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio93710.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString;
                    // A position of -1 means the player has no position yet, so the text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the service's playlist holds the same tracks as the local one; most controls
     * use this to decide whether the service is playing this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts its PLAY action for
     * that index. Nothing is sent unless the adapter has an item at the index and the service is
     * known. If the service is not bound yet it is bound with the same intent; otherwise the
     * controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentTrack = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentTrack = adapter.getItem(index);
        }
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached view forces refreshPlaybackUi to write the new now-playing text,
            // because a null trackTitleView satisfies its overwrite condition.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }
    }

    /**
     * Syncs the control bar with the service. When the service plays this playlist it sets the
     * seek range to the track duration, the position, the times and the title, and starts the
     * progress loop while playing; otherwise it disables the bar, resets everything to 0:00 and
     * no_track, and redraws the list. The seek bar is looked up again each time because onStop
     * clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service text may replace the title only when no title view is cached,
                    // nothing has been shown yet, or the placeholder no_track is showing; this
                    // keeps error text or a cleared title from being overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    duration = audioService.getDuration();
                    setTotalTimeText(
                            duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh; only user drags seek, and the
                // service seeks only if it still plays this playlist, while the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible, so the time flashes
     * while playback is paused; the Paused broadcast starts it and resetTimeBlink stops it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // toggle the time display between visible and invisible
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible, so the text is never left hidden mid-blink.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //region property wrappers

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use, so calls made before the controls are inflated are
        // ignored without error.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because later title decisions
        // compare against it.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //endregion

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; otherwise the play
        // button shows, e.g. playback of a different playlist still displays play here.
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasChangedHtml(String url) {
        // True when url is non-null and is not the stream whose status page last failed, so a
        // stream that already failed is not fetched again.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // A cached file counts as available only while the cache service is bound and the resolved
        // path exists on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, which lets callers pass a null message to stay
        // silent.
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

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed style key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException, and the callers only pass the three sound types.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent i = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // The current index is used, or 0 without a playlist, so play resumes from
                        // the highlighted row.
                        i.putExtra(
                                "com.obvavik.shelat.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        startService(i);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio93710");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        // With no matching playback, prev and next only move the highlighted row
                        // and redraw the list.
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now in effect.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Attaches or updates the list adapter, restores the scroll position and, once a service is
     * known, performs any pending autoplay. Autoplay starts only if the service is stopped, or
     * paused on a different playlist, so an active playback is not interrupted; for example, with
     * autoPlayTrack 3 and the service paused on these same tracks, nothing plays and the request
     * is dropped.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio93710);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Returning here keeps autoPlayTrack and playFirstPending for onServiceConnected to
        // consume once the service is bound.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean sameTracks = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean sameTracks = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two requests was handled, so the play-first request is
        // consumed either way.
        playFirstPending = false;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist p) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different set of tracks keeps its own playlist and is
                    // not touched.
                    if (!servicePlaylist.matches(p)) {
                        return;
                    }
                    // The service playlist's current index is trusted only while it still points
                    // at the item being played; otherwise that item is looked up in the new
                    // playlist, first as an item and then by URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = p.indexOf(currentItem);
                            if (index == -1) {
                                index = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's current position as it
                    // was.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // right status.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, and it is
         * accessed from the background thread.
         */
        Audio93710 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // A cached file counts as usable only on Wi-Fi and only if it still exists on
                // disk.
                boolean syncing_wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean sameTracks = owner.playlist.matches(owner.audioService.getPlaylist());
                    // the current item if playing this playlist
                    AudioItem playing_item = sameTracks ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean is_playing_item = item.isSameTrack(playing_item);
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cache_item = owner.cacheService.getItem(key);
                                // A pinned entry whose file is not usable is marked not
                                // downloaded; a usable one is left as it is.
                                if (cache_item.pinned) {
                                    if (!(syncing_wifi && owner.isCachedFileAvailable(cache_item.fileName))) {
                                        owner.cacheService.setDownloaded(
                                                key,
                                                false);
                                        result = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is confirmed as downloaded when
                                    // its file is usable, and otherwise reset to NONE.
                                    if (syncing_wifi && owner.isCachedFileAvailable(cache_item.fileName))
                                        owner.cacheService.setDownloaded(
                                                key,
                                                true);
                                    else
                                        owner.cacheService.setState(
                                                key,
                                                CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // check whether we need to start a pending download
                                CacheItem.CacheState state = cache_item.state;
                                // Queued downloads start only while online, and only for
                                // downloadable non-live tracks.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark is left over when the track is
                                    // no longer the one being played, so it is set to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {
                                        if (!sameTracks || !is_playing_item) {
                                            owner.cacheService.setState(
                                                    key,
                                                    CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // update the state of the playing item
                            if (sameTracks && is_playing_item) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setState(
                                                key,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setState(
                                                key,
                                                CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(
                                            key,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the download flags are checked; continue
                    // skips the change flag for entries that stay as they are.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cache_item = owner.cacheService.getItem(key);
                                if (cache_item.pinned) {
                                    if (!(syncing_wifi && owner.isCachedFileAvailable(cache_item.fileName)))
                                        owner.cacheService.setDownloaded(
                                                key,
                                                false);
                                    else
                                        continue;
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncing_wifi && owner.isCachedFileAvailable(cache_item.fileName))
                                        owner.cacheService.setDownloaded(
                                                key,
                                                true);
                                    else
                                        owner.cacheService.setState(
                                                key,
                                                CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The redraw happens on the UI thread and only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio93710_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 means the inflated view is given no id.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; the code below and most handlers use it without a
        // null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // fallback title used when sharing without a loaded item
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores the pending permission, the track info dialog state, the title text and the
        // flags that decide the playlist loading path.
        if (icicle != null) {
            pendingPermissionType = icicle.getInt("PendingPermissionType", -1);
            pendingTrackIndex = icicle.getInt("PendingTrackIndex", -1);
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                // A metadata fetch in progress counts as a pending info dialog as well.
                trackInfoPending = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so a recreation after rotation does not play
            // the track again.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the playlist manager is idle, this screen chooses the path; otherwise its next
        // broadcast delivers the playlist.
        if (!Audio93710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio93710_track_types,
                    R.array.Audio93710_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable playlist is loaded from the saved file with one day as the maximum
                // age, or 0 when a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same fixed id is used in expandPlaylist, so both paths produce playlists
                // with the same identity.
                builder.id = "Audio93710/playlist_43";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio93710_track_files,
                        R.array.Audio93710_track_titles,
                        R.array.Audio93710_track_descriptions,
                        R.array.Audio93710_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy after a fresh start, only the expandable flag is
            // recomputed; a restored activity keeps its saved flags.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio93710_track_types,
                        R.array.Audio93710_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio93710_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The white sentinel makes applyColorTheme take its colors from the toolbar theme.
        applyColorTheme(0xffffffff);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen; if the right was granted
        // the saved sound request continues with the storage permission, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(
                                pendingPermissionType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;

                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is stored only while it is open; otherwise the last value in
        // trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0, together
     * with the player state and current track, in this activity's own preferences.
     */
    private void saveListPosition() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls back to the stored row, or to row 0 when nothing was saved.
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio93710_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent(
                    "com.obvavik.shelat.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            // Both services are bound together here, matching the paired unbind in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback service broadcasts handled by AudioServiceReceiver.
            IntentFilter iFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            iFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio93710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file; the maximum age is
        // passed through as an extra and the result arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio93710.PlaylistManager.action.LOAD",
                null,
                this,
                Audio93710_PlaylistManager.class);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio93710_playlist.json");
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the track resource arrays and save it
        // afterwards, seeding it with an empty playlist that carries the id, the current modes and
        // this class as owner; the spinner runs until EXPANDED or an expansion error arrives.
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio93710.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93710_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93710/playlist_43";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93710_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93710_track_files);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93710_track_titles);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93710_track_descriptions);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93710_track_types);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio93710_playlist.json");
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static slot, then starts the SAVE
        // action for the playlist file.
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio93710.PlaylistManager.action.SAVE",
                null,
                this,
                Audio93710_PlaylistManager.class);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio93710_playlist.json");
        Audio93710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // the refresh item is only shown when the playlist can be expanded
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void startRefreshSpinner() {
        // If the menu has not been built yet, the request is remembered in progressPending and
        // honored by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio93710");
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus the stream URI for remote
                // tracks, then the local current item, then a fallback naming the app.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String info = audioService.getNowPlayingText();
                    if ((info != null) && (info.length() > 0) &&
                            !info.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, info);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(Audio93710.this, appNameResId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Formats a track for sharing as its title, then album, artist and year in parentheses, then
     * the URI for remote tracks, all inside the listening_to string. For example title Intro with
     * artist Band and no album or year gives Intro (Band); with album Live added it gives Intro
     * (Live, Band). A track without a title uses its URI.
     */
    private String buildNowPlayingText(AudioItem track) {
        String title = "";
        if (track != null) {
            String track_title = track.title;
            if (track_title != null && track_title.length() > 0) {
                // if we have Artist, Album or Year, then
                // the title consists of the track name, followed by the extra info
                // in parentheses.

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean has_album = album != null && album.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_year = year != null && year.length() > 0;

                // start with the title
                title = track_title;

                // add the extra info
                if (has_album || has_artist || has_year) {
                    // open paren
                    title += " (";

                    // album, artist, year
                    if (has_album) {
                        title += album;

                        if (has_artist)
                            title += ", " + artist;

                        if (has_year)
                            title += ", " + year;
                    } else if (has_artist) {
                        title += artist;

                        if (has_year)
                            title += ", " + year;
                    } else if (has_year) {
                        title += year;
                    }

                    // close paren
                    title += ")";
                }

                // add any stream plus a space if we have a title
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                // use the url if there's no title
                String key = track.uri;
                if (key != null && key.length() > 0) {
                    title = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");
                    // The shared empty instance means no information was found, in which case only
                    // the item title is shown and the status section stays empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle =
                                    item.title +
                                            nl + nl +
                                            trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Status text lists online or offline, current and unique listeners, peak
                        // and maximum listeners and bitrate, one per line.
                        trackShoutcast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl

                                        + getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + nl

                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + nl

                                        + getString(
                                        R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + nl

                                        + getString(
                                        R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                // Skipped when the dialog is not meant to be open or the view was not inflated
                // yet.
                return;
            }

            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText(trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View dividerView = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackDescription);
                    view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, restoring the saved offset
                        // once the text has its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String url = item.uri;
                    // A URL whose status page failed before is not fetched again; the dialog opens
                    // straight away with empty info.
                    if (hasChangedHtml(url)) {
                        pendingInfoItem = item;
                        Downloader.DownloadListener target = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only a missing status page or unreadable HTML marks the URL as
                                // failed; other errors let the next request try again.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(target);
                        infoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // Fills the dialog fields from the info on the UI thread; a null info keeps
                    // the item title and empty artist, album and year.
                    TrackInfoCallback target =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackTitle = info != null ? info.title : item.title;
                                            trackArtist = info != null ? info.artist : "";
                                            trackAlbum = info != null ? info.album : "";
                                            trackYear = info != null ? info.year : "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(target);
                        infoTask = assetInfo;
                        try {
                            String pathname = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder, e.g. folder music and uri
                            // a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder))
                                pathname = folder + "/" + pathname;
                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = getAssets().openFd(pathname);
                            assetInfo.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfo = new StreamInfoTask(target);
                        infoTask = streamInfo;
                        streamInfo.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is closed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            Toast.makeText(
                                    Audio93710.this,
                                    R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, forgets the item and
                        // removes the dialog so it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist that was shown until now.
                boolean sameTracks =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio93710_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes are applied to the new playlist so a reload does not reset
                    // the user's choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded playlists are saved straight back through the manager.
                    savePlaylist();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service already paused on this playlist sends no new Paused broadcast, so
                    // the blink is started here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio93710_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was delivered.
                stopRefreshSpinner();
            } else if (!"com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from playback service broadcasts, ignoring every broadcast while
         * the service is not playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The STATE extra is required; valueOf throws NullPointerException without it and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Pausing keeps the position on screen and starts the blink to mark it as
                    // paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the pause button and a zero position until the Playing state
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after any state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while stopped, a non-placeholder title
                // is blanked instead of overwritten.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the error message when one is provided.
                String error = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
