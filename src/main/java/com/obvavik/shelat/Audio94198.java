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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio94198 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    private static ParentChecker parentChecker = new ParentChecker();

    //********************************************************************************************
    //
    // Private Variables

    // General
    int appNameResId = -1;
    private int toolbarColor;

    // Audio cache service
    private AudioCacheService audioCacheService;

    // Audio service
    private AudioService audioService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast managers
    private LocalBroadcastManager localBroadcastManager;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Configuration change
    private boolean configRetained;

    // Context menu
    private int pendingRequestCode = -1;
    /**
     * -1 in pendingRequestCode or pendingTrackIndex means no ringtone request is in progress.
     */
    private int pendingTrackIndex = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Layout references
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Pending refresh
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    // Track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is showing; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Location of the last failed stream info lookup, saved as "LastBad7Html".
     */
    volatile String lastErrorHtml;
    private View trackInfoView;

    // Playlist
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * pendingAutoPlay asks for track 0 once the service and playlist are both ready. An
     * autoPlayTrack other than -1 takes precedence.
     */
    private boolean pendingAutoPlay;

    // Stream mode
    private PlayerType streamMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // UI element
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    // Toolbar
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Playback UI
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Manage service connection
    private boolean serviceBound = false;
    /**
     * serviceStarting is set when binding begins and cleared only in onStop after an unbind.
     */
    private boolean serviceStarting = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The service's playlist decides who owns playback. An empty one is replaced by ours. One
        // that isSame ours is adopted as our object, so both sides share one index and one set of
        // modes. A different one is left playing untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Remember we are bound to the service and connect to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refresh playback UI
            refreshPlaybackUi();
            // Paused playback of our playlist is shown by blinking the current time.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Get the active playlist
            if (playlist != null && audioService != null) {

                // A null or empty service playlist counts as free and takes ours.
                Playlist playlistTemp = audioService.getPlaylist();
                if (playlistTemp == null || playlistTemp.size() == 0) {

                    // No current playlist, so use ours
                    audioService.setPlaylist(playlist);
                    // A newly assigned playlist starts with no buffered position and no pending
                    // resume.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(playlistTemp)) {

                    // Audio service has our playlist
                    playlist = playlistTemp;

                    // Update playback state after the service playlist was adopted
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Update the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistTemp);
                    }
                }

                // Auto play
                if (autoPlayTrack >= 0) {
                    // Auto play runs here only when a playlist existed at connect time; otherwise
                    // refreshPlaylistView handles it once the playlist arrives. A track from the
                    // launching intent wins over pendingAutoPlay, and both are consumed.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update action bar shuffle icon
            updateShuffleIcon(getShuffleMode());

            // Update action bar repeat icon
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Release the player
            serviceBound = false;
        }
    };

    /**
     * The cache file is selected before this screen's saved cache state is loaded and merged; keep
     * the two calls in this order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Remember we are bound to the service and connect to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the cache file
            audioCacheService.switchToCache("audio_cache.dat");

            // Load the cache state
            audioCacheService.requestMergeAndDelete("Audio94198_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Mark no connection to the cache service
            cacheBound = false;
            // loadTask is dropped together with the connection.
            loadTask = null;
        }
    };
    private boolean cacheBound;

    // Manage blinker
    private Blinker blinker = new Blinker(
        new Runnable() {
            // Each tick flips currentTimeView between visible and invisible, and blinkVisible
            // holds the state for the next tick. stopBlinking leaves the view visible.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private boolean blinkVisible = false;

    /**
     * Polls the service once a second and reposts itself only while it is playing, so the loop
     * ends on its own when playback stops. Once onStop clears seekBar, the next run neither
     * updates nor reposts. refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means none and is shown as 0:00.
                    if (seekPos == -1) {

                        // Get current playback position
                        seekBar.setProgress(seekPos);

                        // Update current time UI
                        setCurrentTimeText("0:00");
                    } else {

                        // Get current playback position
                        seekBar.setProgress(seekPos);

                        // Update current time UI
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }

                    // Restart timer if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Loader task
    private MetadataTask loadTask;

    // Main thread handler
    private final Handler handler = new Handler();

    // Rotation
    private int displayRotation = -1;

    // Auto play
    private int autoPlayTrack = -1;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Broadcasts arrive through LocalBroadcastManager, and only between onStart and onStop while
     * registered.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // If player is not in control
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts about a playlist other than ours must not touch this screen.
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the state extra must be an
                // exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:

                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:

                        // Update UI
                        refreshPlaybackUi();

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();
                        break;
                    case Preparing:

                        // Set title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();

                        // Clear playback time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:

                        // Clear playback time
                        if (seekBar == null) {
                            // onStop clears seekBar, so Stopped looks it up again to reset it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // Clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Only a real title is blanked; the no-track text stays after a stop.
                            setTrackTitle("");
                        }
                        break;
                }

                // Update playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row display depends on playback state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

                // Update progress
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Get now playing text
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and a real title is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    // If no track is playing
                    boolean hideText = audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track));
                    if (hideText) {
                        text = "";
                    }
                }

                // Set title
                setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Builds share text for an item. The title is followed by whichever of artist, album and year
     * exist, in parentheses, then the location for web URLs. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; with only album "X" it gives "Song (X)". Without
     * a title the location is used. A null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {

        // Start the return value
        String text = "";

        // If the item exists
        if (item != null) {

            // Get title
            String titleString = item.title;

            // Was a title found
            if (titleString != null && titleString.length() > 0) {

                // Get the artist, album, and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Get whether we have any tag info
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundYear = (year != null && year.length() > 0);

                // If we have tag info
                if (foundArtist || foundAlbum || foundYear) {

                    // Add parentheses to title
                    titleString += " (";

                    // If we have artist info
                    if (foundArtist) {

                        // Add artist
                        titleString += artist;

                        // If we have album info
                        if (foundAlbum) {

                            // Add album
                            titleString += ", " + album;
                        }

                        // If we have year info
                        if (foundYear) {

                            // Add year
                            titleString += ", " + year;
                        }
                    } else {

                        // If we have album info
                        if (foundAlbum) {

                            // Add album
                            titleString += album;

                            // If we have year info
                            if (foundYear) {

                                // Add year
                                titleString += ", " + year;
                            }
                        } else {

                            // If we have year info
                            if (foundYear) {

                                // Add year
                                titleString += year;
                            }
                        }
                    }

                    // Add a close parentheses to title
                    titleString += ")";
                }

                // If the item location is a web URL
                if (item.hasUrl()) {

                    // If the track already has text
                    if (titleString.length() > 0) {

                        // Add a space
                        titleString += " ";
                    }

                    // Add location
                    titleString += item.uri;
                }

                // Use the title
                text = titleString;
            } else {

                // Assign item location
                String path = item.uri;
                // A null or empty location leaves the text empty.
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text is still passed to the listening_to format.
        return getString(R.string.listening_to, text);
    }


    /**
     * This is the storage-permission step of setting a sound. Request codes 1, 2 and 3 mean
     * ringtone, notification and alarm, and the same codes come back in
     * onRequestPermissionsResult. Code and track are kept in the pending fields because the result
     * callbacks carry only the code. Both return to -1 on every path that ends the request.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {

        // Save parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have permission to write to external storage
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // If permission was previously denied
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display an explanation
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Request permission to write to external storage
                                    ActivityCompat
                                        .requestPermissions(Audio94198.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or dismissing the explanation ends the request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {

                // Request permission to write to external storage
                ActivityCompat
                    .requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {

            // We already have permission to write to external storage
            switch (requestCode) {
                // Other codes start nothing but still clear the pending state below.
                case 1:

                    // Start service to set the ringtone
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:

                    // Start service to set the notification sound
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:

                    // Start service to set the alarm sound
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear parameters
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private void loadPlaylist(long maxAgeMilliseconds) {

        // Set intent to load the playlist
        Intent loadIntent;
        loadIntent = new Intent(
            "com.obvavik.shelat.Audio94198.PlaylistManager.action.LOAD",
            null,
            this,
            Audio94198_PlaylistManager.class
        );
        loadIntent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio94198_playlist.json"
        );
        loadIntent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
        );

        // Start service to load the playlist or expand it if necessary
        startService(loadIntent);
    }


    /**
     * Called from task callbacks and from the asset error path. The dialog work is posted to the
     * main-thread handler. Pending task and item are cleared first, so onSaveInstanceState stops
     * storing GettingTrackInfo and a recreated activity does not fetch again.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Clear pending track
        pendingTask = null;
        pendingItem = null;

        // Show the track info on the main thread
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {

                        // Dismiss progress dialog if showing
                        removeDialog(3);

                        // Create the message
                        String delimiter = System.getProperty("line.separator");
                        String message;
                        String title;
                        String album;
                        String artist;
                        String year;
                        String shoutcast;
                        String description;

                        // Without stream info only the item title is used, and the empty shoutcast
                        // text hides that section in onPrepareDialog.
                        if (info == null || info == TrackInfo2.empty()) {

                            // Assign title
                            title = item.title;

                            // No shoutcast info
                            message = "";
                        } else {

                            // Assign title
                            if (info.getSongTitle().length() > 0) {
                                // The server title goes two line separators below the item title.
                                title = item.title + delimiter + delimiter + info.getSongTitle();
                            } else {
                                title = item.title;
                            }

                            // Status
                            message =
                                getString(info.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                    + delimiter;

                            // Listeners
                            message +=
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                    + delimiter;

                            // Peak listeners
                            message += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + delimiter;

                            // Maximum listeners
                            message += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + delimiter;

                            // Average bitrate
                            message += getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        // Fill in unavailable members
                        shoutcast = message;
                        // Artist, album and year are empty here, so onPrepareDialog hides those
                        // rows until onTrackInfo sets a tagged track's.
                        artist = "";
                        album = "";
                        year = "";
                        description = item.description;

                        // Save track info
                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoDescription = description;
                        trackInfoScrollY = 0;

                        // Show track info dialog
                        showingTrackInfo = true;
                        // showingTrackInfo must be true before showDialog(2), because
                        // onPrepareDialog fills the view only while it is set. trackInfoScrollY
                        // was reset to 0 so the new text starts at the top.
                        showDialog(2);

                        // Check the item location against the last failed one
                        isNewErrorHtml(item.uri);
                    }
                }
            );
        }
    }


    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the inactive color. SHUFFLE keeps the
     * current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // Get the shuffle menu indicator
        ImageButton playlistIndicator;
        playlistIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        // If the indicator exists
        if (playlistIndicator != null) {

            // Update indicator to match shuffle mode
            switch (shuffleMode) {
                case SEQUENTIAL:

                    // Use black shuffle icon
                    Resources resources = getResources();
                    int resId = R.drawable.ic_shuffle_black_24dp;
                    Drawable drawable = resources.getDrawable(resId);
                    playlistIndicator.setImageDrawable(drawable);

                    // Use disabled color
                    playlistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:

                    // Use active color
                    playlistIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:

                    // Use black shuffle icon
                    resources = getResources();
                    resId = R.drawable.ic_shuffle_black_24dp;
                    drawable = resources.getDrawable(resId);
                    playlistIndicator.setImageDrawable(drawable);

                    // Use disabled color
                    playlistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to our playlist, to the service's playlist and to preferences, then updates
     * the icon. Turning shuffle on reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // If the playlist exists
        if (playlist != null) {

            // Save shuffle mode
            playlist.shuffleMode = shuffleMode;

            // If shuffle is on
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Create random play order
                playlist.shuffle();
            }
        }

        // Get service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {

            // Get audio service playlist
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            // Set shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;

            // If shuffle is on and the service playlist doesn't share our order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that already shares our order, such as the same object
                // shuffled just above, is not shuffled a second time, so both keep one order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {

                    // Create random play order
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update action bar shuffle icon
        updateShuffleIcon(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. readSavedShuffleMode parses it back with valueOf, and
                // commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive color. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // Get the repeat menu indicator
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        // If the indicator exists
        if (repeatIcon != null) {

            // Update indicator to match repeat mode
            switch (repeatMode) {
                case OFF:

                    // Use repeat icon
                    Resources resources = getResources();
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Drawable drawable = resources.getDrawable(resId);
                    repeatIcon.setImageDrawable(drawable);

                    // Use disabled color
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

                    // Use repeat one indicator
                    resources = getResources();
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    drawable = resources.getDrawable(resId);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:

                    // Use repeat indicator
                    resources = getResources();
                    resId = R.drawable.ic_repeat_black_24dp;
                    drawable = resources.getDrawable(resId);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:

                    // Use repeat icon
                    resources = getResources();
                    resId = R.drawable.ic_repeat_black_24dp;
                    drawable = resources.getDrawable(resId);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, while our playlist takes it
     * directly. The mode is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update action bar repeat icon
        updateRepeatIcon(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // playerInControl is taken against the old playlist, before it is replaced below. The
            // service gets the new list only when it had none or was playing the list this screen
            // showed.
            if ("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Player is in control if the service exists and has no playlist or has ours
                boolean playerInControl = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                // Get the current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before playlist is replaced. getShuffleMode and getRepeatMode
                // prefer saved preferences, so the loaded list takes the stored modes rather than
                // whatever it carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the current playlist
                Playlist currentPlaylist = Audio94198_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves this screen unchanged. Only the LOADED path calls
                // savePlaylist.
                if (currentPlaylist != null) {

                    // Set playlist
                    playlist = currentPlaylist;

                    // Preserve state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge with the service playlist
                    mergeServicePlaylist(playlist);

                    // Display the list
                    refreshPlaylistView();

                    // Update action bar shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update action bar repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist
                    savePlaylist();

                    // If the audio player is in control
                    if (playerInControl) {

                        // Assign the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh playback UI
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                startPlaylistExpand();
            } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Player is in control if the service exists and has no playlist or has ours
                boolean playerInControl = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                // Get the current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the current playlist
                Playlist currentPlaylist = Audio94198_PlaylistManager.getCurrentPlaylist();
                // The EXPANDED path mirrors LOADED but does not save; startPlaylistExpand already
                // asked the manager with SAVE_AFTER_EXPANDING. The spinner stops even when no
                // playlist came back.
                if (currentPlaylist != null) {

                    // Set playlist
                    playlist = currentPlaylist;

                    // Preserve state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge with the service playlist
                    mergeServicePlaylist(playlist);

                    // Display the list
                    refreshPlaylistView();

                    // Update action bar shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update action bar repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // If the audio player is in control
                    if (playerInControl) {

                        // Assign the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop spin
                stopRefreshSpinner();
            } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get status
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                // spinner; other errors leave it running.
                if (statusString != null) {

                    // Get status value
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Dispatch by status
                    switch (status) {
                        case ERROR_EXPANDING:

                            // Stop spin
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the service's position when a reloaded or expanded list replaces one it is already
     * playing. If the service holds a different playlist, it is left untouched. Otherwise
     * newPlaylist is handed to the service and bufferedPosition is reset to 0. Nothing happens
     * when the service or newPlaylist is null.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            // Get the service playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service is not using our playlist object
                if (!servicePlaylist.isEqualTo(playlist)) {

                    // Leave the service alone if it plays a different playlist
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A different playlist in the service belongs to another list that is
                        // playing, so the service keeps it and newPlaylist is not assigned.
                        return;
                    }

                    // If the playlist positions differ
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if the item at that index is
                    // the one the service is actually playing. Otherwise the current item is
                    // looked up in the new list, first by item and then by location. Example: the
                    // service plays "b.mp3" at index 1 and the reload puts it at index 3, so index
                    // 3 is selected.
                    if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {

                        // Find the current service item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If the track index is valid
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // When the item is not found, -1 fails isValidIndex and newPlaylist keeps
                        // its own current index.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Preserve the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Assign the playlist to the player
            audioService.setPlaylist(newPlaylist);
            // Every playlist handed to the service starts with no buffered position.
            audioService.startPosition = 0;
        }
    }

    /**
     * clickListener receives every button press and dispatches on which. cancelListener runs when
     * the dialog is cancelled without a button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        // Create dialog builder
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);

        // Configure builder
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, clickListener);
        builder = builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder = builder.setOnCancelListener(cancelListener);

        // Create dialog
        Dialog alertDialog = builder.create();

        // Show the dialog
        alertDialog.show();
    }

    /**
     * Negative positions come from a blank row and are ignored. The event is logged even when
     * playTrack starts nothing, for example while the service is unbound.
     */
    @Override
    public final void onItemClick(int position) {

        // Ignore blank entry
        if (position < 0) return;

        // Run the track
        playTrack(position);

        // Log event
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio94198");
    }

    /**
     * Group ids encode the action and item ids the track position, which onContextItemSelected
     * reads back. Menu.FIRST is 1, so the groups are 1 ringtone, 2 notification, 3 alarm, 4 share
     * and 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Ignore invalid entries
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If ringtone context menu is enabled
        if (ringtoneMenuEnabled) {

            // If the device has a telephony radio
            if (hasTelephony()) {

                // Add menu item to set ringtone
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        // If notification context menu is enabled
        if (notificationMenuEnabled) {

            // Add menu item to set notification sound
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // If alarm context menu is enabled
        if (alarmMenuEnabled) {

            // Add menu item to set alarm sound
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // If share context menu is enabled
        if (shareTrackMenuEnabled) {

            // Add menu item to share the track
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, as added in onCreateContextMenu; the group id selects
        // the action. A position of -1 goes straight to super.
        int position = item.getItemId();

        // If list is not empty and a valid position was selected
        if (position != -1) {

            // Groups 1 to 3 first need the system settings grant (canWriteSettings) and then
            // storage permission before the sound is set. Request code 1, 2 or 3 travels with the
            // track through both steps.
            switch (item.getGroupId()) {
                case Menu.FIRST:

                    // If ringtone context menu is enabled
                    if (ringtoneMenuEnabled) {

                        if (canWriteSettings()) {

                            // Request permission to write to external storage
                            requestRingtonePermission(1, position);
                        } else {

                            // Request permission to write system settings
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case Menu.FIRST + 1:

                    // If notification context menu is enabled
                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {

                            // Request permission to write to external storage
                            requestRingtonePermission(2, position);
                        } else {

                            // Request permission to write system settings
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case Menu.FIRST + 2:

                    // If alarm context menu is enabled
                    if (alarmMenuEnabled) {

                        // If we have permission to write system settings
                        if (canWriteSettings()) {

                            // Request permission to write to external storage
                            requestRingtonePermission(3, position);
                        } else {

                            // Request permission to write system settings
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case Menu.FIRST + 3:

                    // If share context menu is enabled
                    if (shareTrackMenuEnabled) {

                        // Start building intent
                        Intent sendIntent = null;

                        // If playlist exists
                        if (playlist != null) {

                            // Get selected item
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                // Get now playing text
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {

                                    // Assign default text
                                    nowPlaying =
                                        getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId)
                                        );
                                }

                                // Configure intent
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {

                                // Display error message
                                Toast
                                    .makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {

                            // Display error message
                            Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        // If intent has been created
                        if (sendIntent != null) {

                            // Start activity to share track
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the track and log the same event as a row click.
                case 14:
                case 15:

                    // Play the track
                    playTrack(position);

                    // Log event
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio94198");
                    return true;
                // Group 11 downloads the track and asks for playback once it is downloaded. Live
                // streams and non-downloadable items are skipped.
                case 11:

                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes from IdGenerator.next().
                            // The platform treats PendingIntents with an equal Intent and an equal
                            // request code as the same one, and extras are not part of that
                            // comparison. With flags 0 an existing match is returned unchanged, so
                            // reused codes could hand out an older TRACK_INDEX, TITLE or
                            // PLAYLIST_ID.
                            int requestCode = IdGenerator.next();
                            Playlist passedPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            // Set playback intent
                            Intent playbackIntent =
                                new Intent(
                                    "com.obvavik.shelat.audio.action.PLAY", null,
                                    Audio94198.this,
                                    AudioService.class);

                            // Set item index
                            playbackIntent.putExtra(
                                "com.obvavik.shelat.extra.TRACK_INDEX", position
                            );

                            // Set player type
                            playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                            // If a playlist exists
                            if (passedPlaylist != null) {

                                // Set the playlist ID
                                String playlistId = passedPlaylist.id;
                                playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlistId);
                            }

                            // Set the playlist manager prefix
                            playbackIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio94198_PlaylistManager.getActionPrefix()
                            );

                            // If the item title exists
                            if (itemTitle != null && !itemTitle.isEmpty()) {

                                // Set the title in the intent
                                playbackIntent.putExtra(
                                    "com.obvavik.shelat.extra.TITLE",
                                    itemTitle
                                );
                            }

                            // Build the intent that will load the playlist
                            Intent loadIntent =
                                Audio94198_PlaylistManager
                                    .newLoadIntent(
                                        this,
                                        "Audio94198_playlist.json"
                                    );

                            // Set pending intent to load the passed playlist
                            playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Get the pending intent
                            PendingIntent playbackPendingIntent;
                            // The playback request goes to the cache service as a PendingIntent,
                            // with AUTOPLAY set. It carries a second PendingIntent that loads
                            // Audio94198_playlist.json.
                            playbackPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playbackIntent,
                                0
                            );

                            // A null result shows the unable-to-start message instead of queuing
                            // the download.
                            if (playbackPendingIntent != null) {

                                // If the service exists
                                if (audioCacheService != null) {

                                    // Enqueue for download with playback
                                    audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playbackPendingIntent
                                    );
                                } else {

                                    // Create the download intent
                                    Intent downloadIntent =
                                        new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    // Set item parameters
                                    String itemUrl = audioItem.uri;
                                    downloadIntent
                                        .putExtra("com.obvavik.shelat.extra.FROM_URI", itemUrl);
                                    downloadIntent
                                        .putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);

                                    // Set the playback pending intent
                                    downloadIntent.putExtra(
                                        "com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                        playbackPendingIntent
                                    );

                                    // Start service to enqueue the item
                                    startService(downloadIntent);
                                }

                                // Log event
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio94198");
                            } else {

                                // Display error message
                                Toast
                                    .makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    )
                                    .show();
                            }
                        }
                    }
                    return true;
                // Group 12 only downloads; AUTOPLAY is false and no playback intent is attached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly. Unbound, the same request
                            // goes out as an intent that starts the service.
                            if (audioCacheService != null) {

                                // Enqueue the audio file for download and caching
                                audioCacheService.download(audioItem.uri);
                            } else {

                                // Create intent to enqueue the download
                                Intent downloadIntent =
                                    new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                // Set item parameters
                                String itemUrl = audioItem.uri;
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", itemUrl);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);

                                // Start service to enqueue the item
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Dequeuing needs the bound cache service; while unbound the selection does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // Dequeue the track from the download queue
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Groups 16 and 17 act only on the track the service is playing from this
                // playlist. Any other position is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pauseCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (pauseCurrentTrack) {

                            // Reset playback buffering position
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Pause
                            Intent pauseIntent =
                                new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio94198.this,
                                    audioService.getClass()
                                );
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (stopCurrentTrack) {

                            // Reset playback buffering position
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Stop
                            Intent stopIntent =
                                new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio94198.this,
                                    audioService.getClass()
                                );
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // Replay moves the current track back to 0 and clears its saved cache
                        // position. For any other track only the saved position is cleared, and
                        // only while the cache service is bound.
                        boolean replayCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (replayCurrentTrack) {

                            // Clear playback buffering position
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Move to the start of the track
                            audioService.seekTo(0);
                            if (audioCacheService != null) {

                                // Clear the saved position
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {

                            // Clear the saved position
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (updated) {

                            // Update playlist
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {

                                // Delete the cached audio file
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {

                                // Create intent to delete from cache
                                Intent removeIntent =
                                    new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                // Set item parameters
                                String itemUrl = audioItem.uri;
                                removeIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", itemUrl);

                                // Start service to delete from cache
                                startService(removeIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio94198_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a toast and starts
     * nothing. ringtoneType must be one of the three RingtoneManager types, because
     * getRingtoneTypeLabel throws for any other.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        // If the external storage directory is mounted
        if (isExternalStorageMounted()) {

            // If the playlist exists
            if (playlist != null) {

                // Get the selected item
                AudioItem audioItem =
                    playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                // If we got the selected audio file
                if (audioItem != null) {

                    // If the selected item is live
                    if (audioItem.type.isLiveStream()) {

                        // Display error message
                        Toast
                            .makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {

                        // If the device doesn't have a telephony service and a ringtone
                        // was requested
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            // Display message
                            Toast
                                .makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                .show();
                        } else {

                            // Start service to set the ringtone
                            Intent intent =
                                new Intent(
                                    this,
                                    SetRingtoneService.class);
                            // The item, playlist folder and type go to SetRingtoneService. Its
                            // outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                            intent.putExtra(
                                "com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            intent.putExtra(
                                "com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra(
                                "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                    }
                } else {

                    // Display error message
                    Toast
                        .makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {

                // Display error message
                Toast
                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {

            // Display error message
            Toast
                .makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Code 50 comes back from the system write-settings screen opened in
     * requestWriteSettingsPermission. resultCode is not used; canWriteSettings is read again
     * instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatch on requestCode
        switch (requestCode) {
            // When the grant is now present and a request is pending, the saved code and track
            // continue to the storage permission step. Otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {

                    // If there is a pending request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                        // Continue with the external storage permission
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {

                    // Clear parameters
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request is interrupted, so its length is checked before
     * index 0. The track comes from pendingTrackIndex, not from the result. Pending state is
     * cleared afterwards for every code, unknown ones included.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {

        // Dispatch on requestCode
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Start service to set the ringtone
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Start service to set the notification sound
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Start service to set the alarm sound
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear parameters
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    //********************************************************************************************
    //
    // Overridden methods

    @Override
    public void onBackPressed() {

        // Call the parent implementation
        super.onBackPressed();
    }


    /**
     * Play hands our playlist to the service before sending the play intent. It always switches
     * the service to this screen's list at its current index, or 0 without a playlist. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {

        // If the view is valid
        if (view != null) {

            // Get the view id
            int viewId = view.getId();

            // Dispatch the click
            if (viewId == R.id.play) {

                // If the service is bound
                if (audioService != null) {

                    // Assign the playlist
                    audioService.setPlaylist(playlist);

                    // Reset playback buffering position
                    audioService.startPosition = 0;

                    // Use current player type
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    // Set item index
                    playIntent.putExtra(
                        "com.obvavik.shelat.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex(): 0
                    );

                    // Set player type
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    // Play
                    startService(playIntent);

                    // Log event
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio94198");
                }
            } else if (viewId == R.id.pause) {

                // If the service is bound
                if (audioService != null) {

                    // Pause the player where it is
                    Intent pauseIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {

                // If the service is bound
                if (audioService != null) {

                    // Stop the player
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they only move our playlist's index and redraw, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent =
                        new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // Toggle shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    // Turn shuffle on
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {

                    // Turn shuffle off
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Toggle repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:

                        // Repeat current song
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:

                        // Repeat all songs
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:

                        // Turn repeat off
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Views and recyclerView are set up before anything can reach playTrack or refreshPlaybackUi,
     * which read recyclerView without a null check. Service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio94198_activity_title);

        // Inflate and set up the music controls view
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // View.NO_ID as the inflated id keeps the id declared in the music_controls layout on the
        // inflated view.
        if (musicControlsStub != null) {

            // Set music controls layout
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // Set an unused view id for the stub
            musicControlsStub.setInflatedId(View.NO_ID);

            // Inflate controls
            if (musicControlsStub.inflate() == null) {

                // Hide the stub
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Configure play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Configure pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Configure previous button
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }

        // Configure next button
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }

        // Configure shuffle indicator
        ImageButton ibIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibIndicatorShuffle != null) {
            ibIndicatorShuffle.setOnClickListener(this);
        }

        // Configure repeat indicator
        ImageButton ibIndicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibIndicatorRepeat != null) {
            ibIndicatorRepeat.setOnClickListener(this);
        }

        // Set up recycler control
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Create accent color if necessary
        if (appNameResId == -1) {

            // -1 marks the accent color as not yet resolved.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // If state was saved
        boolean showTrackInfoRestored = false;
        // Restores what onSaveInstanceState wrote. The keys, including "LastBad7Html" and
        // "GettingTrackInfo", must match there.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

            // Recover state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending before recreation keeps its item for dialog 3, and the
            // playlist load below then uses a max age of 0.
            if (pendingItem != null) {
                showTrackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {

                // Set title
                setTrackTitle(statusText);
            }
            // startProgressWhenReady lets a spinner that was pending before recreation start once
            // the menu exists.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent that started us
        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {

            // Get auto play track
            autoPlayTrack = savedInstanceState == null ? launchingIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Don't auto play now
        pendingAutoPlay = false;

        // If the playlist manager is not running
        boolean isPlaylistLoading = Audio94198_PlaylistManager.isLoading(this);
        // While the manager is already loading, its broadcast will deliver the playlist, so no
        // second load or local build happens here.
        if (!isPlaylistLoading) {

            // Determine if the playlist can be expanded
            int trackTypesId = R.array.Audio94198_track_types;
            int trackFilesId = R.array.Audio94198_track_files;
            // Expandable playlists are loaded or expanded by the manager service and arrive
            // through PlaylistManagerReceiver. Otherwise the list is built at once from the
            // resource arrays. 86400000 ms is one day (24 × 60 × 60 × 1000); 0 is passed while
            // track info is showing or being restored.
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);

            // If the playlist is expandable
            if (playlistExpandable) {

                // Show the refresh menu item
                needRefreshAction = true;

                // Load or expand the playlist
                loadPlaylist(
                    (showingTrackInfo || showTrackInfoRestored)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS
                );
            } else {

                // Build playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and automatic source as the list seeded in startPlaylistExpand.
                builder.id = "Audio94198/playlist_48";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                    this,
                    R.array.Audio94198_track_files,
                    R.array.Audio94198_track_titles,
                    R.array.Audio94198_track_descriptions,
                    R.array.Audio94198_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Display the playlist
                refreshPlaylistView();
            }
        } else {

            // If the activity has just been created
            if (savedInstanceState == null) {

                // Set the playlist menu
                playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio94198_track_types, R.array.Audio94198_track_files
                );
                // needRefreshAction is taken from the resources only on first creation; a
                // recreated activity keeps the restored value.
                needRefreshAction = playlistExpandable;
            }

            // Start spinner if playlist manager is expanding
            if (Audio94198_PlaylistManager.isExpanding(this)) {

                // Start spin
                startRefreshSpinner();
            }
        }

        // Use music volume for hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and add ads
        int layoutId = R.id.contentAdLayout;
        AdManager.loadContentAd(this, (LinearLayout) findViewById(layoutId));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // Apply toolbar theme colors
        applyToolbarTheme(-1);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. refreshMenuItem then becomes
     * the target of spinner calls, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate our list menu layout
        MenuInflater inflater = getMenuInflater();
        int resId = R.menu.audio_list_options_menu;
        inflater.inflate(resId, menu);

        // If sharing is enabled
        if (shareMenuEnabled) {

            // Make the share menu item action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                // Show the share item in the action bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // If the share menu item exists
                if (shareMenuItem != null) {

                    // Show the share item in the action bar
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Assign share icon
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        // Assign the refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {

                // Start the rotating refresh icon
                startRefreshSpinner();
            }
        } else {

            // Remove the menu item
            refreshMenuItem = null;
            // refreshMenuItem must be null once the item is removed, so spinner calls defer
            // instead of touching a missing item.
            menu.removeItem(R.id.refresh);
        }

        // Show the menu items in the action bar
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Create and add ads
        int layoutId = R.id.contentAdLayout;
        AdManager.loadContentAd(this, (LinearLayout) findViewById(layoutId));
    }

    /**
     * The running track info task is cancelled with interruption. audioService is cleared so later
     * code that checks it skips the service.
     */
    @Override
    public void onDestroy() {
        blinker.stop();

        // Cancel the task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Mark no connections with service(s)
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled stays false for the shuffle items, so super.onOptionsItemSelected also sees them.
     * Repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Assume we will not handle the event
        boolean handled = false;

        // Dispatch by identifier
        switch (item.getItemId()) {
            // goto_current_track always answers with the no-current-track message.
            case R.id.goto_current_track:

                // Display error message
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Handled event
                handled = true;
                break;
            case R.id.refresh:

                // Remember list position
                saveListPosition();

                // Expand the playlist items
                startPlaylistExpand();

                // Log event
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio94198");

                // Handled event
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    // Handled event
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    // Handled event
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    // Handled event
                    handled = true;
                }
                break;
            case R.id.share:

                // Handled event
                handled = true;

            {
                // Share text prefers the service's now-playing text when it has a track, with the
                // location appended for web URLs. Next comes the current playlist item, and last
                // the app's display name.
                String nowPlaying = "";
                // The no-track placeholder is never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
            }
            break;
            case R.id.stop:

                // If the service is bound
                if (audioService != null) {

                    // Stop
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(stopIntent);
                }

                // Handled event
                handled = true;
                break;
        }

        // Let the parent process the event if we didn't
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Remember list position
        saveListPosition();

        // Clear the configuration change flag
        configRetained = false;
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is the progress dialog and
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are shown only for a non-empty value and set
            // to GONE otherwise, so empty fields leave no gap.
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Delay the scroll so the ScrollView finishes invalidating itself
                        // and the saved scrollY will be valid
                        final ScrollView scrollview =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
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
        } else if (id == 3) {

            // If there is an item being displayed
            if (pendingItem != null) {

                // If this is a live stream
                if (pendingItem.type.isLiveStream()) {

                    // If the location didn't fail last time
                    if (isNewErrorHtml(pendingItem.uri)) {

                        // Only a live location that did not fail last time is queried. A failure
                        // stores the location in lastErrorHtml.
                        final AudioItem item = pendingItem;

                        // Create a callback to retrieve stream info
                        Downloader.DownloadListener callback =
                            new Downloader.DownloadListener() {

                                // The result is shown through showTrackInfo, which also clears the
                                // pending task and item.
                                public final void onDownloaded(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                public final void onError(String url, int code) {

                                    // Remember the failed location
                                    lastErrorHtml = item.uri;
                                }
                            };

                        // Save the item and download
                        pendingItem = item;
                        // pendingTask is kept so that cancelling the progress dialog, or
                        // onDestroy, can cancel it.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {

                        // Display the track info without stream info
                        TrackInfo2 info = TrackInfo2.empty();
                        // The last failed location opens the dialog with empty stream info instead
                        // of retrying.
                        showTrackInfo(pendingItem, info);
                    }
                } else {

                    final AudioItem item = pendingItem;

                    // Create the callback
                    TrackInfoCallback callback =
                        new TrackInfoCallback() {

                            public final void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, TrackInfo2.empty());
                                if (result != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                removeDialog(2);
                                                showDialog(2);
                                            }
                                        }
                                    );
                                }
                            }
                        };

                    // If it's an asset file
                    if (item.isAsset()) {

                        // Create asset task
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {

                            // Get the item path
                            String itemUrl = item.uri;
                            // Asset paths are relative to the playlist folder. Folder "music" and
                            // location "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                            // location as it is.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {

                                itemUrl = playlistFolder + "/" + itemUrl;
                            }

                            // Get the audio file descriptor
                            AssetFileDescriptor audioFile = getAssets().openFd(itemUrl);

                            // Start task to get the audio file track info
                            assetTask.execute(new AssetFileDescriptor[] { audioFile });
                        } catch (IOException e) {
                            // An unreadable asset still opens the info dialog, only without
                            // metadata.
                            e.printStackTrace();

                            // Clear pending task
                            pendingTask = null;
                            pendingItem = null;

                            // Show the track info without metadata
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            TrackInfo2 info = TrackInfo2.empty();
                                            showTrackInfo(item, info);
                                        }
                                    }
                                );
                            }
                        }
                    } else {

                        // Create download task
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Non-asset, non-live items are read from their location with
                        // StreamInfoTask.
                        pendingTask = streamTask;

                        // Download the stream information
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {

                // Dismiss the progress dialog on the main thread
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio94198.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running info task
     * and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is the dialog content that onPrepareDialog fills and
                // onSaveInstanceState reads the scroll position from. It exists only after dialog
                // 2 has been created once.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is not restored after recreation.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        );
                dialog = builder.create();
                break;
            default:

                // Let the parent create whatever dialog it wants
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Checks the submenu entries that match the current modes; unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // If the shuffle_mode menu item exists
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {

            // Get its submenu
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {

                // Check the current mode
                int itemId =
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // If the repeat_mode menu item exists
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {

            // Get its submenu
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {

                // Check the current mode
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                switch (repeatModeSetting) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads
     * with a one-day max age (86400000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // If the playlist can be expanded
        if (playlistExpandable) {

            // Update ads
            AdManager.refresh();

            // Get the status of the saved playlist
            PlaylistStatus playlistStatus = Audio94198_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                // Expand the playlist again
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {

                // Load the playlist with a max age of 1 day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Remember the configuration is changing
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        // Save if there is track info to re-create
        if (pendingItem != null) {
            // pendingItem is stored only while a lookup is pending, so recreation resumes only
            // that lookup.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position comes from the live view only while the info dialog shows. Otherwise
        // none is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBound and serviceStarting keep repeated onStart calls from binding twice; the
     * connection callback sets serviceBound. streamMode is read again from preferences on every
     * start.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Get stream mode
        streamMode = PodcastPreferences.getPlayerType(this);

        // If we are not bound to the service and the service is not starting
        if (!serviceBound && !serviceStarting) {

            // Remember we are in the process of starting the service
            serviceStarting = true;

            // Get the audio service
            Intent intent = new Intent(
                    "com.obvavik.shelat.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // Set player type
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            // Bind to the service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If the audio service receiver does not exist
        if (audioServiceReceiver == null) {

            // Configure the filter
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // Each receiver is registered only while its field is null and is unregistered and
            // nulled in onStop, so it is registered once per start.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the service receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // If the ringtone receiver does not exist
        if (ringtoneReceiver == null) {

            // Configure the filter
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // If the playlist manager receiver does not exist
        if (playlistManagerReceiver == null) {

            // Configure the filter
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh playback UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. Then it stops the cache
     * sync, unbinds, unregisters what onStart registered, and drops view references that are
     * looked up again later.
     */
    @Override
    public void onStop() {

        super.onStop();

        // If the playlist manager is not saving
        if (playlistExpandable && !Audio94198_PlaylistManager.isSaving(this)) {

            // Save the playlist
            savePlaylist();
        }

        // Stop cache state sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to the player service
        if (serviceBound || serviceStarting) {

            // Unbind from the service
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;

            // Mark no connection to the service
            serviceBound = false;
            serviceStarting = false;
        }

        // If there is a service receiver
        if (audioServiceReceiver != null) {

            // Unregister the receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            // Clear the pointer
            audioServiceReceiver = null;
        }

        // If there is a ringtone receiver
        if (ringtoneReceiver != null) {

            // Unregister the receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            // Clear the receiver
            ringtoneReceiver = null;
        }

        // If there is a playlist manager receiver
        if (playlistManagerReceiver != null) {

            // Unregister the receiver
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            // Clear the receiver
            playlistManagerReceiver = null;
        }

        // Clear UI widget references
        titleView = null;
        // titleView and seekBar are looked up again when next needed, and a null seekBar ends the
        // progress polling loop.
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager's current playlist with a new automatic list carrying this screen's name,
     * modes and listener class before the service starts. The result returns as PLAYLIST_EXPANDED.
     * SAVE_AFTER_EXPANDING is set, so the EXPANDED handler does not save on its own.
     */
    private void startPlaylistExpand() {

        // Build the playlist manager intent
        Intent intent =
            new Intent(
                "com.obvavik.shelat.Audio94198.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio94198_PlaylistManager.class);

        // Create initial automatic playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio94198/playlist_48";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio94198_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set audio items resource ids
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio94198_track_files
        );
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio94198_track_titles
        );
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio94198_track_descriptions
        );
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio94198_track_types
        );

        // Set the filename
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio94198_playlist.json"
        );

        // Set the expand and save flag
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Start spin
        startRefreshSpinner();
    }

    /**
     * The intent carries only the file name. The playlist itself goes through
     * Audio94198_PlaylistManager.setCurrentPlaylist, so it is set before the service starts.
     */
    private void savePlaylist() {

        // Build the save intent
        Intent saveIntent =
            new Intent(
                "com.obvavik.shelat.Audio94198.PlaylistManager.action.SAVE",
                null,
                this,
                Audio94198_PlaylistManager.class);

        // Set the filename
        saveIntent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio94198_playlist.json"
        );

        // Set the current playlist
        Audio94198_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the playlist manager
        startService(saveIntent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no vibrant color, and the controls keep their background. primaryDarkColor is
     * passed on unchanged, so -1 makes applyToolbarTheme derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor) {

        // If the background color was set
        if (vibrantColor != -1) {

            // Save the music controls background color
            toolbarColor = vibrantColor;

            // Get the music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryDarkColor);
    }

    /**
     * activeColor tints play, pause, previous, next and the title and time texts; inactiveColor
     * tints shuffle and repeat. The active color is settled first because the inactive one is
     * derived from it.
     */
    private void applyToolbarTheme(int primaryDarkColor) {

        // If no primary color was given
        if (primaryDarkColor == -1) {

            // If the toolbar has a theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With neither a given color nor a toolbar theme, activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {

                // Determine the primary dark color by the background luminance
                Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryDarkColor = ThemeUtils.getPrimaryTextColor(backgroundColor);
                activeColor = primaryDarkColor;
            }
        } else {

            // Assign primary dark color
            activeColor = primaryDarkColor;
        }

        // Default inactive color to the active color
        inactiveColor = activeColor;

        // If the toolbar has a theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            // Derive the inactive color from the background and active color
            Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            // Without a toolbar theme the inactive color equals the active one.
            inactiveColor = ThemeUtils.getSecondaryTextColor(backgroundColor, activeColor);
        }

        // If the play button exists
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {

            // Match color to the background luminance
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // If the pause button exists
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {

            // Match color to the background luminance
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // If the track title exists
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {

            // Match color to background luminance
            tv.setTextColor(activeColor);
        }

        // If current time exists
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {

            // Match color to background luminance
            tv.setTextColor(activeColor);
        }

        // If the previous button exists
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {

            // Match color to background luminance
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // If the next button exists
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {

            // Match color to background luminance
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // If the shuffle indicator exists
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {

            // Match color to background luminance
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // If the repeat indicator exists
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {

            // Match color to background luminance
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // If total time exists
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {

            // Match color to background luminance
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Before the menu exists, startProgressWhenReady defers the spinner to onCreateOptionsMenu.
     * The flag is also saved across recreation.
     */
    private void startRefreshSpinner() {

        // Assume we can start the animation now
        boolean deferSpinner = false;

        // If we have the menu to use for the refresh circle
        if (refreshMenuItem != null) {

            // Start the animation now
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {

            // Defer
            deferSpinner = true;
        }

        // Set flag to show spinner when menu item is created
        startProgressWhenReady = deferSpinner;
    }

    /**
     * Clears the deferred flag too, so a stopped spinner is not started later by
     * onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {

        // If the refresh menu item exists
        if (refreshMenuItem != null) {

            // Stop the refresh animation
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        // Clear flag
        startProgressWhenReady = false;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // Ensure we have permission to write system settings
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * This is the first step for groups 1 to 3 when system settings can't be written. It explains,
     * then opens the system write-settings screen for this package. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Save parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Permission must be granted by the system
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                        intent.setData(
                            Uri.parse("package:com.obvavik.shelat")
                        );
                        // Call onActivityResult after the user grants or denies the permission
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One Toast instance is reused, so a new message replaces the previous text instead of queuing
     * another toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {
                Context context = this;
                CharSequence defaultText = "";
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(context, defaultText, duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this preference file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {

        return getSharedPreferences(
            "com.obvavik.shelat.AudioActivity",
            MODE_PRIVATE
        );
    }

    /**
     * Saved preferences come first. readSavedShuffleMode already falls back to SEQUENTIAL, so the
     * playlist and service values are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Try reading shuffle mode from shared preferences
        shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {

            // If the playlist exists
            if (playlist != null) {

                // Get the playlist shuffle mode
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {

                // Get the service shuffle mode
                shuffleMode = audioService.getShuffleMode();
            } else {

                // Assume sequential order
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode. readSavedRepeatMode falls back to OFF, so the playlist and
     * service are consulted only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Try reading repeat mode from shared preferences
        repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {

            // If the playlist exists
            if (playlist != null) {

                // Get the playlist repeat mode
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                // Get the service repeat mode
                repeatMode = audioService.getRepeatMode();
            } else {

                // Assume no repeat
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            String shuffleModeName =
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            String repeatModeName =
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private static String getEventKey() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText keeps the last title even without a view. It is saved in onSaveInstanceState and
     * compared against the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {

        // Remember track title
        statusText = title;

        // If there is no title widget
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        // If there is no current time widget
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        // If there is no total time widget
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the position in our playlist, then plays it through the service with our playlist.
     * The item comes from the adapter, so adapter positions must match playlist positions. Nothing
     * plays while audioService is null or the position has no item, but the playlist index is
     * still changed.
     */
    private void playTrack(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        // Get the selected item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // When unbound, the play intent itself is used to bind, and onServiceConnected refreshes
        // the UI. When bound, the UI refreshes at once.
        if (item != null && audioService != null) {

            // Assign the playlist
            audioService.setPlaylist(playlist);

            // Reset playback buffering position
            audioService.startPosition =
                0;

            audioService.setAutoResume(false);

            // Use current player type
            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            // Set item index
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);

            // Play
            startService(playIntent);

            // Clear title so we can show the new one
            titleView = null;

            // If not bound to the service
            if (!serviceBound) {

                // Remember that we are attempting to bind to the service
                serviceStarting = true;

                // Bind to the service
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {

                refreshPlaybackUi();
            }
        }
    }

    /**
     * Controls are live only while the service holds this playlist. Otherwise everything resets to
     * the no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {

        // Get the UI controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // If the service is connected
            if (audioService != null && isCurrentPlaylistPlaying()) {

                // Enable seek bar
                seekBar.setEnabled(true);

                // If a track is loaded
                if (audioService.hasTrack()) {

                    // Set maximum value of seek bar
                    seekBar.setMax(audioService.getDuration());

                    // If either no title widget or there is no valid text to keep
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {

                        // Update title from audio service
                        String title = audioService.getNowPlayingText();
                        // An existing real title is kept; the service text replaces only a missing
                        // or no-track title.
                        setTrackTitle(title);
                    }

                    // Update seek bar
                    int playbackPosition = audioService.getPosition();
                    String timeString = "0:00";
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);

                        // Update current time UI
                        timeString = TimeFormatter.format(playbackPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);

                    // Update total time UI
                    String totalTimeString = "0:00";
                    int trackDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (trackDuration != -1) {
                        totalTimeString = TimeFormatter.format(trackDuration);
                    }
                    setTotalTimeText(totalTimeString);

                    // If player is playing a track
                    if (audioService.isPlaying()) {

                        // Start progress timer
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {

                    // Clear playback position
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the seek bar
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        // Dragging always updates the time text, but seeks only while the service
                        // holds this playlist.
                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {

                            // If the user changed the position
                            if (fromUser && audioService != null) {

                                // If the current playlist is playing
                                if (isCurrentPlaylistPlaying()) {

                                    // Seek to the new position
                                    audioService.seekTo(progress);
                                }

                                // Update current time UI
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // Display play/pause buttons correctly for state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Disable seek bar
                seekBar.setEnabled(false);

                // Clear playback position
                seekBar.setProgress(0);

                // Display play button by default
                updatePlayPauseButtons(false);

                // Show no track information
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking
                stopBlinking();

                // Update playlist display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playerInControl = playing && isCurrentPlaylistPlaying();

        // Get play button if necessary
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Show play button if player is not playing
        if (playButton != null) {
            if (playerInControl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get pause button if necessary
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Show pause button if player is playing
        if (pauseButton != null) {
            if (playerInControl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Reads listIndex from this activity's own preferences, or 0 if it was never saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSame ours, in any playback state.
     */
    private boolean isCurrentPlaylistPlaying() {

        boolean isPlayerInControl = false;

        if (audioService != null) {

            if (playlist != null) {

                if (playlist.matches(audioService.getPlaylist())) {

                    isPlayerInControl = true;
                }
            }
        }

        return isPlayerInControl;
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0.
     * playerState and currentTrack are written only with a playlist.
     */
    private void saveListPosition() {

        // If the layout manager was created
        if (layoutManager != null) {

            // Get the top list position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name()
                        );
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A null location is never new, and a null lastErrorHtml makes every non-null location new.
     */
    private boolean isNewErrorHtml(String url) {

        // The location is new if it differs from the last failed one
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * False while the cache service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Leaves the time visible, and does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. Auto play starts only when the service is stopped, or paused on a different
     * playlist, so it never interrupts active playback or resumes our own paused list.
     */
    private void refreshPlaylistView() {

        // If there's no UI instance of the list
        if (recyclerView == null) {
            return;
        }

        // If there's not already a list adapter
        if (recyclerView.getAdapter() == null) {

            // Create the playlist adapter
            int rowLayout = R.layout.audio_list_row_audio94198;
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    rowLayout
                )
            );
        } else {

            // Update adapter with current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Position the scroller after the adapter is set
        restoreListPosition();

        // If auto play was requested
        if (playlist != null && audioService != null) {

            // autoPlayTrack is consumed whether or not it played.
            if (autoPlayTrack >= 0) {

                // Determine whether the service has our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList =
                    playlist.matches(servicePlaylist);

                // If the service is stopped, or paused with a different playlist
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {

                    // Play the requested track
                    playTrack(autoPlayTrack);
                }

                // Clear the auto play track
                autoPlayTrack = -1;
            } else {

                // Without pending auto play there is nothing to do.
                if (!pendingAutoPlay) {
                    return;
                }

                // Determine whether the service has our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList =
                    playlist.matches(servicePlaylist);

                // If the service is stopped, or paused with a different playlist
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {

                    // Play the first track
                    playTrack(0);
                }
            }

            // Clear flag
            pendingAutoPlay = false;
        }
    }


    //********************************************************************************************
    //
    // Private Methods - Static

    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted, since only MEDIA_MOUNTED matches.
        String storageStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageStatus);
    }


    //********************************************************************************************
    //
    // Cache Sync Task

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * activity has to be assigned before execute(), because doInBackground reads its playlist
         * and services without a null check.
         */
        Audio94198 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            Playlist playlist = activity.playlist;

            // Assume no audio item display status changed
            boolean statusChanged = false;

            // Nothing to sync without a playlist and cache service
            if (playlist == null || activity.audioCacheService == null) {

                if (activity.playlist != null) {

                    // Get the audio cache service
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {

                // Check the network state
                boolean networkAvailable = NetworkState.isWifi();
                // Network state is read once for the whole pass.
                boolean unmeteredNetwork = NetworkState.isOnline();

                // If the service is bound
                if (activity.audioService != null) {

                    // Determine whether the service plays our playlist
                    boolean sameList =
                        activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the current item
                    AudioItem currentAudioItem =
                        sameList ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                    // For each item
                    int itemCount = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        // Get the next audio item
                        AudioItem item = activity.playlist.getItem(i);

                        // If the audio item exists
                        if (item != null) {

                            // Get the audio location
                            String location = item.uri;

                            // Determine if this is the current item
                            boolean isCurrentItem = item.isSameTrack(currentAudioItem);

                            // If the item is in the cache
                            if (activity.audioCacheService.hasItem(location)) {

                                // Get the cache item
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(location);

                                // A cached flag survives only while the network is available and
                                // the file exists; otherwise it is cleared. A DOWNLOADED item
                                // without the flag is flagged cached under the same test, or reset
                                // to NONE.
                                if (cacheItem.pinned) {

                                    // If the cached file is no longer available
                                    if (!(networkAvailable
                                        && activity.cachedFileExists(cacheItem.fileName))) {

                                        // Clear the flag
                                        activity.audioCacheService.setDownloaded(location, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // If the downloaded file exists
                                    if (networkAvailable
                                        && activity.cachedFileExists(cacheItem.fileName)) {

                                        // Mark the cache item as cached
                                        activity.audioCacheService.setDownloaded(location, true);
                                    } else {

                                        // Reset the cache item state
                                        activity.audioCacheService.setState(location,
                                            CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and
                                // never for live or non-downloadable items. PLAYING or STREAMING
                                // states on anything but the service's current item of this
                                // playlist are set to STOPPED.
                                if (unmeteredNetwork && state == CacheItem.CacheState.QUEUED) {

                                    // Download the queued item if it is not a live stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem)) {

                                    // Mark the cache item as stopped
                                    activity.audioCacheService.setState(location,
                                        CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // If this is the current track
                            if (sameList && isCurrentItem) {
                                // The current item is never set to STOPPED above. Here it becomes
                                // STREAMING or PLAYING while playing and PAUSED while paused, and
                                // is left as it is when stopped.
                                if (activity.audioService.isPlaying()) {

                                    // Mark cache item as streaming or playing
                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setState(location,
                                            CacheItem.CacheState.STREAMING);
                                    } else {

                                        activity.audioCacheService.setState(location,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {

                                    // Mark cache item as paused
                                    activity.audioCacheService.setState(location,
                                        CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // For each item
                    int itemCount = activity.playlist.size();
                    // Without a bound audio service no item counts as current. Only the cached
                    // flag and DOWNLOADED states are reconciled here; queued downloads and playing
                    // states are left alone.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        // Get the next audio item
                        AudioItem item = activity.playlist.getItem(i);

                        // If the audio item exists
                        if (item != null) {

                            // Get the audio location
                            String location = item.uri;

                            // If the item is in the cache
                            if (activity.audioCacheService.hasItem(location)) {

                                // Get the cache item
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(location);

                                if (cacheItem.pinned) {

                                    // If the cached file is no longer available
                                    if (!(networkAvailable
                                        && activity.cachedFileExists(cacheItem.fileName))) {

                                        // Clear the flag
                                        activity.audioCacheService.setDownloaded(location, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // If the downloaded file exists
                                    if (networkAvailable
                                        && activity.cachedFileExists(cacheItem.fileName)) {

                                        // Mark the cache item as cached
                                        activity.audioCacheService.setDownloaded(location, true);
                                    } else {

                                        // Reset the cache item state
                                        activity.audioCacheService.setState(location,
                                            CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return the indicator that the audio cache display status changed
            return statusChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground. After cancellation nothing is redrawn, and
         * onCancelled does nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {

            // Convert status changed flag
            boolean statusChanged = ((Boolean) result).booleanValue();

            // If the task wasn't cancelled and the audio cache changed
            if (!isCancelled() && statusChanged && activity.recyclerView != null) {

                // Update the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
