/*
 * Runs a playlist screen for audio. It builds or loads a playlist, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the service's state in a seek bar,
 * time labels, a title and the play, pause, shuffle and repeat controls. The playlist comes
 * straight from resource arrays, or, when it is expandable, from Audio158112_PlaylistManager. That
 * manager is started with intents, answers through local broadcasts handled by
 * PlaylistManagerReceiver, and exchanges playlists through its static current-playlist slot.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are only live between those calls. Shuffle and repeat modes
 * persist in shared preferences and are copied to the local playlist and to the service.
 */
package com.obvavik.shelat;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.obvavik.shelat.AudioService.PlaybackState;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks.
 * setupPlaylistAdapter passes this activity twice to PlaylistAdapter, so list taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio158112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Every load, save and expand intent sent to the playlist manager carries this file name. Each
     * of them must use the same name so they all work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio158112_playlist.json";
    /**
     * Request code for the system write-settings screen. onActivityResult only reacts to results
     * carrying this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds each once, and onPrepareDialog fills
     * it again on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SPINNER_ID = 3;
    /**
     * Context-menu group ids. The three GROUP_SET_* values also serve as the permission request
     * code and as pendingPermissionType, so onRequestPermissionsResult can map the code back to a
     * RingtoneManager type. The numeric groups 11 to 19 are handled directly in
     * onContextItemSelected.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Static, so one checker is shared by every instance of the screen. isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * Starts at -1 and is resolved once in onCreate. The default share text uses it when nothing
     * better is known.
     */
    int appNameResId = -1;
    /**
     * The sound type (a GROUP_SET_* value) and the playlist index of a ringtone request that is
     * waiting for a dialog, the settings screen or a permission callback. -1 means nothing is
     * pending. Both values survive recreation through the saved state, and every path that
     * completes or abandons the request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi only replaces it with the service's text while it is null or equal to the
     * "no track" string.
     */
    private String statusText;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint values recomputed by applyThemeColor. The shuffle and repeat icons switch between them
     * according to the mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop or a disconnect. The service reference is only
     * current while this is true.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet connected. onStart uses it so it does not
     * bind twice, and onStop uses it so a bind still in progress is also unbound.
     */
    private boolean serviceStarting = false;
    /**
     * Taken from the binder on connection and cleared in onDestroy. Every use in this class checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private MetadataTask queue;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and forced onto the action
     * bar, or removed.
     */
    private boolean shareActionVisible = true;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * True when the playlist has to pass through the playlist manager instead of being built from
     * resources. It is saved across recreation, and onStop and onRestart consult it.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity is handing over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Alternated by the blinker runnable to switch the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    // previous state
    private boolean startPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once and then reset to
     * -1. startPlayPending plays index 0 instead. Both are checked in onServiceConnected and
     * setupPlaylistAdapter, because either the playlist or the service may arrive first.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. It is true for expandable playlists and is saved across
     * recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    // Track Info dialog
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog. They are saved and restored with the instance state so
     * the dialog can be rebuilt after a rotation. Artist, album and year are filled only by the
     * asset and stream info callbacks.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    //
    AudioItem pendingItem;           // item whose track info is being fetched
    /**
     * The running info fetch. The spinner's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask currentTask;       // task fetching the track info
    /**
     * A stream URL whose status page failed with NO_STATUS_PAGE or BAD_HTML. When track info for
     * the same live stream is asked for again, the fetch is skipped and empty info is shown. The
     * field is volatile so writes from another thread are visible to readers.
     */
    volatile String lastHtml;        // previous HTML downloaded
    //
    boolean showingTrackInfo;
    //
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set up in onCreate. Several handlers call recyclerView.getAdapter() without a null check, so
     * R.id.recycler must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on the thread that builds the activity. Task callbacks post their dialog changes
     * through it so they run in posting order on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // When the service connects, this handler refreshes the UI, reconciles our playlist with
        // the one the service holds, and runs any play request that was waiting for the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef. The code below still checks
            // audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Set seek bar with current position and track info
            refreshPlaybackUi();

            // Blink the current time while paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                // A paused service playing this playlist is shown by a blinking current time.
                // Playing and Stopped broadcasts stop the blinking later.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If we have a playlist of our own, tell the service to use it and play nothing for now
            if (playlist != null && audioService != null) {
                // Compare with the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that matches ours, the
                // service's instance is adopted so the index and order agree with what it is
                // playing. A service on some other playlist is left alone. A service with no
                // playlist, or an empty one, is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Update the playlist to the service playlist so the lists match
                        playlist = servicePlaylist;
                        // Clears the start position and turns off auto-resume before any later
                        // play command is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Should we play a track?
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack wins over startPlayPending. Both are cleared here so the start
                    // happens only once per launch.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;

                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            // Update the shuffle and repeat icons from preferences
            updateShuffleIcon(getShuffleMode());
            // getShuffleMode and getRepeatMode read preferences first, so the icons show the saved
            // modes and not the service's.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. onStart binds it together with the audio service,
     * and onStop unbinds both together.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The two calls after the connection pass the shared cache file name first, then this
            // screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Initialize the cached items
            audioCacheService.switchToCache("audio_cache.dat");

            // Load persistent part of the cache
            audioCacheService.requestMergeAndDelete("Audio158112_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The metadata queue is dropped along with the connection.
            queue = null;
        }
    };

    /**
     * Each run flips the label's visibility. stopBlinking sets it back to VISIBLE, because
     * stopping halfway could leave it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it is playing. It does not repost itself once the
     * service stops playing, audioService is null, or seekBar is null (onStop sets seekBar to
     * null).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 means the service has none. The label then shows "0:00".
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // song not playing or position not available
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // Each run schedules the next one only while isPlaying() is true, so pausing ends
                // the loop without an explicit removal.
                if (audioService.isPlaying()) {
                    // Repeat every second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a playlist item. The result always goes through the listening_to
     * format, with an empty argument when the item is null or has neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            // Get track title
            String title = item.title;
            // With a title, the text is "Title (Artist, Album, Year)" using only the parts
            // present. For example, title "Song", artist "Ann", album "Best" and no year give
            // "Song (Ann, Best)", and album only gives "Song (Best)". With no parts the brackets
            // are left out.
            if (title != null && title.length() > 0) {

                // Get artist, album and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Build "Title (Artist, Album, Year)" if any
                if (hasArtist || hasAlbum || hasYear) {
                    // The commas are placed by the branches below, so no leading or trailing comma
                    // appears whichever part is missing.
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URL if the item asks for it
                boolean hasStation = item.isRemote();
                // isRemote decides whether the URL follows the title text, separated by a space.
                if (hasStation) {
                    // For a remote item, the uri follows the title after one space, for example
                    // "Song (Ann) " plus the uri.
                    if (title.length() > 0) {
                        nowPlaying += title + " ";
                    }
                    nowPlaying += item.uri;
                } else {
                    nowPlaying += title;
                }
            } else {
                // URL only
                String stationName = item.uri;
                // Without a title, the uri alone is used, provided it is not empty.
                if (stationName != null && stationName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request first, because the dialog buttons and the permission callback read the
     * fields and not the arguments. Missing storage permission leads either to a rationale dialog
     * or straight to the system request. If the permission is held, the sound is set at once and
     * the pending fields are reset.
     */
    private void setTrackSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Writing the sound file needs external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due.
            // Otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show explanation to the user, then request the permission if confirmed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission and wait for callback
                                ActivityCompat.requestPermissions(Audio158112.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                // The request code is pendingPermissionType, a GROUP_SET_* value,
                                // and onRequestPermissionsResult maps that code back to a
                                // RingtoneManager type.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button value drop the pending
                            // request.
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending fields still set, because the permission callback needs
                // them.
                return;
            } else {
                // Ask for permission and wait for callback
                ActivityCompat.requestPermissions(Audio158112.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                return;
            }
        } else {
            // Permission has been granted, call the appropriate method
            switch (pendingPermissionType) {
                // GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION_SOUND and GROUP_SET_ALARM_SOUND map
                // to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value sets
                // nothing, but the fields are still reset below.
                case GROUP_SET_RINGTONE: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_SET_NOTIFICATION_SOUND: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_SET_ALARM_SOUND: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Resetting after the synchronous call keeps a later permission callback from reusing
            // a stale index.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the stored playlist. The outcome comes back through the
     * broadcasts that PlaylistManagerReceiver listens for. Its PLAYLIST_NOT_LOADED branch falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start loading the playlist
        Intent intent = new Intent("com.obvavik.shelat.Audio158112.PlaylistManager.action.LOAD", null, Audio158112.this, Audio158112_PlaylistManager.class);
        // onCreate passes one day as the maximum age, or 0 while track info is being restored.
        // onRestart passes one day when the status is SAVED.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog texts from an item and optional stream info. info is compared by identity
     * with TrackInfo2.empty(), so that instance counts as no info.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. For example, "Radio" and "Tune" give "Radio", line separator, line separator,
            // "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream block lists, one line each: online or offline (status other than 0 means
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here. The info callback in onPrepareDialog posts its
        // values after this has run, so they are not lost.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. currentTask and pendingItem are cleared at once, so a
     * cancel or a saved state no longer refers to the finished fetch. The dialog switch is posted
     * to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed, not just dismissed, so the next showDialog builds a
                    // fresh one and prepares a new fetch.
                    removeDialog(DIALOG_SPINNER_ID);
                    setTrackInfo(item, info);
                    // A new dialog starts scrolled to the top. Only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL uses the plain icon in the inactive color. SHUFFLE keeps the current drawable and
     * uses the active color. Any other mode falls back to the inactive look and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, stores it under PLAYLIST_MODE and
     * shows the message if there is one. The menu passes null to stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Switching to SHUFFLE reorders our playlist immediately. SEQUENTIAL only changes the mode
        // field and leaves the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // With no local playlist, a service playlist is shuffled whenever SHUFFLE is chosen.
        // Otherwise it is shuffled only if its order differs from ours, for example when the
        // service holds another instance.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit() writes synchronously, so the mode is stored before getShuffleMode reads
                // it again.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the
            // repeat-one icon, and ALL_TRACKS shows the plain icon. Both active modes end with the
            // active-color filter applied on the final line.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then our playlist, the icon and the REPEAT_MODE preference. A
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A back press
     * or an outside tap goes to the cancel listener instead, so callers must reset their state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Playback of another screen's playlist never shows the pause button here, because playing
        // is forced to false unless the service holds a matching playlist.
        playing = (playing && isPlayingThisPlaylist());
        // The buttons are looked up lazily. Exactly one of play and pause is visible once both are
        // found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // if playing show pause. if paused or stopped show play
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
            // if playing show pause. if paused or stopped show play
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that is not the last failed one. A null URL gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Display a Toast if the text length > 0 using cached Toast.
     *
     * @param text
     */
    private void showToast(String text) {
        // A single Toast is reused, so rapid toggles update one message instead of creating a new
        // toast for each tap.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of a sound request on Android 6 and later. It explains the request, then opens
     * the system write-settings screen for this package. onActivityResult continues with the
     * storage permission step, or drops the request if write access is still missing.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Show explanation to the user, then open the settings if confirmed
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open settings to grant permission and wait for callback in onActivityResult()
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI narrows the settings screen to this app.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and caches it. Nothing happens if the layout has no R.id.time_total.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Apply theme color to the playback controls. -1 takes the color from the toolbar theme.
     *
     * @param color
     */
    private void applyThemeColor(int color) {

        // Set active and inactive tint colors based on theme
        if (color == Color.WHITE) {
            // Color.WHITE equals -1 as an int, which is the -1 mentioned in the doc above. If the
            // toolbar_theme attribute resolves to 0, activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // Inactive color derived from the toolbar theme, if any
        inactiveColor = activeColor;
        // The inactive color is the toolbar theme's secondary text color, derived from
        // activeColor. Without a toolbar theme it equals activeColor, so active and inactive look
        // the same.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Tint play and pause
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title and current time
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        // Tint previous/next/shuffle/repeat ImageViews
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // then set the tint for the mode in force.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * for ringtones only, telephony. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type. getSoundTypeName throws for any type other than the three
     * RingtoneManager types.
     */
    private void setTrackAsSound(int index, int type) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {
            // Live streams can't be used as sounds
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // No ringtone on devices without telephony
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The work is handed to a service, and its outcome arrives through the
            // SetRingtoneService broadcasts registered in onStart.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one index of our playlist through the service. Nothing is sent unless the service is
     * connected and the adapter has an item at that index.
     */
    private void playTrack(int index) {
        // Play the selected track by sending an action to the audio service
        if (playlist != null) {
            // The index is set on the playlist before it is handed to the service, so both start
            // from the same current index.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, which shows the same playlist after
        // setupPlaylistAdapter or onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                AudioService service = audioService;
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoResume(false);
                // The play action comes from the service, and TRACK_INDEX tells it where to start.
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // Set the track index to start at
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                startService(intent);

                // Refresh title
                titleView = null;

                // We may still have to bind it if this is the first play attempt
                if (!serviceBound) {
                    // If the connection is not marked as bound, the same intent is used to bind.
                    // onServiceConnected then refreshes the UI, which the else branch does
                    // directly. titleView was set to null just before, so refreshPlaybackUi looks
                    // the view up again and takes the new title from the service.
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Set seek bar with current position and track info
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Returns the display name used in the error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it is saved with the instance
        // state and later checks see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Receives the toolbar's light and dark swatch colors. A light color other than white becomes
     * the background of the controls, and the dark color is always used to tint them.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColorLight, int bgColorDark) {
        if (bgColorLight != Color.WHITE) {

            // Use the toolbar color as the controls background
            toolbarColor = bgColorLight;
            LinearLayout controllerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controllerLayout != null) {
                controllerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Tint the controls
        int themeColor = bgColorDark;
        // The dark swatch goes to applyThemeColor. A dark swatch equal to Color.WHITE makes it use
        // the toolbar theme instead.
        applyThemeColor(themeColor);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. A
     * skeleton playlist and the array ids are sent, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // Tell Audio158112_PlaylistManager to expand the playlist and save it afterwards
        Intent intent = new Intent("com.obvavik.shelat.Audio158112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio158112_PlaylistManager.class);

        // The id must equal the one onCreate uses for the resource-built playlist, so matches()
        // can recognise the same playlist on either route.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio158112/playlist_102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The skeleton playlist is handed over through the static setCurrentPlaylist before
        // startService, because the intent carries only resource ids and the filename. Its
        // ownerClassName is the class name, the same one onCreate gives a non-expandable playlist.
        Audio158112_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in the intent. The manager reads the arrays itself.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158112_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158112_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158112_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158112_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding. That is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Uses the application context for the intent, so the request does not depend on this
        // activity instance.
        startService(intent);

        // Show progress if on ActionBar
        startRefreshAnimation();
    }

    /**
     * Attaches our playlist to the list and then runs any pending play request. It is called after
     * a playlist arrives, from onCreate or from PlaylistManagerReceiver.
     */
    private void setupPlaylistAdapter() {
        // Without the list nothing is set up, and pending play requests stay for a later call.
        if (recyclerView == null) {
            return;
        }

        // Set the playlist on the adapter, creating and attaching it to the RecyclerView if needed
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only swap its playlist, which keeps scroll
            // state and listeners.
            PlaylistAdapter adapter = new PlaylistAdapter(Audio158112.this, this, this, playlist, R.layout.audio_list_row_audio158112);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListPosition();

        // Start playing if desired
        if (playlist != null && audioService != null) {
            // A requested track is played only if the service is stopped, or paused on another
            // playlist. Paused on this playlist, it stays paused and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = (playlist.matches(audioService.getPlaylist()));

                // Play the track if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing was played, so the request fires at
                // most once.
                autoPlayTrack = -1;
            } else {
                // Returns without touching startPlayPending when there is nothing to start.
                if (!startPlayPending) {
                    return;
                }
                boolean isSamePlaylist = (playlist.matches(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start the first item
                    playTrack(0);
                }
            }
            // Pending requests are cleared only once both playlist and service exist. If the
            // service is still missing, onServiceConnected can act on them instead.
            startPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named private preferences file holds the shuffle and repeat modes. The list position
        // lives apart, in getPreferences, the activity's own file.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get repeat mode from preferences, playlist or service
     *
     * @return
     */
    private RepeatMode getRepeatMode() {
        // loadRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when no preferences object is returned.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Get shuffle mode from preferences, playlist or service
     *
     * @return
     */
    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode. loadShuffleMode defaults to SEQUENTIAL, so the fallbacks
        // apply only without a preferences object.
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Get repeat mode from preferences
     *
     * @return
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        RepeatMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Get shuffle mode from preferences
     *
     * @return
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        ShuffleMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Restore the list position
     */
    private void restoreListPosition() {
        // Reads listIndex from the activity's preferences, default 0, which saveListPosition wrote
        // in onPause or before a refresh.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list position to preferences
     */
    private void saveListPosition() {
        // Stores the first fully visible row. -1, which is returned when no row is fully visible,
        // is stored as 0 so restore scrolls to the top.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save player state & track as well
                    if (playlist != null) {
                        // Player state and current track are stored with the list position under
                        // playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, which matters because onPause may be followed
                    // by the process ending.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching ours, so it is also true while paused
     * or stopped. matches() is used, not identity, because the service may hold another instance
     * of the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only on Android 6 and later. Older versions report true,
        // so requestWriteSettingsPermission is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used to hide the ringtone entry and to refuse ringtones. PHONE_TYPE_NONE means no telephony.
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            // Assume true so we don't break anything for normal phones
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state. Read-only or removed
     * storage fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh item's action view is replaced by a progress layout. Without the item the
     * request is remembered in progressPending.
     */
    private void startRefreshAnimation() {
        // Show progress if on ActionBar
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Start when refresh menu item is created in onCreateOptionsMenu()
            progressPending = true;
        }
    }

    /**
     * Passing a null action view restores the plain item. progressPending is cleared too, so a
     * deferred start does not fire after a stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Refresh seek bar from service
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Nothing of ours is playing
            if (!isPlayingThisPlaylist() || audioService == null) {
                // Nothing of ours is playing, so the bar is disabled and set to zero, the times
                // show "0:00", the title shows "no track", blinking stops and the rows are redrawn
                // so their play icons reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Refresh icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // From here audioService is non-null and holds a matching playlist.
            seekBar.setEnabled(true);
            // Without a loaded track the bar is reset but the title and times are left unchanged.
            if (audioService.hasTrack() == false) {
                seekBar.setProgress(0);
            } else {
                // The bar's maximum is the service's duration, in the same units as getPosition,
                // so progress and seekTo share one scale.
                seekBar.setMax(audioService.getDuration());

                // Only set the name if not already set
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The service's text replaces the title only when no title view is cached or
                    // no real title is shown. A track change in playTrack clears titleView to
                    // force this.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position is available, and the bar then shows zero.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // song not playing or position not available
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set total time
                int duration = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(durationText);

                // Keep updating while playing
                if (audioService.isPlaying()) {
                    // Repeat every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // The listener is set again on every refresh. Only drags by the user are handled. They
            // move playback only if the service is on this playlist, but the time label follows
            // the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play/pause visibility based on player state
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Stores the playlist through the manager, using the same static handover as expandPlaylist.
     * The manager replies with PLAYLIST_SAVED, on which the receiver does nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio158112.PlaylistManager.action.SAVE", null, Audio158112.this, Audio158112_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set current playlist before calling service
        Audio158112_PlaylistManager.setCurrentPlaylist(playlist);
        // setCurrentPlaylist must come before startService, because the intent carries only the
        // file name.
        startService(intent);
    }

    /**
     * Adopt the service's playback position and state in the new playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. The new playlist is handed to the
        // service in every other case, unless the service holds an unrelated playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is equal to our current one, only the player state is
                // copied and the index is left as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Point at the item the service is on
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted when its item there is the item the
                    // service is playing. Otherwise that item is searched for in the new playlist,
                    // first as an item and then by uri. For example, if the service playlist
                    // reports -1 and the playing item sits at 3 in newPlaylist, indexOf gives 3.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so saving and the list rows reflect what is really
                // happening.
                newPlaylist.playerState = audioService.getState();
            }
            // The start position is reset after the handover so no offset from earlier carries
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs the label, because the blinker only works on it. The label is set back to VISIBLE
     * since the blinker may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics for Play event
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        // Every play source logs the same category, action and label.
        Analytics.logEvent("Audio", "Play", "Audio158112");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position, so onContextItemSelected reads the index back with
        // getItemId(). The group id tells which action was chosen.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only for an item that exists. A missing item gets the generic
            // header and the remaining entries.
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // No ringtone option on devices without telephony
            if (ringtoneMenuEnabled && hasTelephony()) {
                // The ringtone entry needs both the flag and telephony. setTrackAsSound checks
                // telephony again before acting.
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio158112_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     *
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from the activity_000_classes string array.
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
     * Reachability is decided by the shared static checker, with "material" passed as its
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Callback from settings activity if we asked for permission to write to settings
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Back from the write-settings screen. The pending request continues only if access
            // was granted and both pending values are set.
            if (canWriteSettings()) {
                // setTrackSoundWithPermission performs the storage permission step next and keeps
                // or resets the pending values itself.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setTrackSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Write access still missing drops the request.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including REQUEST_CODE_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play, pause and stop return right away. prev, next, shuffle and repeat fall through the
        // else-if chain.
        int id = view.getId();
        if (id == R.id.play) {
            // Play if available
            if (audioService != null) {
                // Play hands our playlist to the service and starts at its current index, or at 0
                // with no playlist. Unlike playTrack it leaves auto-resume as it is and does not
                // bind.
                AudioService service = audioService;
                service.setPlaylist(playlist);
                service.startPosition = 0;

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // Set the track index to start at
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                // PLAYER_TYPE 0 is sent just as in onStart's bind intent.
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics for Play event
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio158112");
            }
            return;
        }
        // Pause and stop are sent to whatever the service is playing, without checking the
        // playlist.
        if (id == R.id.pause) {
            // Pause if available
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            // Stop if available
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            // prev and next go to the service only while it holds this playlist. Otherwise they
            // just move our playlist's selection and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select previous item
                playlist.previous();
                // Refresh icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio158112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select next item
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // Refresh icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio158112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle image toggles shuffle mode
            ShuffleMode mode = getShuffleMode();
            // The shuffle button switches between SEQUENTIAL and SHUFFLE. Any mode other than
            // SEQUENTIAL counts as on, so the tap turns it off.
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping the repeat image toggles through repeat modes
            RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu. -1 means an item
        // not added by this screen, which goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound entry needs write-settings access first, then storage permission. For
            // example, a ringtone on Android 6 and later without access runs
            // requestWriteSettingsPermission, then the settings screen, onActivityResult,
            // setTrackSoundWithPermission, possibly the permission dialog,
            // onRequestPermissionsResult and finally setTrackAsSound.
            case GROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(GROUP_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, index);
                    }
                }
                return true;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(GROUP_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            }
            case GROUP_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(GROUP_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, index);
                    }
                }
                return true;
            }
            // Shares the row's text with ACTION_SEND as plain text. The length check after
            // buildNowPlayingText falls back to the app name when the formatted text is empty.
            case GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent msg = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String nowPlaying = buildNowPlayingText(ai);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Audio158112.this, appNameResId));
                            }
                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio158112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio158112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity(msg);
                    }
                }
                return true;
            }
            // Only stores the item and shows the spinner. onPrepareDialog for DIALOG_SPINNER_ID
            // starts the actual fetch.
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_SPINNER_ID);
                    }
                }
                return true;
            }
            // Download and play. The cache service gets a PendingIntent that later sends PLAY to
            // AudioService for this index and playlist id. That PLAY intent also carries the
            // manager prefix, the title and a PendingIntent that loads the stored playlist.
            case 11: {
                // Download the selected track and play it when ready
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (ai != null && ai.isDownloadable() && ai.type.isLiveStream() == false) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate downloads do not share or overwrite one another's
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        String title = ai.title;
                        Intent autoplayIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            autoplayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        autoplayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio158112_PlaylistManager.getPackagePrefix());
                        if (title != null && title.isEmpty() == false) {
                            autoplayIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio158112_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        autoplayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // The bound cache service is called directly. Otherwise the same
                            // request is sent as a DOWNLOAD intent to AudioCacheService with the
                            // autoplay flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent enqueueIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                enqueueIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", ai.uri);
                                enqueueIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                enqueueIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(enqueueIntent);
                            }

                            // Analytics for Play event
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio158112");
                        } else {
                            Toast.makeText(Audio158112.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Cache only. The same filters as above apply, and the fallback DOWNLOAD intent has
            // AUTOPLAY set to false.
            case 12: {
                // Cache selected track
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && ai.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        } else {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. Without it the entry is consumed and
            // nothing happens.
            case 13: {
                // Cancel the download of the selected track
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            }
            // Both ids just play the row like a tap, and log the play event.
            case 14:
            case 15: {
                // Play selected track
                playTrack(index);

                // Analytics for Play event
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio158112");
                return true;
            }
            // Pause applies only when the service holds this playlist and the row is its current
            // index. Other rows do nothing.
            case 16: {
                // Pause selected track if it's the current one of this playlist
                if (audioService != null && playlist != null) {
                    boolean canPause = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (canPause) {
                        // Clears the start position and auto-resume before the pause action is
                        // sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                // Stop selected track if it's the current one of this playlist
                if (audioService != null && playlist != null) {
                    boolean canStop = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Rewind. The current row is seeked to 0 and its cached progress reset. Another row
            // only has its cached progress reset, which needs the bound cache service. The rows
            // are redrawn only if something changed.
            case 18: {
                // Rewind selected track to the start
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        // Refresh rows
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, through the bound service or a DELETE intent to
            // AudioCacheService.
            case 19: {
                // Delete the cached file of the selected track
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(ai.uri);
                        } else {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                break;
            }
        }
        // Groups not handled above, or the sound and share groups whose flag is off after the
        // return, fall through to super.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the layout and toolbar views looked up below exist when
        // they are read.
        super.onCreate(savedInstanceState);

        // Receivers are registered in onStart()
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // LocalBroadcastManager is fetched before any receiver can be registered in onStart.
        setToolbarTitle(R.string.Audio158112_activity_title);

        // Inflate controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated here. A null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout and does not take one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play and pause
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

        // Setup bottom buttons
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Setup RecyclerView and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so setHasFixedSize(true) lets RecyclerView skip
        // relayouts when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. A value other than -1 is kept.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore the previous state
        boolean restoringTrackInfo;
        // Values are read back under the same keys onSaveInstanceState writes, including the last
        // failed URL.
        if (savedInstanceState != null) {
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was still running when the activity was destroyed is remembered through
            // the saved item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info was being fetched
            if (pendingItem != null) {
                // A remembered fetch counts as restoring track info, so the playlist load below
                // passes 0 as its maximum age.
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore player status text if any
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Other variables
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh-item and animation flags are restored, so onCreateOptionsMenu builds the
            // same menu as before.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Read info from intent if any
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack. After recreation it is -1, so a rotation
            // does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate sets this to true.
        startPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will supply the playlist,
        // so no new request is made here.
        if (!Audio158112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158112_track_types, R.array.Audio158112_track_files);

            // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist from disk; it may be up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes, and the list is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio158112/playlist_102";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio158112_track_files, R.array.Audio158112_track_titles, R.array.Audio158112_track_descriptions, R.array.Audio158112_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The same ownerClassName as in expandPlaylist, so both routes give the playlist the
                // same owner.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        } else {
            // With the manager busy, expandability is worked out only on a fresh start. After
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio158112_track_types, R.array.Audio158112_track_files);
            }

            // Show progress if on ActionBar
            if (Audio158112_PlaylistManager.isExpanding(this)) {
                // A running expand shows the refresh animation. If the menu item does not exist
                // yet, the start is deferred.
                startRefreshAnimation();
            }
        }

        // Hardware volume controls change the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the original rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded once. A null display leaves it at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes applyThemeColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        // Each managed dialog is created once until removeDialog is called. onPrepareDialog then
        // fills it on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A new view is inflated for each creation, so trackInfoView always refers to the
                // dialog currently shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so the dialog is not restored
                                // after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_SPINNER_ID: {
                // The spinner stays until showTrackInfo or an error toast removes it, or until the
                // user cancels it.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // End task if still running and dismiss the dialog
                        if (currentTask != null) {
                            // Cancelling stops the running fetch and removes the dialog so the
                            // next request builds a fresh spinner. With no running task the dialog
                            // just closes.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SPINNER_ID);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing shown, the item is forced onto the action bar with the share icon.
        // Otherwise it is removed from the menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Grab a reference to the refresh menu item for progress indicator use
        if (refreshNeeded) {
            // refreshMenuItem is kept only while the refresh item is shown. A start that was
            // deferred before the menu existed runs now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Without refreshNeeded the item is removed and the reference cleared, so
            // startRefreshAnimation only sets progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is handed to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker, cancels a running fetch and drops the service reference. Unbinding
        // has already happened in onStop.
        blinker.stop();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        int id = item.getItemId();
        // This entry always shows the "no current track" toast.
        if (id == R.id.goto_current_track) {
            String msg = getString(R.string.no_current_track);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            isHandled = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat entries take effect only with a playlist. Without one they fall through
            // to super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
        } else if (id == R.id.refresh) {
            // Just expand when manually refreshing from the Options menu
            saveListPosition();
            // The list position is saved before the playlist is rebuilt, and setupPlaylistAdapter
            // restores it when PLAYLIST_EXPANDED arrives.
            expandPlaylist();

            // Analytics for Refresh event
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio158112");
            return true;
        } else if (id == R.id.share) {

            // Create a summary of what is playing
            String nowPlaying = "";
            // If the service has a track, its now-playing text is used, unless it is the "no
            // track" string, with a remote item's uri added. For example, text "Song" and a remote
            // item give listening_to("Song"), a space, then the uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a track in the service, the current item of our playlist is described
                // through buildNowPlayingText.
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(audioItem);
            }
            // An empty result falls back to listening_to with the app name.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Audio158112.this, appNameResId));
            }
            Intent msg = new Intent(Intent.ACTION_SEND);
            msg.setType("text/plain");
            msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(msg);
            isHandled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries leave isHandled false, so the item is also passed to super after
            // the mode is set.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            // Stop if available
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        if (isHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and player state each time the screen leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so the dialog contents and the spinner's fetch are set up
        // here and not in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The track info dialog is filled only while showingTrackInfo is true and a view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows track_has_no_title instead.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description each show their heading,
                    // divider and text only when the text is non-empty. Otherwise all three are
                    // set to GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Show heading, line, and text
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading, line, and text
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // Show heading, line, and text
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading, line, and text
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // Show heading, line, and text
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading, line, and text
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Show heading, line, and text
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading, line, and text
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Show heading, line, and text
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted because the text just set has not been laid out
                            // yet, and scrolling earlier would be clamped to the old height.
                            if (scrollView != null) {
                                // Scroll after the text has been laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // Hide heading, line, and text
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_SPINNER_ID: {
                // The spinner's job is to start a fetch for pendingItem. The task result ends in
                // showTrackInfo, which swaps the spinner for the info dialog.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams: only fetch the stream info if it may have changed
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only if its URL is not the last failed one.
                        // Otherwise empty info is shown at once.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes record the URL, so the next
                                    // request for the same stream skips the fetch. Other errors do
                                    // not record it.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                            // Kept in currentTask so cancelling the spinner or destroying the
                            // activity can stop it.
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    // For non-live items the callback first shows the dialog with empty stream
                    // info. Artist, album and year are then applied in a second post.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackInfo2.empty());
                            if (info != null) {
                                // Runs after showTrackInfo's runnable, which empties these fields
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // The dialog is removed and shown again so onCreateDialog
                                        // inflates a fresh view and onPrepareDialog fills it with
                                        // the new fields.
                                        removeDialog(DIALOG_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor, and everything else
                    // is fetched by URI with StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            // Assets live in the playlist folder, if any
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // With a non-empty folder the asset path is "folder/uri". Otherwise it
                            // is the uri alone. For example, folder "music" and uri "a.mp3" give
                            // "music/a.mp3".
                            String path = (folderName != null && !"".equals(folderName)) ? folderName + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, empty info is shown, so the spinner
                            // is removed and not left waiting.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, the spinner is removed and an error toast is shown on the
                // UI thread.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_SPINNER_ID);
                            Toast.makeText(Audio158112.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Each submenu gets a check mark on the entry for the current mode. The modes are read
        // from preferences first.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts at repeat_mode_off, so OFF and any other mode not listed below check the
                // off entry.
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle response to permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the GROUP_SET_* value given to requestPermissions. A grant sets the
        // sound for the pending index, and a denial does nothing.
        switch (requestCode) {
            case GROUP_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other codes go to super. The pending values below are reset in every case.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Is the playlist expandable? If so, check the status of the Audio158112_PlaylistManager.
        if (playlistExpandable) {

            // Only expandable playlists check the manager's status here. Other playlists need no
            // reload on restart.
            AdManager.refresh();

            // The stored status decides what to do. Other statuses leave the current playlist as
            // it is.
            PlaylistStatus status = Audio158112_PlaylistManager.readStatus(this);

            // Expanded: expand again
            if (status == PlaylistStatus.EXPANDED) {
                // A playlist that was only expanded is expanded again.
                expandPlaylist();
                return;
            }
            // Saved: load the playlist if it's not older than one day
            if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded if the stored file is no more than one day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over of a non-configuration instance. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the pending track info item, the last HTML and the track info dialog state
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        // The item is saved only while a fetch is running, so onCreate can restart it after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Track info scroll position if showing
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is saved only while the dialog is showing. Otherwise the key is
            // missing and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the refresh flags keeps the menu and the animation the same after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the receivers.
     */
    @Override
    public void onStart() {
        // Binds both services, registers the three receivers, then refreshes the controls. The
        // service may not be connected yet, so the first refresh can show the "no track" state
        // until onServiceConnected refreshes again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting) {
            // One pair of flags guards both bindings, and onStop unbinds both together.
            serviceStarting = true;
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with an intent that only names its class.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver if not active
        if (audioServiceReceiver == null) {
            // The audio receiver handles state, now-playing text, position, track and error
            // broadcasts. It ignores them unless the service holds this playlist.
            String[] actionNames = {"com.obvavik.shelat.broadcast.STATE_CHANGED", "com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.obvavik.shelat.broadcast.POSITION_CHANGED", "com.obvavik.shelat.broadcast.TRACK_CHANGED", "com.obvavik.shelat.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter();
            for (String actionName : actionNames) {
                filter.addAction(actionName);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is registered once per start and set to null in onStop, so a second
            // onStart does not register it twice.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneService receiver if not active
        if (setRingtoneReceiver == null) {
            String[] actionNames = {"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET", "com.obvavik.shelat.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter();
            for (String actionName : actionNames) {
                filter.addAction(actionName);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver if not active
        if (playlistManagerReceiver == null) {
            String[] actionNames = {"com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_LOADED", "com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_SAVED", "com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter();
            for (String actionName : actionNames) {
                filter.addAction(actionName);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set seek bar with current position and track info
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
        if (playlistExpandable && !Audio158112_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is not saved while the manager is saving or expanding, so two writes to
            // the same file do not overlap.
            savePlaylist();
        }

        // Stop syncing the cache
        if (cacheSyncTask != null) {
            // A running cache sync is cancelled, and its loop checks isCancelled() before each
            // item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player
        if (serviceBound || serviceStarting) {
            // Unbinds even if only a bind request was outstanding. All three flags are reset so
            // onStart binds again.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister receivers if active
        if (audioServiceReceiver != null) {
            // Local receivers are unregistered and set to null, so broadcasts no longer reach a
            // stopped screen.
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

        // Clear views
        titleView = null;
        // Cached views are dropped so the next start looks them up again. A null seekBar also ends
        // the progress updater loop.
        seekBar = null;

        // Stopping the animation also clears progressPending, so an expand that is still running
        // is not shown again on return.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base class's content setup.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped here, before any action is
            // checked.
            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist so ignore it
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant. valueOf throws on null or on
                // an unknown name.
                String stateText = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateText)) {
                    // Preparing shows pause and resets the position to zero, because a new track
                    // is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        // Only blink while paused
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // The seek bar is looked up again if needed, because onStop may have cleared
                    // it. A real title is replaced by an empty one, while the "no track" text is
                    // left alone.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);

                        stopBlinking();

                        // Clear the status text when stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing runs a full refresh, which also sets the maximum, the total time and
                    // the one-second updater.
                    case Playing:
                        // Refresh seekbar at start
                        refreshPlaybackUi();

                        // Show pause
                        updatePlayPauseVisibility(true);

                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time. The next Playing, Preparing
                    // or Stopped state stops it.
                    case Paused:
                        // Show play and blink the current time
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so each one's play or pause icon follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while a seek bar is cached, that is between
                // refreshPlaybackUi and onStop.
                if (seekBar != null) {
                    // Seek bar position
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get now playing text if any. Use a default message if none.
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A real text that arrives while the
                // service is stopped and a real title is shown becomes empty, which keeps the
                // stopped screen blank.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the text when stopped
                    title = "";
                }
                setTrackTitle(title);

                return;
            }
            if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // An error message takes the title's place. A missing message leaves the title
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's replies. Loaded and expanded playlists replace ours, keep
         * the stored modes and are passed on to the service when it holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist was loaded
            if ("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service on our playlist or on none?
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // samePlaylist is computed before our playlist is replaced, so it compares the
                // service with the old one. A service without a playlist also counts.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist is read from the manager's static slot. If the slot is empty,
                // the broadcast changes nothing.
                Playlist loadedPlaylist = Audio158112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the stored file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's position is synced into the new playlist before the adapter
                    // shows it, so the current row matches playback.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    // Set shuffle and repeat icons in case the playlist has changed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and position, is written
                    // back through the manager.
                    savePlaylist();

                    // The new instance is given to the service again when it holds this playlist
                    // or none, so later index changes reach both.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update seek bar
                    refreshPlaybackUi();

                    // Blink the current time while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        // The blinking time is started again, because refreshPlaybackUi stops it.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // The playlist could not be loaded
            else if ("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it from the resources and save it
                expandPlaylist();
            }
            // The playlist was expanded and saved
            else if ("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving, because expandPlaylist asked the
                // manager to save after expanding.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio158112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    // Set shuffle and repeat icons in case the playlist has changed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide progress if on ActionBar
                stopRefreshAnimation();
            }
            // The playlist was saved
            else if ("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // An error occurred
            else if ("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Only a failed expand ends the refresh animation. Other errors leave
                            // it as it is.
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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

    /**
     * Synchronizes the cache states of the playlist items with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity whose playlist, services and list the task reads. It must be set before
         * execute.
         */
        Audio158112 activity;

        /**
         * Walks every playlist item and reconciles its cache entry with the files on disk and with
         * the player. It returns whether any entry changed, so onPostExecute redraws the rows only
         * when needed.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            // Becomes true whenever an entry is written. A pinned item whose file still exists is
            // not counted.
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked, and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // The network state is read once per run. A file's existence is checked only on
                // Wi-Fi, so off Wi-Fi every pinned item is unpinned and every DOWNLOADED item goes
                // to NONE.
                boolean onWiFi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // Player states are applied only when the service holds this playlist.
                    // Otherwise current is the empty item.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            boolean isCurrent = ai.isSameTrack(current);

                            if (activity.audioCacheService.hasItem(url)) {
                                // A pinned item whose file is missing (or not checked) loses its
                                // pin. A DOWNLOADED item becomes pinned if its file exists, and
                                // NONE otherwise.
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                // Handle locked items
                                if (ci.pinned) {
                                    boolean fileExists = onWiFi ? (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) : false;
                                    if (!fileExists) {
                                        // Mark as not locked
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onWiFi ? (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) : false;

                                    // Mark as locked if found or not downloaded if not
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Start queued downloads when online; mark items no longer playing as stopped
                                CacheItem.CacheState state = ci.state;
                                // When online, queued items start downloading if they are
                                // downloadable and not live. An entry still marked PLAYING or
                                // STREAMING that is not the current track of this playlist is set
                                // to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && ai.type.isLiveStream() == false) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the state of the current item from the player
                            if (isSamePlaylist && isCurrent) {
                                // The current track takes its state from the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the entry unchanged.
                                CacheItem.CacheState mode;
                                if (activity.audioService.isPlaying()) {
                                    mode = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(url, mode);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    mode = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setState(url, mode);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not bound to the player service
                    int count = activity.playlist.size();
                    // Without the audio service only the pin and download checks run. No playing
                    // states are touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                // Handle locked items
                                if (ci.pinned) {
                                    boolean fileExists = onWiFi ? (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) : false;
                                    if (!fileExists) {
                                        // Mark as not locked
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onWiFi ? (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) : false;

                                    // Mark as locked if found or not downloaded if not
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The primitive result is boxed as Boolean, which onPostExecute casts back.
            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Update the adapter when the cache state changes
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Only a changed cache state redraws the rows, and only while the list exists.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
