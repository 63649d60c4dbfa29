/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with
 * download state kept in a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks Audio76101_PlaylistManager to load or expand it. The manager
 * answers with local broadcasts, which PlaylistManagerReceiver handles. onStart binds both
 * services and registers three broadcast receivers. onStop saves, unbinds and unregisters them, so
 * service calls and broadcast handling only happen between those two calls. The shared fields
 * playlist, audioService and audioCacheService are swapped and reconciled across the service
 * callbacks, the receivers and the user actions. Shuffle and repeat modes persist in shared
 * preferences, and context-menu actions set tones, share, download or show track info after the
 * needed permission steps.
 */
package com.obvavik.shelat;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Handles the control buttons through onClick, and receives row taps and row context-menu creation
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu, because this activity is
 * passed to the adapter as both listeners.
 */
public class Audio76101
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Stored playlist file name sent with every LOAD, SAVE and EXPAND request and with the reload
     * intent built for play-after-download, so all of them read and write the same file.
     */
    private static final String PLAYLIST_JSON = "Audio76101_playlist.json";

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is shown while track info is fetched and is then replaced by the track info
     * dialog.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;

    private static final int ID_PROGRESS_DIALOG = 3;

    /**
     * These three codes are used as runtime-permission request codes and also as values of
     * pendingRequestCode. Both requestWriteStorage and onRequestPermissionsResult map each one
     * back to the matching RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;

    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;

    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult recognises the return from that screen by this value, which differs from
     * the three permission codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Preference keys that hold an enum constant's name(). They are read back with valueOf, so a
     * stored string that is not a constant name would throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * The group id of a context-menu item picks the action in onContextItemSelected, and the item
     * id carries the track index. Each value must stay distinct, or two actions would fall into
     * the same switch case.
     */
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PLAY_DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int VIEW_DETAIL_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int STOP_REMOVE_GROUP = 18;
    private static final int REMOVE_GROUP = 19;

    /**
     * Background color given by onToolbarSwatchReady and applied to the music controls strip.
     */
    private int toolbarColor;
    /**
     * String resource id of the app name, resolved once in onCreate. -1 means not yet resolved. It
     * is used for the share text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * The ringtone-type request code and track index waiting on a permission answer, kept across
     * dialogs, the settings screen and recreation through instance state. -1 in either field means
     * nothing is pending, and every grant, denial, cancel or dismissal resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and removed in
     * onStop, so they only get in-process broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colors start as white with alpha 0xdf and are replaced by applyToolbarTheme.
     * activeColor tints controls and modes that are on, and inactiveColor tints shuffle and repeat
     * when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches that gate both the context-menu entries and the actions taken in
     * onContextItemSelected. shareAsAction decides whether the toolbar share item is pinned as an
     * action or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Visibility the next blinker tick applies to the current-time text. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the UI thread. Track-info callbacks
     * post their dialog work here so it runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Cache-sync task. onStop cancels it and sets this to null.
     */
    private SyncCacheTask syncTask;

    /**
     * Track to auto-start, taken from the launch intent only on a fresh creation. refreshAdapter
     * or onServiceConnected consumes it once and resets it to -1. pendingAutoPlay asks for track 0
     * the same way, and onCreate clears it.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * These views are looked up lazily and cached. onStop and playTrack null some of them so the
     * next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created in onCreate without a null check, so the layout must contain R.id.recycler. Several
     * methods call recyclerView.getAdapter() directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;

    /**
     * The playlist this activity shows. It can be replaced by the manager's loaded or expanded
     * copy, or by the service's copy when both match.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask pendingCacheTask;

    /**
     * True while the track info dialog is open. It is saved across recreation, and it forces a
     * zero max age when the playlist is reloaded in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It is compared against R.string.no_track to decide
     * whether later service updates may overwrite or blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist comes from the manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist is built by the manager (load or expand) rather than straight from
     * resources. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch
     * that cancel or onDestroy stop. lastBadHtml is the last stream URL whose status page failed,
     * so repeat requests for it skip the network.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text of the track info dialog. showTrackInfo or the info callbacks fill it, onPrepareDialog
     * reads it, and it is saved in instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, kept for onPrepareDialog and for reading its scroll
     * position.
     */
    private View trackInfoView;

    /**
     * parentChecker is static, so all instances of this activity share it.
     */
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only null ones, and onStop unregisters them and nulls them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBinding is set when bindService is called and cleared in onStop. It keeps onStart
     * from binding a second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false; // true while service is bound
    private boolean serviceBinding = false; // used to prevent multiple binds
    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it refreshes the UI and reconciles this
     * activity's playlist with the service's, then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service. get() may yield
            // null, which the audioService checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and buttons show the service state before any
            // playlist handover below.
            updatePlaybackUi();
            // A service paused on this playlist starts the time blinking, the same cue the Paused
            // broadcast gives.
            if ((audioService != null) &&
                    isPlaybackActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // This local shadows the field. Audio76101.this.playlist below is the activity's
                // copy, and playlist is the service's.
                Playlist playlist = audioService.getPlaylist();

                // When the service has no tracks, this activity's playlist is handed over from
                // position 0 with auto-resume off, so nothing restarts by itself.
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio76101.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (Audio76101.this.playlist.matches(playlist)) {
                    // Adopt the service's copy of this playlist.
                    Audio76101.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play runs here only when a playlist already exists. Otherwise
                // refreshAdapter consumes the request once the playlist arrives. A specific track
                // wins over pendingAutoPlay, which starts at index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed from the stored preferences once the service is reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service, which tracks download and playback state per track URI for
     * fileExists, SyncCacheTask and the download actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Hands the shared cache file name to switchToCache and then this activity's own cache
            // file name to requestMergeAndDelete. These calls are made on every connect.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio76101_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Moves the seek bar and current time forward once a second. It reposts itself only while the
     * service reports playing and seekBar is set, so pausing, stopping or onStop nulling seekBar
     * ends the loop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                pos = audioService.getPosition();
                // A position of -1 means none is available. Here -1 is still passed to
                // setProgress, which ProgressBar clamps to its minimum, and the text falls back to
                // "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when external storage is in the mounted, read-write state. Saving a tone is
     * refused otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases the type name and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as telephony present, so the ringtone entry is still
     * offered. Only a phone type of PHONE_TYPE_NONE returns false, which hides the ringtone menu
     * entry and blocks setting a ringtone.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which the list scroll index uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to load the stored playlist file with the given max age in
     * milliseconds. onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) or 0. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio76101.PlaylistManager.action.LOAD",
                null,
                this,
                Audio76101_PlaylistManager.class);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() <= 0)) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * An argument of -1 means the active color is taken from the toolbar theme's primary text
     * color. If the theme attribute is missing, the previous activeColor is kept. Since -1 equals
     * 0xffffffff, passing opaque white behaves the same as passing nothing. inactiveColor is
     * derived from the theme's secondary text color and falls back to activeColor.
     */
    private void applyToolbarTheme(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Play, pause, previous, next, title and both times get the active color. The shuffle and
        // repeat indicators start with the inactive color until updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        ImageView view;
        TextView text;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Looks up the view on first use and skips silently if the layout lacks it. The same applies
     * to setTotalTimeText below.
     */
    private void setCurrentTimeText(String text) {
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

    /**
     * Stops blinking and forces the time visible, so a stop can't leave the time hidden halfway
     * through a blink. Nothing happens until currentTimeView has been cached.
     */
    private void resetTimeBlink() {
        if ((timeBlinker == null) || (currentTimeView == null)) {
            return;
        }
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar and current time. The bar is re-found first because onStop nulls the
     * field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Each tick flips the current-time text between visible and invisible. start() is called on
     * pause and stop() on play, stop or destroy.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's.
     * Otherwise the play button shows. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingTrack = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTrack) {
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
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts and the brackets when all
     * three are empty. Remote items get a space and their URI appended. For example, title "Rain",
     * no artist, album "Blue", year "2001" gives "Rain (Blue, 2001)". Without a title the URI
     * alone is used, and without both an empty string goes into the R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                String text = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlaying = text;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The static current playlist must be set before the SAVE intent is started, because the
     * manager service takes the playlist from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio76101.PlaylistManager.action.SAVE",
                null,
                this,
                Audio76101_PlaylistManager.class);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);

        Audio76101_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes an empty playlist with this activity's id, current modes and owner class. The
     * manager fills it from the four resource arrays and saves it afterwards. The application
     * context is used as the intent's context. The refresh spinner stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio76101.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio76101_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76101/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio76101_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76101_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76101_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76101_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76101_track_types);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. Pending auto-play is consumed only when both the playlist and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio76101);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // only start when nothing is playing, or when paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon with inactiveColor. SHUFFLE only recolors
     * with activeColor and keeps whatever drawable is already there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode and reshuffles this activity's playlist, then does the same to the service's
     * copy. The service's copy is reshuffled only when its order differs from the local one, which
     * keeps the two orders in step. The mode is written with commit(), which is synchronous, and
     * the optional toast is shown last.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. It returns null only if getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String code = prefs.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(code);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShufflePref returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored, and valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String code = prefs.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(code);
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored preference first, then the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * ONE_TRACK gets the repeat-one icon. OFF, ALL_TRACKS and other modes use the plain repeat
     * icon. Only OFF and unknown modes are tinted inactive. In the ALL_TRACKS case the later
     * SRC_IN active tint is the filter in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist. It updates the icon and
     * persists the enum name synchronously.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by whichButton. Back or a touch
     * outside goes to dismissListener instead. In the current callers, every path except positive
     * clears the pending permission state.
     */
    @SuppressWarnings("SameParameterValue")
    private void showPermissionRodeoDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener dismissListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(dismissListener);
        builder.create().show();
    }

    /**
     * Records the pending action, then either explains and requests WRITE_EXTERNAL_STORAGE, or
     * requests it directly. The answer arrives in onRequestPermissionsResult. When the permission
     * is already held, the action runs at once and the pending state is cleared. For example,
     * ALARM_PERMISSION_REQUEST with track 4 calls startSetRingtone(4, TYPE_ALARM).
     */
    private void requestWriteStorage(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // so it must still hold the code set at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(
                                                Audio76101.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                final DialogInterface.OnCancelListener dismissListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionRodeoDialog(message, okListener, dismissListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) changing system settings needs no runtime grant, so this returns true.
     * From M on, Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Explains the need, and on OK opens the system screen for managing write-settings for this
     * package. onActivityResult then re-checks and continues with requestWriteStorage using the
     * pending code and index recorded here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                //noinspection deprecation
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener dismissListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionRodeoDialog(message, okListener, dismissListener);
    }

    /**
     * True only when the service is known, a playlist exists and the two playlists match. Button
     * state, receiver handling, seeking and previous/next routing all depend on it.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean isPlaybackActive() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        if (playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Reads the activity-private preferences that saveListState writes and scrolls there. The
     * default is 0, the top.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and falls back to 0 when none is fully visible
     * (NO_POSITION). When a playlist exists it also stores its player state name and current
     * index. Nothing is saved before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Clears the pending fetch first, so a later cancel of the progress dialog finds nothing to
     * cancel. The dialog swap is posted to the handler so it runs on the UI thread whichever
     * thread delivered the result.
     */
    private void onItemPlay(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_PROGRESS_DIALOG);

                    showTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty info leaves only the item title and an empty stream section, which
     * onPrepareDialog hides. Otherwise a non-empty song title is added after two line separators,
     * for example "Radio" + sep + sep + "Tune". A stream block is built from status and listener
     * counts. Artist, album and year are blanked here in every case.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String crlf = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        crlf +
                        crlf +
                        trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows the online string and zero shows offline. The listener,
            // peak, max and bitrate lines follow, each joined with the system line separator.
            trackInfoShoutcast =
                    trackInfo.status != 0 ?
                            getString(R.string.metadata_status_online) + crlf :
                            getString(R.string.metadata_status_offline) + crlf;
            trackInfoShoutcast +=
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * With the menu item present, its action view becomes the progress layout right away.
     * Otherwise startProgressWhenReady is set, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshMenu() {
        boolean deferToMenuItem = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferToMenuItem = false;
        }
        startProgressWhenReady = deferToMenuItem;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not show a spinner.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and telephony present for the ringtone type. The first failure shows a long toast
     * and returns. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int type) {

        final boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, and every call here passes one of the three.
     */
    private String getTypeLabel(int type) {
        int msgId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(msgId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no-track checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The seek bar is re-found on each call because onStop nulls it. While playback belongs to
     * this playlist, it enables the bar and shows the duration, position and title. It starts the
     * one-second progress loop if playing. Otherwise it disables and zeroes everything, shows the
     * no-track title and refreshes the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlaybackActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when none has been set or
                // the no-track placeholder is shown, so error or stream text already shown stays.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Only user drags (fromUser) seek, and only while this playlist is the service's. The
            // updater's own setProgress calls don't feed back into seeking.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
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

    /**
     * Both callers assign playlist = newPlaylist first, so the isEqualTo check compares the
     * service's playlist with the new one. When they differ, the new list is handed over only if
     * it matches the old one, and the service's current track keeps its place in it. When the
     * service has no playlist, the new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist oldServicePlaylist = audioService.getPlaylist();
        if (oldServicePlaylist != null) {
            Playlist.prepare();
            if (!oldServicePlaylist.isEqualTo(playlist)) {
                if (!oldServicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // keep the service's current track selected in the new playlist
                int trackIndex = oldServicePlaylist.getCurrentIndex();
                // The old index is trusted only if its item is still the service's current item.
                // Otherwise the track is found in the new list by item, then by URI. For example,
                // a current item at index 2 in the old list and index 5 in the new list gives
                // setCurrentIndex(5). If nothing is found the index is left alone.
                if ((trackIndex == -1) ||
                        !AudioItem.areSame(oldServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        trackIndex = newPlaylist.indexOf(currentTrack);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    }
                    else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Resolves the cache-relative name through the cache service's getPath and checks the file. It
     * is false when the service is unbound or the name is null or empty.
     */
    private boolean fileExists(String path) {
        return (audioCacheService != null) &&
                (path != null) &&
                (path.length() > 0) &&
                new File(audioCacheService.getPath(path)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache entries in line with the network and with playback, off the UI thread. It
     * returns true when any entry changed, so onPostExecute redraws the list. The loops check
     * isCancelled on each item, so cancelling in onStop stops early.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (playlist == null) {
                return false;
            }
            if (audioCacheService == null) {
                return false;
            }
            boolean result = false;
            final boolean isWifi = NetworkState.isWifi();
            final boolean isOnline = NetworkState.isOnline();

            // Without a playback service, a pinned entry keeps its download only on Wi-Fi with the
            // file present. Otherwise it is marked not downloaded, for example a pinned file on
            // mobile data. An unpinned entry already DOWNLOADED is re-marked downloaded on Wi-Fi
            // with the file present, or reset to NONE.
            if (audioService == null) {
                int nItems = playlist.size();
                for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;

                    if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                            if (isWifi && fileExists(cacheItem.fileName)) {
                                continue;
                            }
                            audioCacheService.setDownloaded(url, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (isWifi && fileExists(cacheItem.fileName)) {
                                audioCacheService.setDownloaded(url, true);
                            }
                            else {
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            }
            else {
                // The service's current item is used only when this playlist is the service's.
                // Otherwise an empty item is compared, and no row is treated as current.
                final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();
                int nItems = playlist.size();
                for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean current = item.isSameTrack(currentItem);

                    if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                            if (!(isWifi && fileExists(cacheItem.fileName))) {
                                audioCacheService.setDownloaded(url, false);
                                result = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (isWifi && fileExists(cacheItem.fileName)) {
                                audioCacheService.setDownloaded(url, true);
                            }
                            else {
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }

                        // QUEUED entries start downloading when online, if the item is
                        // downloadable and not a live stream. PLAYING or STREAMING entries that
                        // are not the current track become STOPPED.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (isOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !current)) {
                            audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                            result = true;
                        }
                    }

                    // The current track's entry is set from the service whether or not it was
                    // cached before: STREAMING or PLAYING while playing, PAUSED while paused.
                    // Stopped leaves it unchanged.
                    if (isCurrentPlaylist && current) {
                        if (audioService.isPlaying()) {
                            audioCacheService.setState(
                                    url,
                                    audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                            result = true;
                        }
                        else if (audioService.isPaused()) {
                            audioCacheService.setState(
                                    url,
                                    CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cancelled runs or runs with no changes skip the full list redraw.
            if (!isCancelled() && result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless this activity's playlist is the service's, so another
     * playlist's playback never changes these controls. Each action updates only the views it
     * concerns.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.
                        getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // valueOf needs an exact PlaybackState name. A missing extra (null) would throw.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button and stops blinking.
                    // Playing rebuilds the whole panel, which also restarts the progress loop.
                    // Paused shows play and blinks the time. Stopped zeroes the bar, shows play
                    // and blanks the title unless it is already the no-track text.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so per-row play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.
                            getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.
                        getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                if ((text != null) && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText == null) ||
                                    (statusText.equals(getString(R.string.no_track)))) {
                                // stay
                            }
                            else {
                                text = "";
                            }
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error text from the service takes the place of the title. A missing message
                // leaves the title unchanged.
                String error = intent.
                        getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores dialog, permission and menu state, then gets a
     * playlist by one of three paths. It builds one directly, asks the manager to load it, or
     * waits for a manager job already running. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76101_activity_title);

        // The stub is inflated before the buttons are looked up, because they live in the inflated
        // layout. The stub is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when a track-info fetch was in progress at save time. It forces a fresh playlist
        // load with a max age of 0.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.
                    getString("LastBad7Html");
            pendingItem = savedInstanceState.
                    getParcelable("GettingTrackInfo");
            showTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so rotating the screen doesn't start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
                    "AutoPlayTrack",
                    -1) : -1;

            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
        pendingAutoPlay = false;

        // If the manager is idle, an expandable playlist is loaded with a one-day max age (0 while
        // track info is involved), and any other playlist is built here from the resource arrays.
        // If the manager is busy, its result arrives by broadcast, and only the menu flags and a
        // spinner are set here.
        if (!Audio76101_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio76101_track_types,
                    R.array.Audio76101_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo ||
                        showTrackInfo ?
                        0L :
                        DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76101/playlist_16";
                builder = builder.fromResources(
                        this,
                        R.array.Audio76101_track_files,
                        R.array.Audio76101_track_titles,
                        R.array.Audio76101_track_descriptions,
                        R.array.Audio76101_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio76101_track_types,
                        R.array.Audio76101_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio76101_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme take the active color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * These are managed dialogs: onCreateDialog runs on the first showDialog for an id and the
     * dialog is reused afterwards. removeDialog is called wherever a fresh build is needed.
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ID_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // rebuilds it and onPrepareDialog starts a new fetch. If no fetch is pending,
                // nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(ID_PROGRESS_DIALOG);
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
     * On return from the write-settings screen it continues to the storage step only if the grant
     * now holds and a request is pending. Otherwise the pending state is dropped. super still sees
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service while it plays this playlist. Otherwise
     * they move the local index and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int clickId = v.getId();

        if (clickId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76101");
            }
        }
        else if (clickId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (clickId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (clickId == R.id.prev) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (clickId == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (clickId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (clickId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    //ignore
                    break;
            }
        }
    }

    /**
     * The item id is the row index that onCreateItemContextMenu set. -1 and unknown groups go to
     * super. Some groups build an intent that is started after the switch. Others call the cache
     * service directly when it is bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            boolean logPlay = false;

            switch (item.getGroupId()) {

                // Each tone action needs write-settings first (on API 23 and up) and then storage
                // permission. Each step records the pending code and index, so the chain can
                // resume from onActivityResult or onRequestPermissionsResult.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_GROUP:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // No isValidIndex check is made here, so a null item shows the
                            // could-not-get-item toast.
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Setting pendingItem and showing the progress dialog is enough. onPrepareDialog
                // sees pendingItem and starts the fetch.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem pending = playlist.getItem(trackIndex);
                        if (pending != null) {
                            pendingItem = pending;
                            showDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads the item and plays it when done. The PendingIntent carries the index,
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // playlist file. Each PendingIntent gets a fresh IdGenerator request code, so it
                // is not merged with an earlier one. Without a bound cache service the request
                // goes out as a DOWNLOAD intent instead.
                case PLAY_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            int downloadRequestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = downloadItem.title;

                            Intent playIntent = new Intent(
                                    "com.obvavik.shelat.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio76101_PlaylistManager.getPreferencePrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio76101_PlaylistManager.newLoadIntent(this, PLAYLIST_JSON);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                logPlay = true;
                            }
                            else {
                                Toast.makeText(
                                        Audio76101.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // When the cache service is unbound, the DOWNLOAD intent is built here
                            // and started after the switch, with auto-play off.
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                case VIEW_DETAIL_GROUP:
                case PLAY_GROUP:
                    playTrack(trackIndex);
                    logPlay = true;
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // playlist. Start position and auto-resume are reset before the intent is sent.
                case PAUSE_GROUP: {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
                case STOP_GROUP: {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
                // Resets the saved play progress for that track to 0. If it is the current track
                // of the service's playlist, the service seeks to 0 too. Rows are redrawn only if
                // something was reset.
                case STOP_REMOVE_GROUP: {
                    boolean removed = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            removed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached download, directly when the cache service is bound or through
                // a DELETE intent started below.
                case REMOVE_GROUP:
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(trackIndex);
                        if (removeItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", removeItem.uri);
                            }
                            else {
                                audioCacheService.deleteDownload(removeItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the download, pause, stop and remove branches set intent. logPlay sends one
            // analytics play event for the play actions.
            if (intent != null) {
                startService(intent);
            }
            if (logPlay) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76101");
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Share is pinned as an action or removed, depending on shareAsAction. The refresh item is
     * kept only when needRefreshAction is set. A spinner deferred by showRefreshMenu starts here
     * once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops the blinker so it no longer touches views and cancels any track-info fetch before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        timeBlinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items leave actionHandled false, so the base
     * handler is consulted for them as well. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        boolean actionHandled = false;

        Intent intent;
        String playingText;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            // The list position is saved before expanding so refreshAdapter can scroll back to it
            // when the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio76101");
                actionHandled = true;
                break;
            // Prefers the service's now-playing text plus the URI of a remote current item. Next
            // it tries this playlist's current item, and falls back to "listening to" with the app
            // name.
            case R.id.share:
                playingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (playingText.length() > 0) {
                                playingText += " ";
                            }
                            playingText += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    playingText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);

                startActivity(intent);
                actionHandled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    actionHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionHandled = true;
                break;
            default:
                break;
        }
        return actionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are saved on every pause, so a later start restores the
     * list where it was.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * True when the URL is non-null and differs from the last URL whose status page failed. False
     * skips the network fetch for that stream.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * For the track info dialog, each optional section is shown only when its text is non-empty,
     * and the title falls back to a placeholder. For the progress dialog, a fetch starts for
     * pendingItem: a stream status fetch, an asset tag read or a remote tag read. With no pending
     * item it removes itself and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;

        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                textView = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog lays out. Before layout
                        // the content has no height to scroll.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID_PROGRESS_DIALOG) {
            final AudioItem getting = pendingItem;
            if (getting != null) {
                // Streams whose URL already failed skip the fetch and show empty info. A failed
                // fetch with no status page or bad HTML records the URL, so the next request takes
                // that shortcut.
                if (getting.type.isLiveStream()) {// Stream
                    if (isNewBadHtml(getting.uri)) {
                        pendingItem = getting;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                onItemPlay(getting, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(getting.uri);
                    }
                    else {
                        onItemPlay(getting, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = getting;

                    // onItemPlay runs first and shows the dialog with empty tags. The posted
                    // runnable then fills artist, album and year and rebuilds the dialog so they
                    // appear.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            onItemPlay(getting, TrackInfo2.empty());
                            if ((trackInfo != null) && (handler != null)) {
                                // Posted after onItemPlay's runnable, which blanks these fields.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        removeDialog(ID_TRACK_INFO_DIALOG);
                                        showDialog(ID_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when one is set. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3". If the asset
                    // can't be opened, the dialog is shown without tags.
                    if (getting.isAsset()) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(listener);

                        pendingTask = trackInfoTask;

                        try {
                            String path = getting.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            trackInfoTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_PROGRESS_DIALOG);
                                        showTrackInfo(getting, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(ID_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                        pendingTask = trackInfoTask;
                        trackInfoTask.execute(getting.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_PROGRESS_DIALOG);
                            Toast.makeText(Audio76101.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode_item != null) {
            SubMenu shuffle_mode_submenu = shuffle_mode_item.getSubMenu();
            if (shuffle_mode_submenu != null) {
                MenuItem shuffle_mode_item_to_check = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_mode_item_to_check = shuffle_mode_submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffle_mode_item_to_check = shuffle_mode_submenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffle_mode_item_to_check != null) {
                    shuffle_mode_item_to_check.setChecked(true);
                }
            }
        }

        shuffle_mode_item = menu.findItem(R.id.repeat_mode);
        if (shuffle_mode_item != null) {
            SubMenu repeat_mode_submenu = shuffle_mode_item.getSubMenu();
            if (repeat_mode_submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem repeat_mode_item_to_check = null;
                switch (mode) {
                    case ONE_TRACK:
                        repeat_mode_item_to_check = repeat_mode_submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeat_mode_item_to_check = repeat_mode_submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeat_mode_item_to_check = repeat_mode_submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeat_mode_item_to_check != null) {
                    repeat_mode_item_to_check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs the tone action for the stored pendingTrackIndex. Denial, or the empty result
     * of an interrupted request, does nothing. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for manager-built playlists. EXPANDED status expands again, and SAVED reloads with a
     * one-day max age. Any other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio76101_PlaylistManager.readStatus(this);

            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change recreation is underway. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back under the same name in onCreate, including
     * "LastBad7Html", so renaming one side breaks restoring. The dialog scroll is captured only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services once, guarded by serviceBound and serviceBinding. It
     * registers each receiver that is not yet registered, then refreshes the playback UI from
     * whatever service state is available.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service intent receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the Ringtone service intent receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the Playlist Manager intent receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-built playlist unless the manager is already saving or expanding, and
     * cancels the sync task. It unbinds both services and unregisters all receivers. Nulling
     * seekBar also ends progressUpdater's loop, because run() reposts only while seekBar is set.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio76101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * requestedColor -1 means no background color is given, and the controls keep theirs.
     * leftColor goes to applyToolbarTheme, where -1 means the text color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int requestedColor, int leftColor) {
        if (requestedColor != -1) {
            toolbarColor = requestedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(leftColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names from R.array.activity_000_classes that the base activity treats as possible
     * parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the given style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored. Otherwise the track plays and a play event is logged.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76101");
    }

    /**
     * The local index is set first so the service gets the playlist already pointing at it. The
     * item is read through the adapter, so the index refers to the rows shown. Nothing is sent
     * when the item or the service is missing. If the connection has dropped, it binds again with
     * the play intent; otherwise it refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Uses the row position as every item's id, which onContextItemSelected reads back as the
     * track index. Track info appears only for a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, takes
     * the stored modes, is reconciled with the service and is redrawn. A missing stored playlist
     * triggers an expansion. Failures and finished expansions remove the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's playlist
                // with the old local one. It is true when the service has no playlist or was
                // playing the old copy, and then the new copy is handed over.
                boolean changed = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved back right away, with the stored modes applied.
                    savePlaylist();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) &&
                            isPlaybackActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist. There is no save here, because the
                // expand request asks the manager to save after expanding. The spinner is hidden
                // even when no playlist was delivered.
                boolean changed = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            }
            else if ("com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs an exact PlaylistStatus name. Only an ERROR_EXPANDING status
                // removes the spinner.
                String value = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }
}
