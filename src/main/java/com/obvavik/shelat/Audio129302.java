/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, with a
 * bound AudioCacheService tracking downloaded copies of tracks. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio129302_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist object. AudioServiceReceiver maps player
 * broadcasts onto the seek bar, time labels, title and play/pause buttons, while a self-reposting
 * runnable polls the position once a second during playback. Services are bound and receivers
 * registered in onStart and both are undone in onStop. Shuffle and repeat modes persist in shared
 * preferences, and context-menu actions set ringtones after a two-stage permission flow, share,
 * download or show a track-info dialog.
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

import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Control buttons route to onClick, row taps to onItemClick and row long-presses to
 * onCreateItemContextMenu, all through the three listener interfaces; the adapter receives this
 * activity for each of them when it is created in updateList.
 */
public class Audio129302 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the name resource has not been looked up yet; onCreate resolves it once through
     * AppUtils, and the share paths use it for the fallback text that names the app.
     */
    int appNameResId = -1;

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers below are non-null only between onStart and onStop; onStart checks each
     * for null so a second onStart without an onStop never registers the same receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's five broadcast actions, but only while the service's playlist matches
     * this activity's, so playback started from another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist also returns false while audioService is null, so
            // broadcasts arriving before the service connects are dropped; onServiceConnected
            // later rebuilds the UI from the service directly.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", PLAYER_TYPE_DEFAULT);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: take the title straight from the service, show the
                    // pause button so the user can interrupt, and reset position to zero because
                    // no position is known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi reads duration and position again and starts the
                    // one-second position updater, which only runs while the service reports it is
                    // playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track makes the current-time label blink until a later state stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // onStop nulls seekBar, so a Stopped broadcast arriving after a restart looks
                    // the view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows real text; a null title or one
                        // already showing the no-track string is left as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row playing indicators follow the
                // player; list is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied in the same units as the seek bar maximum, which
                // refreshPlaybackUi takes from getDuration, and formatted with the same
                // TimeFormatter as the total time.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text turns into the no-track string. Otherwise, when the service
                // is Stopped and the title currently shows real text, the new text is replaced by
                // an empty string; for example, text "Song A" while stopped with title "Song B"
                // leaves the title blank.
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        switch (playerState) {
                            case Stopped:
                                // Clear the title once playback has stopped.
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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
     * Receives the outcome of load, expand, save and error requests sent to the playlist manager.
     * The new playlist is not in the intent; it is fetched from the manager's static slot through
     * getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced because matches compares against
                // the old field. True when the service has no playlist at all or is on this
                // activity's playlist, and only then does the service receive the new instance.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the playlist's own fields; the user's modes are then copied onto the
                // loaded playlist so loading never changes them.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio129302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service first so the adapter, icons and the
                    // saved JSON all see the current index that setPlaylistInline chose.
                    setPlaylistInline(playlist);
                    updateList();
                    updateModeIcons();
                    // savePlaylist also puts this playlist into the manager's static slot before
                    // requesting the write.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the controls are rebuilt, and blinking resumes when the
                    // service was already paused on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached copy was loaded, so the playlist is rebuilt from resources; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without savePlaylist because expandPlaylist asked
                // the manager to save after expanding, and without refreshing the playback UI. The
                // spinner stops whether or not a playlist came back.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio129302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInline(playlist);
                    updateList();
                    updateModeIcons();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // name. Only a failed expansion needs action here, ending the refresh spinner that
                // expandPlaylist started.
                String name = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service a new playlist while keeping the track it is on selected. When the
         * service has a playlist that is not equal to the activity's and does not match the new
         * one, the method returns and the service keeps its own list.
         */
        private void setPlaylistInline(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.isEqualTo(Audio129302.this.playlist)) {
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }
                        // Keep the track the service is on selected in the new playlist.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept if it still points at the service's
                        // current item. Otherwise the current item is searched in the new
                        // playlist, first as an item and then by URI; for example, index 3 no
                        // longer holding the current item but the item found at 5 moves the
                        // selection to 5.
                        if (currentIndex == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                currentIndex = playlist.indexOf(audioItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // A search that found nothing leaves -1, which isValidIndex rejects, so
                        // the new playlist keeps whatever index it had.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    // Set the player state.
                    playlist.playerState = audioService.getState();
                }
                // Also reached when the service had no playlist, in which case the new one is
                // handed over as it is; startPosition is reset at each hand-over.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    private int activeColor = -1 ^ (1 << 29);
    private int inactiveColor = -1 ^ (1 << 29);
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Runs after bindService in onStart or playTrack; it takes the service out of the binder's
     * reference, refreshes controls and reconciles the two playlists before any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes both bound services return a ServiceBinder; audioService is checked
            // for null afterwards because the reference's get may yield null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty matching service playlist replaces the activity's own instance, so
                // both sides share one object and its current index; a service without a usable
                // playlist is given the activity's. A non-empty service playlist that does not
                // match is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay waits here when updateList ran before the service connected.
                // autoPlayTrack is reset to -1 so the requested track starts only once, and a
                // pending autoplay without a track index starts at row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // As soon as the cache service connects it is switched to the shared cache file and
            // given the activity-specific cache file name for merging and deletion.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio129302_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping pendingLoader on disconnect keeps no loader tied to a cache service that is
            // gone.
            pendingLoader = null;
        }
    };

    /* Blinker */

    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Each Blinker tick flips the current-time label between visible and
                    // invisible; blinkVisible holds the state to apply next. stopBlinking forces
                    // the label visible again so a stop never leaves it hidden.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    /* Progress updater */

    private final Handler handler = new Handler();

    /**
     * Polls the service for its position and reschedules itself one second later through the seek
     * bar while the service is playing. The chain ends when playback stops, when audioService is
     * null, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; SeekBar clamps a negative progress to its
                // minimum, and the time label shows 0:00 instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Call again in one second, if playing.
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the callback to the view's message queue, so it
                    // runs on the main thread like the rest of the UI code.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is available. It survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists in
     * onCreate and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager must expand; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Asks for row 0 to start once both playlist and service are ready; cleared after use in
     * updateList and onServiceConnected.
     */
    private boolean pendingAutoPlay;
    private MetadataTask pendingLoader;
    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2) and its scroll
     * offset; all are written to the saved state so the dialog reappears unchanged after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row to start automatically, read from the launching intent's AutoPlayTrack extra only on a
     * fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    /**
     * Rotation of the default display at creation time, -1 if no display was returned.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) carried through the permission round
     * trip together with pendingTrackIndex; -1 in both means no request is pending. Both are saved
     * in instance state so the result can still be applied after recreation.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sent as the player-type extra with start and play intents.
     */
    private static final int PLAYER_TYPE_DEFAULT = 0;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the title text, kept even when the title view is missing; saved state restores it
     * and several branches compare it with the no-track string.
     */
    private String statusText;
    /**
     * One Toast is reused so quick mode toggles replace the message rather than queueing several
     * toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); it is parcelled into
     * the saved state so the fetch restarts after recreation, and cleared when the fetch ends or
     * is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * These flags gate which sound and share entries the context menu offers and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    private boolean showShareAction = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio129302_activity_title);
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

    @Override
    protected void onToolbarSwatchReady(int mutedColor, final int toolbarTextColor) {
        // -1 means no swatch colour was found, so the controls keep their background; the text
        // colour is passed on, where applyToolbarColor treats -1 as "take it from the theme".
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired before the list, the list before any
        // playlist is built, and saved state is read before the playlist decision because
        // trackInfoRestored changes the allowed cache age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio129302_activity_title);
        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music-controls layout; if inflation returns nothing the stub
        // is hidden so no empty area remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout rather than
            // taking the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // List
        list = (RecyclerView) findViewById(R.id.recycler);
        // list must exist in the layout; later code calls getAdapter on it without a null check.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoRestored;
        // Keys here mirror onSaveInstanceState. trackInfoRestored becomes true when the dialog was
        // showing or a fetch was in flight, which later stops the cached playlist from being
        // reused while it is up to a day old.
        if (savedInstanceState != null) {
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refreshes statusText and the cached
            // title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start honours the AutoPlayTrack extra; after recreation it is forced to
            // -1 so rotating the device never restarts a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file, and a
        // fixed one is built at once from the four resource arrays with id
        // "Audio129302/playlist_85". When the manager is busy no second request is sent; the
        // result arrives by broadcast once onStart registers the receiver.
        if (!Audio129302_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio129302_track_types,
                    R.array.Audio129302_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to one day old unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The resource-built playlist takes its modes from getShuffleMode and
                // getRepeatMode so saved preferences apply from the first frame.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio129302/playlist_85";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio129302_track_files,
                        R.array.Audio129302_track_titles,
                        R.array.Audio129302_track_descriptions,
                        R.array.Audio129302_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio129302_track_types,
                        R.array.Audio129302_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner; startRefreshProgress defers it until the menu
            // is built.
            if (Audio129302_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme;
        // onToolbarSwatchReady may later call it again with a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * Background pass that reconciles cache entries for every playlist item with the files on disk
     * and with the player's state, returning a Boolean saying whether anything changed;
     * onPostExecute then redraws the rows.
     */
    class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio129302 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // networkAvailable holds NetworkState.isWifi() and onWifi holds
                // NetworkState.isOnline(); a cached file counts as present only when
                // networkAvailable is true, and queued downloads start only when onWifi is true.
                boolean networkAvailable = NetworkState.isWifi();
                boolean onWifi = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item so the cancel(true) in onStop ends the
                    // pass quickly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String mediaUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                        if (activity.cacheService.hasItem(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                            // A pinned entry without its file on disk is marked not downloaded. A
                            // non-pinned DOWNLOADED entry is marked downloaded again when its file
                            // exists and reset to NONE when it does not; both count as a change.
                            if (cacheItem.pinned) {
                                boolean hasLocalFile = networkAvailable
                                        && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasLocalFile) {
                                    activity.cacheService.setDownloaded(mediaUri, false);
                                    playlistChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = networkAvailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasLocalFile) {
                                        activity.cacheService.setDownloaded(mediaUri, true);
                                    } else {
                                        activity.cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // QUEUED entries start downloading only for downloadable items that
                            // are not live streams. Entries still marked PLAYING or STREAMING
                            // become STOPPED unless they are the current track of the playing
                            // playlist.
                            if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setState(mediaUri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }
                        // Mirror the player's state on the current track.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // This runs even for items with no cache entry, so the current track's
                            // entry shows STREAMING, PLAYING or PAUSED according to the player.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(mediaUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(mediaUri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(mediaUri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file existence is reconciled; no entry is moved to a
                    // playback state.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String mediaUri = audioItem.uri;
                        if (activity.cacheService.hasItem(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                            // Here a pinned entry with its file present is skipped with no change;
                            // all other cases with a cache entry reach the change flag below.
                            if (cacheItem.pinned) {
                                boolean hasLocalFile = networkAvailable
                                        && activity.hasCachedFile(cacheItem.fileName);
                                if (hasLocalFile) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(mediaUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean hasLocalFile = networkAvailable
                                        && activity.hasCachedFile(cacheItem.fileName);
                                if (hasLocalFile) {
                                    activity.cacheService.setDownloaded(mediaUri, true);
                                } else {
                                    activity.cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // A cancelled task never redraws, and the adapter is refreshed only when at least one
            // entry changed.
            if (!isCancelled() && playlistChanged && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs 2 and 3 are managed dialogs: each is created once and then reused, with
        // onPrepareDialog filling it before every show. removeDialog(3) discards the progress
        // dialog so the next request builds a fresh one.
        switch (id) {
            case 2:
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by button or by back clears showingTrackInfo
                                // so recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress shown while onPrepareDialog runs the fetch for
            // pendingTrackItem.
            case 3:
                String msg = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch and forgets the
                        // item, so it is not parcelled into saved state and restarted later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section hides its heading, divider line and text together when the field is
            // null or empty, so no empty section appears. A missing title shows the "no title"
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted to the scroll view so it happens after the dialog
                        // has been laid out; before layout the view has no height and scrollTo
                        // would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Three fetch paths: live streams use StreamInfoTask2, bundled assets use
            // AssetInfoTask on a file descriptor, and everything else uses StreamInfoTask. All of
            // them end by closing dialog 3 and opening dialog 2.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URL was the last one flagged as bad skips the network
                    // and shows the item's own details at once.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembering the URL makes the next request for the same stream
                                // skip the fetch; other error codes are not remembered.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                // Runs when AssetInfoTask or StreamInfoTask delivers tags; a null result is
                // treated as an empty TrackInfo, and an empty tag title falls back to the item's
                // title. Shoutcast stats are blanked because these sources provide none.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        TrackInfo tags = info != null ? info : new TrackInfo();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                        trackInfoAlbum = tags.album;
                        trackInfoArtist = tags.artist;
                        trackInfoYear = tags.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "audio" with URI "a.mp3" opens "audio/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd fails for a missing asset, and also for one stored compressed in
                        // the APK; the dialog then falls back to the item's own details, posted so
                        // it runs after this preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast is shown, posted
            // to run after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio129302.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is remembered so startRefreshProgress can swap a progress view into it; a
        // spinner requested before this point starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu entries that match the current modes, for example SHUFFLE checks
        // shuffle_mode_on and a repeat mode of OFF leaves repeat_mode_off checked as the default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Unbinding happened in onStop; here the blinker stops, any fetch is cancelled and the
        // service reference is dropped so nothing holds this activity's objects.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled cases leave result false and fall through to the superclass in the final
        // return. The shuffle cases also leave it false, so the superclass sees those items after
        // the mode has changed.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing title wrapped in listening_to,
                // followed by the URI when the current item is remote; without a service track it
                // uses the playlist's current row, and as a last resort a listening_to sentence
                // naming the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Track
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    // Stream
                    AudioItem nowAudioItem = audioService.getCurrentItem();
                    if (nowAudioItem != null && nowAudioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // updateList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio129302");
                result = true;
                break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the string is non-null and differs from lastBadHtml, the last URL a
     * stream-info fetch flagged with NO_STATUS_PAGE or BAD_HTML.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * volatile so a write from another thread is visible to later reads on the main thread; it is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch references at once, then on the main handler closes the progress dialog,
     * builds the dialog fields from the stream stats and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, TrackInfo2 response) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final TrackInfo2 info = response;
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String shoutcast;
                            if (info == null || info == TrackInfo2.empty()) {
                                trackInfoTitle = audioItem.title;
                                shoutcast = "";
                            } else {
                                // With a song title the dialog title becomes the item title, a
                                // blank line and the song: item "Radio" and song "X" give "Radio",
                                // an empty line, then "X". The stats block lists online status,
                                // current and unique listeners, peak, maximum and bitrate, one per
                                // line.
                                String line = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = audioItem.title
                                            + line + line + info.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                String status = getString(
                                        info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline);
                                shoutcast = status + line
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + line
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + line
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + line
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            trackInfoShoutcast = shoutcast;
                            // Stream stats carry no artist, album or year, so those sections are
                            // blanked and hidden by onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether the
     * file exists at the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field; without a seek
        // bar the rest of the controls are not touched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Not playing this playlist: everything resets to zero, the title shows the no-track
        // string and rows are redrawn so none looks active.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // Nothing is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // titleView is null after playTrack or onStop, which forces the title to be read
                // from the service again; otherwise it is only replaced while missing or showing
                // the no-track string.
                if (titleView == null
                        || statusText == null
                        || statusText.equals(
                        getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                // -1 from getPosition or getDuration means unknown and shows as 0:00.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update position every second if playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. Only user drags act, and they seek only
            // when the service is on this playlist, though the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(
                                TimeFormatter.format(progress));
                    }
                }
            });
            // Play and pause visibility always ends matching the service's isPlaying at the time
            // of the refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause appears only when the player is playing
        // and the playlist it plays is this one.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here captures the scroll position, player state and current track before the
        // activity may be killed.
        saveListPosition();

        configChanging = false;
    }

    private void updateList() {
        if (list == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's existing adapter instance.
        if (list.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio129302);
            list.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Before the service connects, autoplay is left pending; onServiceConnected handles it.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            // Autoplay starts only when the player is stopped, or paused on a different playlist,
            // so it never interrupts playback. autoPlayTrack is consumed even when nothing starts.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max-age extra lets the
     * manager reject a cached file older than the given number of milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.obvavik.shelat.Audio129302.PlaylistManager.action.LOAD",
                null, this, Audio129302_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129302_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio129302.PlaylistManager.action.SAVE",
                null, this, Audio129302_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129302_playlist.json");
        // The intent carries only the file name, so the playlist to write is placed in the
        // manager's static slot before the service is started.
        Audio129302_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase()
                + "_" + "event";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);

        // Only a fetch in progress is parcelled; its presence makes onCreate treat track info as
        // restored.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited on restart; a fixed playlist built from
        // resources never changes.
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        // An EXPANDED status triggers a new expansion and a SAVED status reloads the JSON if at
        // most a day old; any other status leaves the playlist as it is.
        PlaylistStatus status = Audio129302_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made on another screen
        // applies on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound together and only when neither a binding nor a bound connection
        // exists. The START action and player-type extra go with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", PLAYER_TYPE_DEFAULT);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
        // them.
        if (audioReceiver == null) {
            IntentFilter audioStateFilter =
                    new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioStateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes at once with whatever audioService currently holds; onServiceConnected
        // refreshes again when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding, so this save
        // never races the write that expansion triggers.
        if (playlistExpandable && !Audio129302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets doInBackground's isCancelled checks stop the loop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, matching the joint bind in onStart; the guard
        // prevents unbindService, which throws for a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are nulled so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        // A visible spinner is cleared and the deferred-start flag reset, since the manager's
        // reply may arrive while no receiver is registered.
        stopRefreshProgress();
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio129302.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio129302_PlaylistManager.class);
        // Builds an empty playlist with the fixed id, current modes and owner class, and puts it
        // in the manager's static slot; the intent then passes the four resource array ids from
        // which the manager fills it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio129302/playlist_85";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio129302_PlaylistManager.setLoadedPlaylist(tempPlaylist);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio129302_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio129302_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio129302_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio129302_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129302_playlist.json");
        // The manager writes the expanded playlist to the JSON file afterwards, which is why the
        // PLAYLIST_EXPANDED branch does not save again.
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        // Without a menu item yet, the flag is set so onCreateOptionsMenu can start the spinner;
        // with one, the progress layout becomes its action view immediately.
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // The sound type and row are stored before the dialog so they survive the trip to the
        // system settings screen; onActivityResult reads them back.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Request code 50 marks the return from the write-settings screen,
                                // and the package URI opens that screen for this app directly.
                                Uri uri = Uri.parse("package:com.obvavik.shelat");
                                intent.setData(uri);
                                // The result is handled in onActivityResult().
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /* Context menu */

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Group ids encode the action and item ids the row position, so onContextItemSelected can
        // recover both. The ringtone entry appears only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneSupport()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a valid row, so such items are left to the superclass.
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound groups 1, 2 and 3 share one flow: when the app may write system settings
            // it goes to the storage permission step, otherwise it first asks for write-settings
            // access.
            case 1:// Ringtone
                if (!ringtoneEnabled) {
                } else if (canWriteSettings()) {
                    setSoundWithPermission(1, idx);
                } else {
                    requestWriteSettingsPermission(1, idx);
                }
                break;
            case 2:// Notification
                if (!notificationEnabled) {
                } else if (canWriteSettings()) {
                    setSoundWithPermission(2, idx);
                } else {
                    requestWriteSettingsPermission(2, idx);
                }
                break;
            case 3:// Alarm
                if (!alarmEnabled) {
                } else if (canWriteSettings()) {
                    setSoundWithPermission(3, idx);
                } else {
                    requestWriteSettingsPermission(3, idx);
                }
                break;
            // Track info opens the progress dialog, whose onPrepareDialog starts the fetch for
            // pendingTrackItem.
            case 6:// Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem; // Kept for the dialog across orientation changes.
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: the play request is wrapped in a PendingIntent for the cache
            // service to fire after the download, with the playlist id, manager prefix and a
            // second PendingIntent that can reload the playlist JSON.
            case 11:// Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents created with the same request code and an equal intent
                        // are reused rather than created anew.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", PLAYER_TYPE_DEFAULT);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio129302_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio129302_PlaylistManager.createLoadIntent(this,
                                "Audio129302_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the URI, autoplay flag and
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio129302");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; live streams and non-downloadable items are ignored.
            case 12:// Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                break;
            // Cancelling requires a bound cache service; without one the selection does nothing.
            case 13:// Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start the selected row and log a play event.
            case 14:
            case 15:
                playTrack(idx);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio129302");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16:// Pause the player.
                if (audioService != null && playlist != null) {
                    boolean indexIsInCurrentPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(idx);
                    if (indexIsInCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:// Stop the player.
                if (audioService != null && playlist != null) {
                    boolean indexIsInCurrentPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(idx);
                    if (indexIsInCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // The player rewinds only when the row is the current track, but the stored progress
            // for the row's URI is reset either way whenever a cache service is bound, and rows
            // redraw when something changed.
            case 18: {// Rewind the player and reset the cached progress.
                boolean updateUi = false;
                if (audioService != null && playlist != null) {
                    boolean indexIsInCurrentPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(idx);
                    if (indexIsInCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                        }
                        updateUi = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(idx), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removing a download goes through the bound cache service, or a DELETE intent when it
            // is not bound.
            case 19:// Remove from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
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
            // Sharing a row builds the text from that item's own metadata rather than from the
            // player.
            case 4:
                if (!shareEnabled) {
                } else {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including those whose flag disabled the action, reports the item as
        // consumed.
        return true;
    }

    @Override
    public void onItemClick(int idx) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (idx < 0) {
            return;
        }
        playTrack(idx);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio129302");
    }

    private void playTrack(int idx) {
        // The playlist index moves first even if nothing can play; the item is then read through
        // the adapter, so a missing adapter or item stops before the service is touched.
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(idx);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            return;
        }

        // The playlist is handed to the service before the play intent so TRACK_INDEX is resolved
        // against it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", idx);
            startService(intent);

            // Reset the title.
            titleView = null;

            // When the service object exists but the binding was lost, the play intent is reused
            // to bind again; onServiceConnected will then refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // These setters look their view up once and cache it; a null lookup is retried on the next
        // call.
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

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so saved state and the
        // no-track comparisons still follow the intended text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the label to exist because it is forced visible afterwards; otherwise the
        // blinker keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SHUFFLE only recolours the current drawable with the active colour; the other modes also
        // reset the drawable and use the inactive colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String msg) {
        // The local playlist reshuffles whenever SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list gets the same mode. It is reshuffled only when hasSameOrder reports
        // that its order differs from the local list, which skips a second shuffle when the
        // activity adopted the service's instance in onServiceConnected.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ?
                    !serviceList.hasSameOrder(playlist) :
                    true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE"; commit writes synchronously so
                // getSavedShuffleMode sees it at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and both active modes use the active colour; OFF and
        // any other value show the plain icon in the inactive colour.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service gets the new mode first, then the playlist, the icon and the "REPEAT_MODE"
     * preference; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, so callers tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundWithPermission(final int idx, final int track) {
        // Stored before any request so onRequestPermissionsResult can act after the system dialog,
        // even across recreation since both fields are saved.
        permissionRequestCode = idx;
        pendingTrackIndex = track;
        // Without storage permission, a rationale dialog comes first when the system asks for one;
        // confirming sends the permission request with the sound type as request code.
        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is handled in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio129302.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        idx);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending fields cleared.
            switch (idx) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int idx,
                                           String permissions[],
                                           int[] grantResults) {
        int trackIndex;
        // The request code is the sound type; the row comes from pendingTrackIndex, which onCreate
        // restores if the activity was recreated meanwhile.
        switch (idx) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(idx, permissions, grantResults);
                break;
        }
        // Cleared whether the permission was granted, denied or belonged to another request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int idx, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access was granted and a
        // request is pending, the flow continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (idx == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(idx, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so writing is
        // assumed allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio129302.this) :
                true;
    }

    /**
     * Returns true unless the device reports no phone radio.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void setRingtoneFromItem(int idx, int ringtoneType) {
        // Checks run in order, each ending with a toast: external storage mounted, a playlist
        // present, a valid row, not a live stream, and a phone radio for ringtones only.
        // Notification and alarm sounds are still allowed on devices without one.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist != null && playlist.isValidIndex(idx)) ?
                playlist.getItem(idx) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneSupport()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // SetRingtoneService receives the item, its folder and the type; its outcome arrives as a
        // broadcast to SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(
                this,
                SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra(
                "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails.
        boolean result =
                Environment.MEDIA_MOUNTED
                        .equals(
                                Environment.getExternalStorageState());
        return result;
    }

    private String getSoundTypeName(int soundType) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int stringID = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringID);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play starts the playlist's current row, or row 0 without a playlist, after handing the
        // playlist to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", track);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", PLAYER_TYPE_DEFAULT);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio129302");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to the player; otherwise only
            // the list selection moves and rows redraw. isPlayingCurrentPlaylist also guarantees
            // audioService is non-null here.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(
                                R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // With -1 the active colour becomes the primary text colour of the toolbar theme, and is
        // left unchanged when that theme attribute does not resolve; any other value is used
        // directly.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // text colour when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Transport buttons and time labels take the active colour and the shuffle and repeat
        // indicators the inactive one; updateModeIcons later recolours any indicator whose mode is
        // on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // The base class calls this to install the layout, so the views found in onCreate come
        // from audio_main.
        setContentView(R.layout.audio_main);
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name means a missing key reads as OFF; null is returned only when
            // getPrefs gives null. An unknown stored name makes valueOf throw.
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(mode);
        }
        return result;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(mode);
        }
        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, this activity has a playlist, and that playlist
        // matches the service's; most UI branches key off this check.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private RepeatMode getRepeatMode() {
        // Priority order: saved preference, then the playlist's own mode, then the service's mode,
        // then OFF.
        RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private ShuffleMode getShuffleMode() {
        // Same priority order as getRepeatMode, ending with SEQUENTIAL.
        ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // With a title, details are added in parentheses in the order album, artist, year,
        // skipping empty ones: title "Song" with only artist "Band" gives "Song (Band)". Remote
        // items then add a space and the URI. Without a title the URI alone is used.
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                boolean remoteFlag = audioItem.isRemote();
                if (remoteFlag) {
                    listeningText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    listeningText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when no text was found.
        return getString(R.string.listening_to, listeningText);
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named private file, separate from the per-activity file used for the
        // list position.
        SharedPreferences result = getSharedPreferences(
                "com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
        return result;
    }

    private void restoreListPosition() {
        // getPreferences uses a file named after this activity's class; a missing "listIndex"
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (nothing fully visible) stored as 0;
            // the player state and current track of the playlist are saved alongside.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", idx);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        prefEditor.putString("playerState", playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        int duration = Toast.LENGTH_SHORT;
        // The Toast is created once with an empty message, then its text is replaced on every call
        // so a newer message replaces the one on screen.
        if (toast == null) {
            toast = Toast.makeText(this, "", duration);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

}
