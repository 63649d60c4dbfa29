/*
 * Runs an audio player screen: a RecyclerView lists a playlist, AudioService does the playback and
 * AudioCacheService the downloads, and local broadcasts from both services and from
 * Audio96553_PlaylistManager keep the controls in step. The playlist comes either straight from
 * resource arrays or from the manager, which loads, expands and saves it in the background and
 * hands it over through a static shared slot. When the screen's list matches the service's, the
 * screen adopts the service's instance, and most control updates first check that match.
 * Context-menu actions set ringtones after a chain of permission prompts, show track info through
 * two managed dialogs and manage downloads.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements the button, list-item-click and item-context-menu callbacks itself, so
 * refreshPlaylistView passes this same instance to the PlaylistAdapter as all three listeners, and
 * onCreate registers it as the click listener of every playback button.
 */
public class Audio96553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Default state of the context menu items.
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it, under the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //region Instance variables for the UI

    int appNameResId = -1;

    // Toolbar theming
    private int toolbarColor;
    /**
     * Tint for active controls; applyToolbarTheme replaces this starting value at the end of
     * onCreate, using either the swatch foreground or the toolbar theme's primary text color.
     */
    private int highlightColor = -536870913;
    /**
     * Tint for inactive controls such as shuffle off and repeat off; applyToolbarTheme sets it to
     * the theme's secondary text color, or leaves it equal to highlightColor when no toolbar theme
     * resolves.
     */
    private int dimColor = -536870913;
    /**
     * View references are found lazily and cached; onStop and playTrackAt clear some of them so
     * the next use looks the view up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Its max is the service's duration and its progress the service's position, so both use
     * whatever unit AudioService reports; refreshPlaybackUi looks it up again on every call.
     */
    private SeekBar seekBar;
    /**
     * Play and pause are kept mutually exclusive: updatePlayPauseButtons always makes exactly one
     * of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current playlist
    private Playlist playlist;
    /**
     * Track index to start once both a playlist and the service are available, taken from the
     * launch intent's AutoPlayTrack extra on a fresh start only. -1 means none, and each use
     * resets it to -1 so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created in onCreate before anything else reads it; several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toast messages
    private Toast toast = null;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh entry in the options menu; playlistExpandable records that the
     * playlist comes from the playlist manager rather than being built straight from resource
     * arrays. Both survive recreation through the saved state.
     */
    private boolean needRefresh, playlistExpandable;
    /**
     * refreshPending asks for track 0 to be played once the service or the list is ready;
     * progressPending remembers a refresh spinner that was requested before the options menu
     * existed.
     */
    private boolean refreshPending, progressPending;

    // Context menu items
    private boolean ringtoneMenuEnabled = enabled;
    /**
     * Each of the four context-menu flags starts from the static enabled default and gates both
     * adding its menu entry and acting on a selection.
     */
    private boolean notificationMenuEnabled = enabled;
    private boolean alarmMenuEnabled = enabled;
    private boolean shareMenuEnabled = enabled;

    // "Share" options menu item
    private boolean shareOptionVisible = true;

    // Track info dialog support
    boolean showingTrackInfo;
    /**
     * Inflated view of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the description text, saved and restored across recreation and reapplied
     * after dialog 2 is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found, so
     * comparisons with the no-track string and state saving still see the intended title.
     */
    String statusText;

    // Track info state
    AudioItem pendingItem;
    /**
     * Field values for the track-info dialog; a null or empty value hides that whole section,
     * heading and divider included.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoDescription, trackInfoShoutcast;
    /**
     * URL of the last stream whose status lookup failed with NO_STATUS_PAGE or BAD_HTML;
     * hasNewHtml makes the next request for that URL skip the network. Being volatile, a write on
     * any thread is seen by later reads on others.
     */
    volatile String lastBadHtml;

    // Time display toggle
    boolean currentTimeVisible = false;

    // Handler to use for mainHandler.post() calls
    private final Handler mainHandler = new Handler();

    // Track info task
    TrackInfoTask metadataTask;
    //endregion

    //region Instance variables that are used for permissions support

    private int pendingType = -1, pendingTrack = -1; // For setting the sound after the permission prompts
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    //endregion

    //region Services and receivers

    private boolean serviceBound = false, serviceBinding = false, configChanging;
    /**
     * Set only by the binder callback and nulled in onDestroy; binding is asynchronous, which is
     * why nearly every method checks it for null first.
     */
    private AudioService audioService;

    /**
     * Connection to AudioService; onStart binds it, and playTrackAt binds it too when no
     * connection exists yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when we've connected.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Store a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound marks a live connection; serviceBinding stays set, and onStop clears
            // both together.
            serviceBound = true;

            // Refresh the UI.
            refreshPlaybackUi();

            // The paused state only matters here when the service is playing this screen's
            // playlist.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Start up the blinker if the service is paused (we don't get a STATE_CHANGED).
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // Share the playlist with the service.
            if ((playlist != null) && (audioService != null)) {

                // Three cases: the service holds no tracks, so it takes ours; it holds a matching
                // list, so this screen switches to the service's instance and repoints the
                // adapter; otherwise the service keeps its own list and isCurrentPlaylistPlaying
                // stays false for this screen.
                Playlist sharedPlaylist = audioService.getPlaylist();
                if ((sharedPlaylist == null) || (sharedPlaylist.size() == 0)) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist here zeroes startPosition and turns auto
                    // resume off, so the service does not carry an old start position into the new
                    // list.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(sharedPlaylist)) {
                    // Use the service's copy so that our changes reach it.
                    playlist = sharedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sharedPlaylist);
                }

                // Start the new track if necessary.
                if (autoPlayTrack >= 0) {
                    // A pending launch track takes priority over a pending refresh; either way the
                    // flag is cleared, so a later reconnect does not start playback again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1; // Clear this so we don't do it again.
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update the playlist control buttons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when we've disconnected (should just be if the process crashed).
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * State for the download cache: the binding flag, the sync task that onStop cancels, and the
     * bound AudioCacheService.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private MetadataTask cachedMetadata;

    /**
     * Connection to AudioCacheService, bound in onStart alongside the player connection and
     * unbound with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when we've connected.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Store a reference to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // On every connect the service is switched to the shared cache file and asked to merge
            // this screen's own cache file into it and delete that file.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio96553_cache.dat");
        }

        /**
         * Called when we've disconnected (should just be if the process crashed).
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedMetadata = null;
        }
    };

    /**
     * Receivers are registered with the in-process LocalBroadcastManager, so they only receive
     * broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirrors AudioService broadcasts into the player controls; onStart registers it and onStop
     * unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen never shows another
            // list's state or progress.
            if (!isCurrentPlaylistPlaying()) return;

            // Handle playback state.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
                // below throws on a null or unknown name.
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // Update UI state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing resets the position because a new track is about to start; the
                    // title is pulled from the service because the broadcast carries only the
                    // state name.
                    case Preparing:

                        // Mirror the track title from the service.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Swap play/pause buttons so only pause is showing.
                        updatePlayPauseButtons(true);

                        // Time indicator shouldn't be blinking anymore.
                        stopBlinking();

                        // Set the seek bar and time to zero.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    // Playing re-reads duration, position and title from the service, and
                    // refreshPlaybackUi also starts the once-a-second progressUpdater while the
                    // service reports playing.
                    case Playing:

                        // Mirror the track title and seek bar settings from the service.
                        refreshPlaybackUi();

                        // Swap play/pause buttons so only pause is showing.
                        updatePlayPauseButtons(true);

                        // Time indicator shouldn't be blinking anymore.
                        stopBlinking();

                        break;

                    // Paused starts the blinker, which keeps toggling the current-time view until
                    // Preparing, Playing or Stopped calls stopBlinking.
                    case Paused:

                        // Swap play/pause buttons so only play is showing.
                        updatePlayPauseButtons(false);

                        // Need to blink the time now.
                        if (titleBlinker != null)
                            titleBlinker.start();

                        break;

                    // Stopped can arrive after onStop cleared seekBar, so the view is found again
                    // before it is reset.
                    case Stopped:

                        // Seek to the beginning.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // Swap play/pause buttons so only play is showing.
                        updatePlayPauseButtons(false);

                        // Time indicator shouldn't be blinking anymore.
                        stopBlinking();

                        // Clear the title unless it already shows "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Refresh the highlighted current item in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // notifyDataSetChanged rebinds every row, so the highlighted now-playing row
                // follows the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Handle seek position.
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is applied only while the seek bar is known; a broadcast that
                // arrives earlier is dropped until the next refresh reads the position from the
                // service.
                int seekPosition = 0;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            // Handle updates to current track title.
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Grab the text we're supposed to show.
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // Check whether we're stopped and the current title looks like a normal playlist title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // Example: an empty or missing text shows the no-track string; a real title
                    // that arrives while the service is Stopped becomes blank unless the title
                    // already reads no-track, matching the Stopped branch above.
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                // Update the title with the returned text.
                setTrackTitle(nowPlayingText);
            }
            // Track changes need no handling here.
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {

                // Grab the text we're supposed to show.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                // Update the title with the returned text.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the broadcast action.
            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio96553_PlaylistManager, which passes playlists through its static
     * shared slot rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // takeOver is computed before playlist is replaced, so it compares the service's list
            // with the old one: true when a service exists and either has no playlist or holds one
            // matching ours.
            if ("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should take over the new playlist.
                boolean takeOver = !((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)));
                // The current modes are read before the swap so the incoming playlist keeps the
                // user's shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See if we got a playlist.
                Playlist newPlaylist = Audio96553_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the screen unchanged.
                if (newPlaylist != null) {

                    // Adjust new playlist to previous repeat and shuffle mode settings and use it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service's playlist.
                    syncPlaylistFromService(playlist);

                    // Update the UI and save the new playlist.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back here; for the expanded case expandPlaylist
                    // already asks the manager to save after expanding, so that branch does not
                    // save.
                    savePlaylist();

                    // Hand the playlist to the service.
                    if (takeOver) {
                        // This second hand-over happens only when the service was idle or already
                        // on this list, and it again zeroes startPosition.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI.
                    refreshPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        // Start up the blinker if the service is paused (we don't get a STATE_CHANGED).
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is expanded from scratch and the
                // PLAYLIST_EXPANDED broadcast delivers it.
                expandPlaylist(); // Had to expand.
            } else if ("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Like PLAYLIST_LOADED, but for the freshly expanded version.
                boolean takeOver = !((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See if we got a playlist.
                Playlist newPlaylist = Audio96553_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {

                    // Adjust new playlist to previous repeat and shuffle mode settings and use it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service's playlist.
                    syncPlaylistFromService(playlist);

                    // Update the UI.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the playlist to the service.
                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion has ended whether or not a playlist arrived, so the spinner started by
                // expandPlaylist is removed.
                hideRefreshAction();
            } else if (!"com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only the ERROR action reaches this branch; its STATUS extra must name a
                // PlaylistStatus constant, and only ERROR_EXPANDING changes the UI, by removing
                // the spinner.
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Blinker

    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Runs each time titleBlinker fires and flips the current-time view between shown and
        // hidden. Starting from currentTimeVisible false, the first tick hides the time and the
        // next shows it; stopBlinking forces it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) { // Just in case.
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    //endregion

    //region Progress updater

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and reposts itself every 1000 ms while the service reports
        // playing, so polling ends on its own once playback halts. A position of -1 means there is
        // none, and the label then reads 0:00.
        @Override
        public final void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    int currentTimeSecs = audioService.getPosition();
                    if (currentTimeSecs != -1) {
                        seekBar.setProgress(currentTimeSecs);
                        setCurrentTime(TimeFormatter.format(currentTimeSecs));
                    } else {
                        seekBar.setProgress(currentTimeSecs);
                        setCurrentTime("0:00");
                    }

                    // Schedule again if we're still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //endregion

    //region Share support

    /*
     * Methods to build text string for sharing.
     */

    private String buildNowPlayingText(AudioItem item) {

        // Build full text.
        String text = "";
        // Builds the share text for one item. Example: title "Song", empty album, artist "Band",
        // year "1999" and a URL give "Song (Band, 1999)", a space and the URI, all wrapped by the
        // listening_to string. Without a title only the URI is used, and a null item wraps an
        // empty string.
        if ((item != null)) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                // Build "title (album, artist, year)" if we have any or all of the added parts.
                text = title;
                String album = item.album;
                String author = item.artist;
                String year = item.year;

                // Are any of the parts present?
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasAuthor = (author != null) && (author.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // If so, add them.
                if (hasAlbum || hasAuthor || hasYear) {
                    // Present parts are joined with ", " in the order album, artist, year,
                    // and empty ones are skipped.
                    String info = " (";
                    // The branches keep the separators right: only parts after the first get ", ",
                    // so album "Hits" with year "1999" gives " (Hits, 1999)".
                    if (hasAlbum) {
                        info += album;
                        if (hasAuthor) info += ", " + author;
                        if (hasYear) info += ", " + year;
                    } else if (hasAuthor) {
                        info += author;
                        if (hasYear) info += ", " + year;
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    text += info;
                }

                // See if we have a link.
                if (item.hasUrl()) {
                    // A space separates the URL from the title part; the title is known to be
                    // non-empty here, so the space is always added.
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0))
                    text = item.uri;
            }
        }

        // Now, apply it to the full string.
        return getString(R.string.listening_to, text);
    }

    //endregion

    //region Permissions

    /**
     *
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param track The playlist index of the file to use.
     */
    private void setSoundWithPermission(int type, int track) {
        // NOTE: The type values correspond to the request codes.
        pendingType = type;
        // Stores the request first because the permission flows finish in other callbacks, which
        // read pendingType and pendingTrack back. The type doubles as the permission request code,
        // and onRequestPermissionsResult maps codes 1, 2, 3 to sound types 1, 2, 4 just as the
        // switch below does.
        pendingTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale should be shown, the permission is requested
                // only after the user accepts the explanation dialog; declining or cancelling
                // drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio96553.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);

                                        // The callback method gets the result of the request.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, so request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type); // Handled in onRequestPermissionsResult.
            }
        } else {
            // Permission is already held, so the menu type is mapped to a sound type and used at
            // once; for example alarm type 3 becomes sound type 4. The pending values are then
            // cleared.
            switch (type) {
                case 1: // Ringtone menu item
                    setAsSound(track, 1);
                    break;
                case 2: // Notification menu item
                    setAsSound(track, 2);
                    break;
                case 3: // Alarm menu item
                    setAsSound(track, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Hands the selected track to SetRingtoneService.
     *
     * @param track The playlist index of the file to use.
     * @param soundType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setAsSound(int track, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index holding an item,
        // not a live stream, and for ringtones a phone radio. The first failed check shows its
        // toast and nothing is sent; on success SetRingtoneService receives the item, the playlist
        // folder and the sound type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds skip this
                    // check.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * @return False if the device has no phone radio.
     */
    private boolean hasTelephony() {
        // Returns true when no TelephonyManager is available, so only a manager that reports
        // PHONE_TYPE_NONE yields false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //endregion

    //region Settings manager and permission support.

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant; from M on,
        // Settings.System.canWrite reports whether it was granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Stores the request and, once the user accepts, opens the system write-settings screen for
     * this package with request code 50; onActivityResult then checks the grant again and
     * continues the chain. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Build intent and show settings editor.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);

                                // The result is handled in onActivityResult.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio96553.this.pendingType = -1;
                        Audio96553.this.pendingTrack = -1;
                    }
                });
    }

    //endregion

    //region Dialog helpers

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener choiceListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share choiceListener, which tells them apart by its which argument;
        // dismissing without a button goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //endregion

    //region Simple static worker methods

    /**
     * @return The analytics event name.
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //endregion

    //region Simple worker methods

    /**
     *
     * @param soundType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     * @return The name of the setting corresponding to type.
     * @exception IllegalArgumentException Invalid type.
     */
    private String getSoundTypeLabel(int soundType) {
        // Maps sound types 1, 2 and 4 to their label strings; any other value, such as the menu
        // type 3, throws, so callers must convert menu types to sound types first.
        int resId;
        switch (soundType) {
            case 1: // Ringtone
                resId = R.string.ringtone;
                break;
            case 2: // Notification sound
                resId = R.string.notification_sound;
                break;
            case 4: // Alarm sound
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    //endregion

    //region Top-level menu support methods

    private void syncPlaylistFromService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track. If the service's list
        // differs from the field playlist and does not match newPlaylist, nothing changes.
        // Otherwise the index comes from the service's list when its item there is the service's
        // current item, else from finding that item in newPlaylist by item, then by URI. Example:
        // a URI hit at 5 selects index 5; -1 leaves the index alone.
        if (audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.prepare();
                if (!sharedPlaylist.isEqualTo(playlist)) {
                    if (!sharedPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = sharedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sharedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list so it reflects whether
                // playback is running.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the list is then handed over
            // as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist travels through the manager's static shared slot and the intent carries only
     * the file name, so the slot has to be filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio96553.PlaylistManager.action.SAVE",
                null,
                this,
                Audio96553_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96553_playlist.json");
        Audio96553_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    //endregion

    //region Time helpers

    private void stopBlinking() {
        // Does nothing until the time view has been found, since there is then no visibility to
        // restore.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();

            // Make sure time indicator is always visible when not blinking.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    //region Play/pause button control

    private void updatePlayPauseButtons(boolean setPlaying) {

        // Don't do anything if we're out of sync.
        boolean playing = setPlaying && isCurrentPlaylistPlaying();

        // Toggle buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // playing holds only when a playing state was asked for and this screen's list is the
        // service's; in every other case the play button shows and pause hides.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //endregion

    //region Audio service helpers

    private boolean isCurrentPlaylistPlaying() {
        // True when a service is bound and this screen's playlist matches the service's, whatever
        // the playback state; most UI updates use it to ignore another list's playback.
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Rebuilds the control strip from the service. When this screen's list is the service's, the
     * seek bar is enabled, scaled to the duration and set to the position, the title is filled
     * only if missing or reading no-track, and polling starts while playing. Otherwise everything
     * resets: bar disabled at 0, both times 0:00, no-track title, play button shown, blinking
     * stopped.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Scale seek bar.
                    seekBar.setMax(audioService.getDuration());

                    // Update title if we need to.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get playback position.  If we aren't playing or paused, just set it to zero.
                    int currentSecs = audioService.getPosition();
                    // -1 from getPosition means no position; -1 from getDuration below is treated
                    // the same way.
                    if (currentSecs != -1) {
                        seekBar.setProgress(currentSecs);
                        setCurrentTime(TimeFormatter.format(currentSecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time.
                    int totalSecs = audioService.getDuration();
                    setTotalTime((totalSecs != -1) ? TimeFormatter.format(totalSecs) : "0:00");

                    // We can start updating the position now.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    // Not playing yet.
                    seekBar.setProgress(0);

                }
                // A fresh listener is set on every refresh. Only drags by the user count; they
                // seek only while this list is the service's, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is missing or playing another list, so the controls are reset and
                // the row highlight redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking(); // Since seek bar is at zero.

                // Update the current item highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    /**
     * Method to get the shuffle icon displayed.
     *
     * @param mode Shuffle mode to show.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current image with the highlight color; SEQUENTIAL and any
        // other mode reset the shuffle image and dim it.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode in three places: this screen's playlist, reshuffled when switching on; the
     * service's playlist; and the PLAYLIST_MODE preference that getShuffleMode reads first. The
     * service's list is reshuffled only when there is no local list or hasSameOrder reports a
     * different order; when both fields hold one object it was just shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Reshuffle when switching shuffle on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist too.
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ?
                    !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        // Update the shuffle button image.
        updateShuffleIcon(mode);

        // Save the setting.
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Stored by enum name; loadShuffleMode converts it back with valueOf, so renaming
                // a constant would make older saved values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display toast message to remind the user how this button works.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Method to get the repeat icon displayed.
     *
     * @param mode Repeat mode to show.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one image and ALL_TRACKS the plain repeat image, both in the
        // highlight color; OFF and any other mode show the plain image dimmed.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than by editing its playlist, the
     * local list's field is set directly, and the REPEAT_MODE preference that getRepeatMode reads
     * first is saved last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        // Update the service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update current playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat button image.
        updateRepeatIcon(mode);

        // Save the setting.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display toast message to remind the user how this button works.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio96553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return Whether the toolbar is shown.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     * @param backgroundColor Background color
     * @param foregroundColor Foreground color
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        // Apply the toolbar theme color.
        if (backgroundColor != -1) {
            // -1 as background leaves the controls' background untouched; -1 as foreground makes
            // applyToolbarTheme fall back to the toolbar theme's text color.
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Update component colors.
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Picks the highlight and dim colors, then tints every control: play, pause, prev, next, the
     * title and both times get the highlight, while shuffle and repeat get the dim color.
     */
    private void applyToolbarTheme(int foregroundColor) {

        // Pick the highlight color, taking it from the toolbar theme if none was given.
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            highlightColor = foregroundColor;
        }
        // dimColor starts equal to highlightColor so it has a value when the toolbar theme
        // attribute does not resolve.
        dimColor = highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);

        // Adjust button color.
        ImageView buttons[] = {
                (ImageView) findViewById(R.id.play),
                (ImageView) findViewById(R.id.pause)
        };
        for (ImageView button : buttons) {
            if (button != null)
                button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(highlightColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(highlightColor);

        // Update other buttons.
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon later
        // retint them to match the current modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        // Update time.
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(highlightColor);
    }

    //region Lifecycle support

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved fields and then picks the playlist source: while the
        // manager is already loading or expanding, its broadcast will deliver the list; an
        // expandable list is loaded from the manager's file; otherwise the list is built at once
        // from resource arrays. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Get broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio96553_activity_title);

        // Get player controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music-controls layout; setInflatedId(View.NO_ID) keeps the
        // inflated layout's own id, and a failed inflation hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Grab playback buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Set up main activity controls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that content changes never change the list
        // view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Load state.
        boolean loadedData = false;
        // Reads what onSaveInstanceState wrote, so the keys must match on both sides exactly. A
        // restored pendingItem means a track-info lookup was in progress.
        if (savedInstanceState != null) {
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) loadedData = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service connects and refreshes it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the launch options.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the screen, for
            // example after rotation, does not restart the track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is already busy its broadcast will deliver the playlist, so no second
        // load is started.
        if (!Audio96553_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio96553_track_types, R.array.Audio96553_track_files);
            if (playlistExpandable) {
                // The load's max age is 0 when the track-info dialog is showing or a lookup was
                // restored, and one day otherwise.
                needRefresh = true;
                // Grab it now.
                startPlaylistLoad((showingTrackInfo || loadedData) ? 0L :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // Start with a playlist built from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as the empty list that expandPlaylist builds for the manager.
                builder.id = "Audio96553/playlist_61";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio96553_track_files,
                        R.array.Audio96553_track_titles, R.array.Audio96553_track_descriptions,
                        R.array.Audio96553_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated screen keeps the flags restored from the saved state instead of
            // recomputing them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio96553_track_types, R.array.Audio96553_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager expands, the refresh spinner is shown, or remembered until the
            // options menu exists.
            if (Audio96553_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control to apply to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads (if not disabled).
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, hence the guard before reading the rotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Now, we can apply the default toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, id 3 is the indeterminate progress
     * shown while info is fetched. Closing the info dialog either way clears showingTrackInfo;
     * cancelling the progress dialog while a task runs cancels it and removes dialog 3 so it is
     * created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackBuilder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; preparing dialog 3 is what starts a lookup,
     * which on success ends in showTrackInfo, which removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // Set text of each section.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // The title falls back to the no-title string; the other sections are hidden
                // entirely when empty.
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Heading, divider and text are shown or hidden together so an empty artist leaves
                // no gap; album, year, stream status and description below follow the same
                // pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Manually scroll to last position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after this prepare step has set the text,
                            // restoring the saved offset.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below keep referring to this item after
            // pendingItem is cleared.
            final AudioItem itemToCheck = pendingItem;
            if (itemToCheck != null) {
                if (itemToCheck.type.isLiveStream()) {
                    // Live streams query their status page unless that URL failed last time, in
                    // which case the dialog shows only the item's own fields. A failure recorded
                    // in onError makes the next request for the same URL skip the network.
                    if (hasNewHtml(itemToCheck.uri)) {

                        // Query the stream for its metadata.
                        pendingItem = itemToCheck;

                        // Perform the task.
                        StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(itemToCheck, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two failure codes are remembered in lastBadHtml;
                                // other error codes leave it unchanged.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        metadataTask = task;
                        task.execute(itemToCheck.uri);
                    } else {
                        showTrackInfo(itemToCheck, TrackInfo2.empty());
                    }
                } else {

                    // Get metadata from the file.
                    pendingItem = itemToCheck;
                    // File lookups report through this callback, which moves the result onto the
                    // main thread.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Order matters here: showTrackInfo posts its own runnable first,
                            // which blanks artist, album and year, and the nested post is queued
                            // behind it. The file's tags therefore overwrite the blanks, so a tag
                            // artist "Band" is shown even though showTrackInfo set it to "".
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(itemToCheck, TrackInfo2.empty());
                                        // Runs after showTrackInfo's own post has blanked the tags.
                                        if (trackInfo != null)
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    trackInfoArtist = trackInfo.artist;
                                                    trackInfoAlbum = trackInfo.album;
                                                    trackInfoYear = trackInfo.year;
                                                    // removeDialog discards the dialog already shown so
                                                    // showDialog creates and prepares it again with the
                                                    // tags.
                                                    removeDialog(2);
                                                    showDialog(2);
                                                }
                                            });
                                    }
                                });
                        }
                    };
                    // Assets are opened inside the playlist folder when one is set, so folder
                    // "audio" and file "a.mp3" open "audio/a.mp3"; non-asset items are read from
                    // their URI instead.
                    if (itemToCheck.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String fullPath = null;
                            String filename = itemToCheck.uri;
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                fullPath = playlist.folder + "/" + filename;
                            } else {
                                fullPath = filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog shows the item's own fields with no stream data.
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        // Just show the existing item.
                                        TrackInfo2 info = null;
                                        showTrackInfo(itemToCheck, info);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(itemToCheck.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is dropped and an error toast shown;
                // posting defers this until prepare has returned.
                if (mainHandler != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio96553.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; after a stream URL fails with
     * BAD_HTML, that URL returns false while any other returns true.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the main thread removes dialog 3, fills the info
     * fields and shows dialog 2. Stream data, when present, adds the song title under the item
     * title and builds the status lines; artist, album and year are always blanked, so file tags
     * must be applied after this runs.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Fill in the fields.
                    String metadata = "";
                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // counts as no data; a null info is treated the same way.
                    if ((info != null) && (info != TrackInfo2.empty())) {

                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status text holds online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line, each from its own
                        // format string.
                        metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show it now that we've recorded everything.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText changes even when the view cannot be found, so later comparisons use the intended
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Share is either forced onto the action bar with its icon or removed; refresh is kept only
     * when needRefresh, and a spinner requested before the menu existed is attached now that the
     * item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuTop = shuffleMenu.getSubMenu();
            if (shuffleMenuTop != null) {
                MenuItem modeMenu = shuffleMenuTop.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        // Next, repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenu = repeatSubmenu.findItem(id);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
            }
            break;
            case R.id.share: {
                String itemText = "";
                // Priority: the service's now-playing text plus the current item's URL, else the
                // screen playlist's current item, else a generic message with the app name.
                // Example: title "Song" with a URL gives listening_to("Song"), a space and the
                // URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (itemText.length() > 0)
                            itemText += " ";
                        itemText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    itemText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to a generic message.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // Set up the intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            // The scroll position is saved first so the list can return to it after the manager
            // replaces the playlist; expansion then starts and shows the spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio96553");
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the list to the service and starts the current index; pause and stop go to the
     * service only when one is bound; prev, next, shuffle and repeat are handled below.
     */
    @Override
    public void onClick(View view) {
        // User clicked a button.
        if (view != null) {
            int id = view.getId();
            // TRACK_INDEX is the playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Share the playlist, but set index to zero.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Send analytics info.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio96553");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When this list is the service's, the service changes tracks; otherwise only the
                // local cursor moves and the highlight is redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    // Update the current item highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the current item highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    /**
     * Writes the counterparts of what onCreate reads. The scroll offset is taken from the live
     * dialog only while it is showing; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingType", pendingType);
        savedInstanceState.putInt("PendingTrack", pendingTrack);

        // Save state.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads listIndex from this activity's own private preferences, defaulting to 0.
     */
    private void restoreListPosition() {
        // Get previous position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        // Record position so we can restore it later.
        if (layoutManager != null) {

            // Get the current list position.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;

            // Record it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * One Toast is created lazily and reused, so repeated presses update the same toast's text.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save playlist position.
        saveListPosition();

        // Clear the flag.
        configChanging = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and cancels an unfinished lookup before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        titleBlinker.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //endregion

    //region List item callbacks

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);

        // Report a play event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio96553");
    }

    /**
     * Marks the position as current even without a bound service, so a later play starts there.
     * With a service and an item at that adapter position, the whole list is handed over and a
     * play intent with the index is sent; the same intent binds the service when no connection
     * exists, otherwise the UI refreshes at once.
     */
    private void playTrackAt(int position) {

        // Cache the position so we know what to jump to if we restore.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Share the playlist, but set index to zero.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry's item id is the playlist position and its group id the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share, the numbers onContextItemSelected dispatches
        // on. The info entry needs an item; the ringtone entry also needs a phone radio.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Puts the progress layout into the refresh item; before the menu exists it sets
     * progressPending instead, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else progressPending = true;
    }

    /**
     * progressPending is cleared even without a menu item, so a spinner requested earlier is not
     * shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The adapter is created once with this activity as its listeners; later calls only swap its
     * playlist. After restoring the scroll position, a pending launch track or refresh is played
     * if the service's state allows it.
     */
    private void refreshPlaylistView() {

        // Sanity
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio96553);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore user's place.
        restoreListPosition();

        // Force playback if appropriate.
        if ((playlist != null) && (audioService != null)) {
            // Example: a launch track with the service stopped, or paused on another list, starts
            // playing; if the service is playing, or paused on this list, nothing starts and the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean forcePlay = audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist);
                if (forcePlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1; // Clear this so we don't do it again.
                refreshPending = false;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean forcePlay = audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist);
                if (forcePlay) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The saved preference wins. Because loadRepeatMode defaults to OFF, the playlist and service
     * fallbacks apply only when getAppPreferences returns null; getShuffleMode below follows the
     * same rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the saved mode.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {

            // If we don't have one, get the default value.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get the saved mode.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // If we don't have one, get the default value.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Throws IllegalArgumentException when the stored string is not the name of a RepeatMode
     * constant; loadShuffleMode below behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. An empty list with
     * this screen's id and current modes goes into the shared slot first for the manager to fill,
     * the result is saved to the JSON file afterwards, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio96553.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio96553_PlaylistManager.class);

        // Share an empty playlist with the manager, which fills it in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio96553/playlist_61";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio96553_PlaylistManager.setSharedPlaylist(builder.build());

        // Set extras.
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96553_track_files);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96553_track_titles);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96553_track_descriptions);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96553_track_types);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96553_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxOldAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.obvavik.shelat.Audio96553.PlaylistManager.action.LOAD",
                null,
                this,
                Audio96553_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96553_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Holds the shuffle and repeat modes in a named preference file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    //endregion

    //region Option and context menu selection methods

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Make sure we're not force-opening the menu.
        int view = item.getItemId();
        // Item id -1 goes straight to the superclass; otherwise the group picks the action and the
        // item id is the playlist position. Unknown groups also go to the superclass, and handled
        // ones return true.
        if (view != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm entries first need the write-settings
                        // grant; only then does setSoundWithPermission check storage permission,
                        // so the two grants are collected in that order.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, view);
                        } else {
                            requestWriteSettingsPermission(1, view);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, view);
                        } else {
                            requestWriteSettingsPermission(2, view);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, view);
                        } else {
                            requestWriteSettingsPermission(3, view);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareMenuEnabled) {

                        // The menu item ID is the index of the item in the playlist.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(view);
                            if (audioItem != null) {

                                // Create the message, falling back to a generic one.
                                String itemText = buildNowPlayingText(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                // Set up the intent.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                }
                break;
                // Showing dialog 3 starts the lookup in onPrepareDialog, which reads the
                // pendingItem set just before.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(view);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: // Download and play a track
                case 12: // Download a track
                case 13: // Cancel a download
                case 14: // Play a track
                case 15: // Play a track
                case 16: // Pause
                case 17: // Stop
                case 18: // Rewind the track
                case 19: { // Delete
                    // Cases that build an intent leave it here to be started after the inner
                    // switch; reportPlay logs a play event for download-and-play and for the two
                    // play cases.
                    Intent intent = null;
                    boolean reportPlay = false;
                    switch (item.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(view);
                                if ((audioItem != null) && audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {

                                    // We need to download and play the file.  Set up the intents in advance.
                                    int requestId = IdGenerator.next();

                                    // Set up intent to start playing.
                                    Playlist currentPlaylist = playlist;
                                    // Both PendingIntents get fresh request codes from
                                    // IdGenerator, so each request gets its own PendingIntent
                                    // rather than replacing another built from an equal intent.
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", view);
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                                    // Tell the service what playlist to play.
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    // Tell the service how to (re)load the playlist if it isn't present.
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio96553_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty())
                                        playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                    Intent loadIntent = Audio96553_PlaylistManager.createLoadIntent(this,
                                            "Audio96553_playlist.json");
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                    // Turn it into a PendingIntent so we can send it through the download service.
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestId,
                                            playIntent, 0);

                                    // With a bound cache service the download is requested
                                    // directly; otherwise the DOWNLOAD action starts the service
                                    // with the autoplay intent as an extra. A null play
                                    // PendingIntent shows an error instead.
                                    if (playPendingIntent != null) {

                                        // Request download.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(serviceIntent);
                                        }
                                        reportPlay = true;
                                    } else {

                                        // Show error.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(view);
                                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Download only: when the cache service is not bound, the
                                    // intent built here is started after the switch.
                                    if (cacheService == null) {
                                        intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    } else {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs a bound cache service; without one the selection
                            // does nothing.
                            if ((playlist != null) && (cacheService != null)) {
                                AudioItem audioItem = playlist.getItem(view);
                                if ((audioItem != null)) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrackAt(view);
                            reportPlay = true;
                            break;
                        case 16:
                            // Pause service if it's our current item.
                            if ((audioService != null) && (playlist != null)) {
                                // Pause and stop act only when the item is the current track of
                                // the list the service holds.
                                boolean currentItem = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(view);
                                if (currentItem) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                }
                            }
                            break;
                        case 17:
                            // Stop service if it's our current item.
                            if ((audioService != null) && (playlist != null)) {
                                boolean currentItem = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(view);
                                if (currentItem) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                }
                            }
                            break;
                        case 18: {
                            if ((audioService != null) && (playlist != null)) {

                                // For the current track the service seeks to 0 and the cached
                                // progress is reset; for any other track only the cached progress
                                // is reset, which needs the cache service. The rows are redrawn
                                // only if something changed.
                                boolean changed = false;
                                boolean currentItem = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(view);
                                if (currentItem) {

                                    // Jump to zero.
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(view), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(view), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(view);
                                if ((audioItem != null)) {
                                    if (cacheService == null) {
                                        intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                    } else {
                                        cacheService.deleteDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    if (reportPlay) {
                        // Report a play event.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio96553");
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen: if the grant now exists, the stored request
     * continues into setSoundWithPermission; otherwise it is dropped. Every code also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        setSoundWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4. A
     * cancelled request delivers empty arrays and does nothing. The pending values are cleared
     * after every result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, 1);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, 2);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    //endregion

    //region Helpers for external storage tasks

    /* Checks if external storage is mounted */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or missing storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for a non-empty name whose path, as resolved by the bound cache service, exists on
     * disk.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getPath(fileName)).exists();
    }

    //endregion

    //region Start and stop

    @Override
    protected void onRestart() {
        // On return to a stopped screen an expandable playlist is refreshed: EXPANDED status
        // expands it again, SAVED reloads it with a one-day maximum age, and other statuses do
        // nothing.
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            // Reload or re-expand the playlist depending on its state.
            PlaylistStatus status = Audio96553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step as the player; its connection is not
            // tracked by serviceBinding but is released together with the player's in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers.
        if (audioReceiver == null) {

            // Set up broadcast filter.
            IntentFilter audioFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only after onStop has released the previous
            // one, so repeated starts never register twice.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {

            // Set up broadcast filter.
            IntentFilter toneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            toneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            toneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, toneFilter);
        }

        if (playlistReceiver == null) {

            // Set up broadcast filter.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio96553.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Restore current player state, if any.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio96553_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the sync task.
        if ((cacheSyncTask != null)) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            // Both connections are released together because onStart binds them together.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister player receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up refs.
        trackTitleView = null;
        // Cleared so the views are looked up again after a restart.
        seekBar = null;

        // Get rid of the refresh action.
        hideRefreshAction();
    }

    //endregion

    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads; it must be set before execute, and
         * its fields are read from the background thread.
         */
        Audio96553 owner;

        /**
         * Brings the cache states in line with the files and the player, on a background thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings each cache entry of the playlist in line with the files and the player, and
            // returns whether anything changed so onPostExecute can redraw. The loop checks
            // isCancelled before each item and stops early when cancelled.
            boolean needUpdate = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // mounted comes from NetworkState.isWifi() and downloading from
                // NetworkState.isOnline(); a cached file counts as valid only when mounted is true
                // and the file exists.
                boolean mounted = NetworkState.isWifi();
                boolean downloading = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Make sure the cache status and permanent cache settings are all set correctly.
                    int i;
                    int size = owner.playlist.size();
                    for (i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // A pinned entry whose file is not valid loses its pinned flag; an
                            // unpinned DOWNLOADED entry is pinned if its file is valid, else reset
                            // to NONE. Both cases count as changes.
                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean validFile = mounted && owner.hasCachedFile(cacheItem.fileName);
                                    if (!validFile) {
                                        // File is gone.  Turn off the keep flag.
                                        owner.cacheService.setDownloaded(fromUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = mounted && owner.hasCachedFile(cacheItem.fileName);
                                    if (validFile) {
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only while downloading is true and
                                // the item is downloadable and not a live stream.
                                if (downloading && (state == CacheItem.CacheState.QUEUED)) {

                                    // Resume queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {

                                    // Only the current track can be playing.
                                    if (!currentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // See whether this is our current item.
                            if (currentPlaylist && isCurrentItem) {

                                // Update to current state.
                                if (owner.audioService.isPlaying()) {
                                    // The current track's cache state follows the player:
                                    // STREAMING or PLAYING while playing, PAUSED when paused; any
                                    // other state leaves the entry as it is and is not counted as
                                    // a change.
                                    owner.cacheService.setState(fromUri,
                                            owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                // Update flag.
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // No player, so only check the cached files.
                    int i;
                    // With no player bound only the file checks run, so play states stay as they
                    // are.
                    int size = owner.playlist.size();
                    for (i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean validFile = mounted && owner.hasCachedFile(cacheItem.fileName);
                                    if (!validFile) {
                                        // File is gone.  Turn off the keep flag.
                                        owner.cacheService.setDownloaded(fromUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = mounted && owner.hasCachedFile(cacheItem.fileName);
                                    if (validFile) {
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            return needUpdate;
        }

        /**
         * Runs on the UI thread when doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Object updates) {
            // The Boolean from doInBackground decides whether all rows are rebound; a cancelled
            // task or a missing list view skips the redraw.
            Boolean needUpdate = (Boolean) updates;
            if (!isCancelled() && needUpdate && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs on the UI thread when the task is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
