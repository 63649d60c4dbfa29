/*
 * Shows a list of audio tracks with music controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio92837_PlaylistManager through startService
 * intents. Those results come back as local broadcasts that PlaylistManagerReceiver merges into
 * the activity and the service. Service state flows back through AudioServiceReceiver broadcasts
 * and a one-second polling runnable that moves the seek bar. Context menu actions fetch track info
 * on background tasks, assign device sounds after a two-step permission flow, share tracks and
 * manage cached downloads.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 *  <p>
 *  Plays or streams a list of audio recordings.
 *  </p>
 */
public class Audio92837 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {

    /** Identifier of the dialog that shows the track info. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Identifier of the progress dialog shown while the track info is retrieved. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Unused flag. */
    private static boolean enabled = true;

    /** Used to check the default activity and theme. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;

    /** Text shown as the current track title. */
    private String statusText;

    /** Reference to the service that plays audio. */
    private AudioService audioService;

    /** Receiver for broadcasts sent from the AudioService. */
    private AudioServiceReceiver audioReceiver;

    /** Flag that indicates whether the audio cache service is bound or not. */
    private boolean audioCacheBound;

    /** Reference to the Service that caches audio files. */
    private AudioCacheService audioCacheService;

    /** Receiver for broadcasts sent from SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for broadcasts sent from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Used to send local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Task that synchronizes the cache state with the playlist. */
    private CacheSyncTask cacheTask;

    /**
     *  Views representing the Text Information Block.
     */
    private View trackInfoView;

    /**
     *  Responsible for updating the current track info.
     */
    int trackInfoScrollY;
    /**
     * These six strings and trackInfoScrollY hold what the track info dialog shows. showTrackInfo
     * and the onTrackInfo callback write them, onPrepareDialog reads them, and onSaveInstanceState
     * and onCreate carry them across recreation, so a rotated dialog keeps its content. A null or
     * empty value makes onPrepareDialog hide that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary that showTrackInfo builds from live stream info; it
     * stays empty for files and assets, which hides the stream section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the AudioItem's description; onPrepareDialog shows it and restores the scroll
     * offset in trackInfoScrollY after layout.
     */
    String trackInfoDescription;

    /**
     *  Refers to the track that we are currently looking for info about.
     */
    AudioItem pendingItem;

    /**
     *  Asynchronous task used to retrieve information about a specific track.
     */
    TrackInfoTask pendingTask;

    /**
     *  Last stream URI compared in hasNewHtml().
     */
    volatile String lastBadHtml;

    /** Flag that indicates if the playlist can be expanded (can be refreshed). */
    private boolean playlistExpandable;

    /** Flag that indicates whether the audio player is waiting to load an automatic playlist. */
    private boolean autoPlayPending;

    /** Flag that indicates if we are currently retaining the configuration. */
    private boolean retainingConfig;

    /** The list contained in this activity. */
    protected RecyclerView recyclerView;

    /** The list's LayoutManager. */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh icon in the app bar.
     */
    private MenuItem refreshItem;

    /**
     * Remember if a refresh was in progress.
     */
    private boolean progressStartPending;

    /**
     * Remember if a refresh button needs to be created.
     */
    private boolean needRefreshAction;

    /**
     *  Flag used to remember if track info was showing.
     */
    boolean showingTrackInfo;

    /** The loaded playlist that will be played and downloaded. */
    private Playlist playlist;

    /** Task that is dropped when the cache service disconnects. */
    private MetadataTask loadTask;

    /** The SeekBar contained in this activity. */
    private SeekBar seekBar;

    /** The TextView contained in this activity that displays the current track position. */
    private TextView currentTimeView;

    /** The TextView contained in this activity that displays the total track length. */
    private TextView totalTimeView;

    /** The TextView contained in this activity that displays the current track title. */
    private TextView titleView;

    /** Play button of the music controls. */
    private ImageButton playButton;

    /** Pause button of the music controls. */
    private ImageButton pauseButton;

    /** Resource value used to build the default share text. */
    int appNameResId = -1;

    /** Code assigned to a permission request. */
    private int permissionRequestCode = -1;

    /** Index of the track waiting for a permission before it is assigned as a sound. */
    private int pendingTrackIndex = -1;

    /** The type of player to use based on how the music will be played. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reference to a Toast that shows an informational message. */
    private Toast toast = null;

    /** Color of the active controls. */
    private int activeColor = -536870913;

    /** Color of the inactive controls. */
    private int inactiveColor = -536870913;

    /** Flag that indicates if the AudioService is connected. */
    private boolean audioBound = false;

    /** Flag used to track whether a bind to the AudioService was requested. */
    private boolean bindRequested = false;

    /** Indicates if Ringtone assignment is enabled. */
    private boolean showRingtoneAction = true;

    /** Indicates if Notification sound assignment is enabled. */
    private boolean showNotificationAction = true;

    /** Indicates if Alarm sound assignment is enabled. */
    private boolean showAlarmAction = true;

    /** Indicates if sharing from the context menu is enabled. */
    private boolean showShareAction = true;

    /** Indicates if sharing from the app bar is enabled. */
    private boolean showShareOption = true;

    /** Alternates the time display between visible and invisible. */
    private boolean blinkVisible = false;

    /** Used to send messages to the main UI thread to update UI components. */
    private final Handler handler = new Handler();

    /** The system's default display rotation. */
    private int rotation = -1;

    /** The index of the track in an autoplay list that should be played. */
    private int autoPlayTrack = -1;

    /**
     *  Connection to the service used to play and stream media.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. Each later block tests
            // audioService for null before using it, and with a null service refreshPlaybackUi
            // falls into its reset branch.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // Runs before the playlist is reconciled below, so isPlayingCurrentPlaylist compares
            // against whatever list the service already holds; a service holding a different
            // playlist leaves these controls reset.
            refreshPlaybackUi();

            // Activity was resumed while audio was still paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track is shown by blinking the current time until a Playing or Stopped
                // state, or a reset in refreshPlaybackUi, calls stopBlink.
                startBlink();
            }

            /*
             * If the service holds the same playlist, use the service's copy;
             * if it holds none, give it ours.
             */
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds no tracks, it takes this activity's
                // list. If it holds a matching list, the activity adopts the service's object, so
                // both share one current index and order. If it holds a different list, that list
                // is left alone and keeps playing. startPosition 0 and setAutoResume(false) are
                // set only in the first two cases.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted object so that rows and playTrack,
                    // which reads items through the adapter, use the same list as the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we are supposed to autoplay a specific track, play that track.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launching intent only on a fresh creation. It
                    // is reset to -1 after use, so a reconnect after onStop and onStart does not
                    // start the track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // Otherwise, if we are waiting for an automatic playlist to be loaded, play the first track.
                else if (autoPlayPending) {
                    // Starts from index 0 while an automatic playlist is awaited. Both autoplay
                    // paths need playlist and audioService to be non-null; otherwise the flags
                    // stay set for refreshPlaylistView to act on later.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat mode
            Audio92837.this.updateShuffleIcon(Audio92837.this.getShuffleMode());
            // getShuffleMode and getRepeatMode prefer the saved preferences, so the icons reflect
            // the saved modes and not the service's own.
            Audio92837.this.updateRepeatIcon(Audio92837.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, and audioService keeps its reference. playTrack, which
            // tests audioService, then sees audioBound false and binds again with its play intent.
            audioBound = false;
        }
    };

    /**
     * Connection to the service used to download, cache, and organize audio files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio connection. Download, cancel, delete and rewind
            // actions call audioCacheService directly when it is non-null, and otherwise send
            // intents to AudioCacheService.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // Points the service at the shared cache file, then asks it to merge and delete the
            // file named after this activity.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio92837_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Blinks the 'Current Time' UI element.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each Blinker tick flips visibility, so two ticks make one blink cycle.
            // setCurrentTime looks the view up lazily, so it may still be null; a tick then does
            // nothing and blinkVisible stays unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Updates the Seek Bar progress while the audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position. The seek bar then receives
                    // -1, which ProgressBar clamps to its minimum, and the time text shows 0:00.
                    // Progress and the max set from getDuration in refreshPlaybackUi share one
                    // unit, which TimeFormatter formats.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeDisplay = TimeFormatter.format(position);
                        setCurrentTime(timeDisplay);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reschedules itself once per second only while the service is playing, so
                        // a pause or stop ends the chain and refreshPlaybackUi starts it again.
                        // After onStop sets seekBar to null, the next run does nothing and the
                        // chain also ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     *  Returns the share text that describes a specified track.
     *  @param item AudioItem reference.
     *  @return Returns the "listening to" text built from the track's title, artist, album, year and URI.
     */
    private String describeTrack(AudioItem item) {
        // Builds a title part, optionally followed by artist, album and year in parentheses joined
        // with commas, then wraps it in the listening_to string. For title Song, artist A, no
        // album and year 1999, the part is Song (A, 1999); a remote item also gets a space and its
        // URI. A null item, or one with neither title nor URI, passes an empty argument to
        // listening_to.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays bare; with only an album of Best the part is Song
                // (Best).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;
                if (item.isRemote()) {
                    result += (result.length() > 0 ? " " : "") + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // An untitled item falls back to its URI, whether or not it is remote.
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     *  Assigns a track as a sound of the device.
     *  This method first checks to see if we have permission to access external storage.
     *  If we do, the sound is assigned immediately.  If we don't, the user will be
     *  prompted for WRITE_EXTERNAL_STORAGE permission, and the sound is assigned
     *  after the permission is granted.
     *  @param requestCodeArg Request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     *  @param trackIndexArg Index of the item to assign.
     */
    private void saveTrackWithPermission(int requestCodeArg, int trackIndexArg) {
        // The request code and track index are stored first because the answer arrives later, in
        // onRequestPermissionsResult or through the rationale dialog, and onSaveInstanceState
        // keeps them across recreation. Code 1 is ringtone, 2 notification sound and 3 alarm
        // sound.
        permissionRequestCode = requestCodeArg;
        pendingTrackIndex = trackIndexArg;

        /*
         *  Check if we have write permission
         */
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the app's own dialog is shown first. OK
            // requests the permission with the stored code; Cancel, any other button or dismissing
            // the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission
                                ActivityCompat.requestPermissions(Audio92837.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, ok, cancel);
            }
            else {
                // The request code doubles as the action: onRequestPermissionsResult maps 1, 2 and
                // 3 to the matching sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCodeArg);
            }
        }

        // We have permission; assign the sound
        else {
            // Request codes map to setRingtone's type values, which are not the same numbers: 1
            // stays 1 and 2 stays 2, but 3, the alarm, becomes 4. Any other code assigns nothing,
            // and the pending request is still cleared below.
            switch (requestCodeArg) {
                case 1:
                    setRingtone(trackIndexArg, 1);
                    break;

                case 2:
                    setRingtone(trackIndexArg, 2);
                    break;

                case 3:
                    setRingtone(trackIndexArg, 4);
                    break;
            }

            /*
             *  Clear the request now that we are done
             */
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the saved playlist.
     * @param maxAgeMillisArg Maximum age, in milliseconds, of the saved file.
     */
    private void loadPlaylist(long maxAgeMillisArg) {
        // Asks the playlist manager to load the saved JSON file, passing the given maximum age.
        // The answer comes back as a local broadcast handled by PlaylistManagerReceiver:
        // PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.obvavik.shelat.Audio92837.PlaylistManager.action.LOAD", null, this,
                Audio92837_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92837_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisArg);
        startService(intent);
    }

    /**
     *  Loads track info into the UI.
    */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending task and item are cleared first, so a later cancel of the progress dialog
        // has nothing to cancel and onSaveInstanceState no longer stores a fetch to restart. Task
        // listeners call this method, so the UI work is posted to the handler that was created
        // with the activity.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The comparison with TrackInfo2.empty() is by reference. Only that instance or
                    // null counts as no info.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a song title, it is added after a blank line, as
                        // in the station name, an empty line, then the song; otherwise only the
                        // item's title is used.
                        trackInfoTitle = ((info.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + info.getSongTitle() : item.title);

                        // A status of 0 means offline and any other value means online. The lines
                        // after it are joined with the platform line separator.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Assigned on both branches, so a file or asset always ends up with an empty
                    // stream section.
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blanked here; onTrackInfo sets a tagged
                    // track's afterwards.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly fetched info starts at the top; only a recreated dialog restores
                    // a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true. onCreateDialog creates the dialog once, and
                    // onPrepareDialog refills it on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }});
        }
    }

    /**
     * Updates the play/pause button visibility based on the playback state.
     * @param displayPauseButton If true and this playlist is playing, the pause button is displayed; otherwise, the play button is displayed.
     */
    private void updatePlayPauseButtons(boolean displayPauseButton) {
        // The pause button shows only when the caller asks for it and the service holds this
        // playlist. In every other case the play button shows, so Pause is never offered for a
        // list that is not in the service.
        boolean showPause = displayPauseButton && isPlayingCurrentPlaylist();

        if (playButton == null) {
            // The buttons are looked up lazily and cached; if the music controls lack them, both
            // stay null and the method changes nothing.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Sets the current shuffle mode and saves it in preferences. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleModeArg, String toastMessageArg) {
        // The activity's list is reshuffled on every switch to SHUFFLE, even when it was already
        // in shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleModeArg;
            if (shuffleModeArg == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // After onServiceConnected adopts it, the service's list may be the same object as the
        // activity's. It is shuffled only when the activity has no list or hasSameOrder returns
        // false for the activity's list.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleModeArg;
            if (shuffleModeArg == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleModeArg);
        // The mode is stored by enum name under PLAYLIST_MODE and read back with valueOf in
        // loadShuffleMode, so renaming an enum constant would make an already saved value throw
        // there. commit writes synchronously on the calling thread.
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleModeArg.name());
                editor.commit();
            }
        }
        if (toastMessageArg != null && toastMessageArg.length() > 0) {
            showToast(toastMessageArg);
        }
    }

    /** Sets the current repeat mode and saves it in preferences. */
    private void setRepeatMode(Playlist.RepeatMode repeatModeArg, String toastMessageArg) {
        if (this.audioService != null) {
            // The repeat mode is set on the service and on the activity's list separately, so both
            // get it even when they hold different objects. As with shuffle, a toast appears only
            // for a non-empty message.
            this.audioService.setRepeatMode(repeatModeArg);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatModeArg;
        }
        updateRepeatIcon(repeatModeArg);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatModeArg.name());
                editor.commit();
            }
        }
        if (toastMessageArg != null && toastMessageArg.length() > 0) {
            this.showToast(toastMessageArg);
        }
    }

    /** Saves the current playlist. */
    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself travels through the static
        // setCurrentPlaylist, which is filled before startService; expandPlaylist and
        // PlaylistManagerReceiver use the same static slot.
        Intent intent = new Intent("com.obvavik.shelat.Audio92837.PlaylistManager.action.SAVE", null, this,
                Audio92837_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92837_playlist.json");
        Audio92837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     *  Expands the current playlist. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio92837.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio92837_PlaylistManager.class);

        // Hands the manager a playlist built only with the id, source, owner class and current
        // modes, while the tracks come from the four resource arrays passed as extras.
        // SAVE_AFTER_EXPANDING is passed with the same JSON file name that loadPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio92837/playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio92837_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio92837_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio92837_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio92837_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio92837_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92837_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED arrives, or an ERROR with status
        // ERROR_EXPANDING. If the menu does not exist yet, progressStartPending defers the start.
        startRefreshAnimation();
    }

    /** Updates the UI with the playlist that is currently determined to be the current playlist. */
    private void refreshPlaylistView() {
        // Without the list view there is nothing to refresh, and the autoplay flags are left for a
        // later call.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // this is passed as context and as both listener interfaces it implements. The adapter
            // is created on the first call and afterwards only given the new playlist, which may
            // be null.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio92837));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Position view to the last location it was in
        restoreListPosition();

        // Autoplay needs both a playlist and the service; without either, the flags stay set so
        // onServiceConnected or a later call can act on them.
        if (playlist != null && audioService != null) {
            // If we were waiting for an autoplay track, start playing that track
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on a different
                // playlist, so opening this screen does not interrupt current playback. For
                // example, if the service is paused on this same list, its paused track is kept
                // and autoPlayTrack is still discarded.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // If we were waiting for an automatic playlist to be loaded, play the first track
            else {
                // Nothing is pending, so the call ends without touching playback.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }

            // Whether we were playing or not, we are no longer waiting for an autoplay track
            autoPlayPending = false;
        }
    }

    /**
     * Shows a Toast with a specified message.
     * @param message String containing the message to display.
     */
    private void showToast(String message) {
        // A single Toast is created lazily and reused, so a new message replaces the visible one
        // instead of queueing behind it.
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

    /** Updates the shuffle icon. */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeArg) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            int controlColor = this.inactiveColor;
            // Only SHUFFLE uses the active color. The SHUFFLE branch leaves the current drawable
            // in place, while every other mode resets it to the shuffle icon with the inactive
            // color.
            switch (shuffleModeArg) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    controlColor = this.activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    controlColor = this.inactiveColor;
                    break;
            }

            shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Updates the repeat icon. */
    private void updateRepeatIcon(Playlist.RepeatMode repeatModeArg) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int controlColor = this.inactiveColor;
            switch (repeatModeArg) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the
                    // plain repeat icon and differ only in color.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    controlColor = this.activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    controlColor = this.activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    controlColor = this.inactiveColor;
                    break;
            }
            // This filter is set last, so it decides the tint in every mode: activeColor for
            // ONE_TRACK and ALL_TRACKS, inactiveColor otherwise.
            repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Shows an alert dialog to show a permission request. */
    private void showPermissionDialog(String messageArg, DialogInterface.OnClickListener buttonHandlerArg, DialogInterface.OnCancelListener cancelHandlerArg) {
        // One listener handles both buttons and tells them apart by its which argument. Dismissing
        // the dialog without pressing a button goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(messageArg)
                .setPositiveButton(android.R.string.ok, buttonHandlerArg)
                .setNegativeButton(android.R.string.cancel, buttonHandlerArg)
                .setOnCancelListener(cancelHandlerArg)
                .create()
                .show();
    }

    /** Returns true if the file with the given name exists in the audio cache. */
    private boolean cachedFileExists(String fileName) {
        // Returns false when the cache service is not bound or the name is null or empty.
        // Otherwise the service maps the file name to a path, and the method checks that path on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     *  Hands a freshly loaded playlist to the service, keeping the track that the service is playing.
     */
    private void mergeWithServicePlaylist(Playlist newList) {
        // Both callers assign playlist before the call, so playlist and newList are the same
        // object here. If the service holds no list, it simply receives the new one. If its list
        // is neither equal to nor matching the new one, the method returns and the service keeps
        // its own list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    // Preserve the current playback position
                    int position = serviceList.getCurrentIndex();
                    // The service's index is kept when the item at that index is the one the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. For example, index -1 with the playing
                    // item at position 5 of the new list gives 5; if the item is not found, the
                    // new list's index stays as it was.
                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = newList.indexOf(currentTrack);
                            if (position == -1) {
                                position = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                newList.playerState = audioService.getState();
            }

            // Only the list and startPosition change here; this method neither starts nor stops
            // playback.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /*
    *   Returns the preferences used by this player.
    */
    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat live in this named private file, which is separate from
        // getPreferences, where the list position is kept. Any code that opens the same name
        // shares these modes.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode saved in private preferences.
     *  <p>
     *  If no preferences are available, it takes the repeat mode of the current playlist,
     *  then of the player, and defaults to Playlist.RepeatMode.OFF.
    */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is saved, so the playlist and service fallbacks
        // run only when getPlayerPreferences returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode saved in private preferences.
     *  <p>
     *  If no preferences are available, it takes the shuffle mode of the current playlist,
     *  then of the player, and defaults to Playlist.ShuffleMode.SEQUENTIAL.
    */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Loads the repeat mode saved in private preferences.
    */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Holds the enum name written by setRepeatMode. valueOf throws
            // IllegalArgumentException if the file holds a name the enum lacks.
            String setting = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(setting);
        }

        return repeatMode;
    }

    /**
     *  Loads the shuffle mode saved in private preferences.
    */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Same scheme for shuffle, stored under the PLAYLIST_MODE key with SEQUENTIAL as the
            // default.
            String setting = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(setting);
        }

        return shuffleMode;
    }

    /** Restores the position of the scrolling list. */
    private void restoreListPosition() {
        // Reads the index that saveListPosition wrote to this activity's own preferences; when
        // nothing was saved, 0 keeps the list at the top.
        SharedPreferences save = this.getPreferences(Context.MODE_PRIVATE);
        if (save != null) {
            int index = save.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Plays the selected track. */
    private void playTrack(int trackIndex) {

        // Set the current track in the playlist
        if (playlist != null) {
            // The index is set on the activity's list first, and the service receives that same
            // object below, so it starts from the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assumed set, since onCreate assigns it. The item is read through the
        // adapter only to check that the index points at a track; with a null item or no service,
        // only the index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action goes out as a started-service command, which keeps the service
            // running after onStop unbinds. titleView is cleared so that refreshPlaybackUi looks
            // the view up again and, finding it null, rewrites the title from the service's
            // now-playing text.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // audioService can be non-null while audioBound is false after onServiceDisconnected.
            // In that case the service is bound again with the same intent, and onServiceConnected
            // refreshes the controls instead.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Saves the current list position. */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. The value -1, meaning no row is fully visible
            // (for example in an empty list), is saved as 0.
            int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemIndex == -1) {
                visibleItemIndex = 0;
            }

            SharedPreferences save = this.getPreferences(Context.MODE_PRIVATE);
            if (save != null) {
                SharedPreferences.Editor editor = save.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItemIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index, in the same commit as the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns true if we are playing the current playlist, or false if we are not. */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a playlist that matches this one.
        // False while unbound or before loading.
        return ((audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist()));
    }

    /** Determines if the app has permission to modify system settings. */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Before Android 6.0, WRITE_SETTINGS is granted at install time, so only newer versions
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /** Returns false only if the device reports that it has no telephony support. */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony, so only PHONE_TYPE_NONE hides the
        // ringtone action and blocks ringtone assignment.
        return ((telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Returns the analytics event name of this activity type. */
    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /** Starts an animation on the app bar to indicate something is in progress in the background. */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh item's action view with the refresh_progress layout;
            // stopRefreshAnimation restores the plain item by clearing the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            // There is no menu item yet. onCreateOptionsMenu sees this flag and starts the
            // animation once it has found the refresh item, and onSaveInstanceState keeps the flag
            // across recreation.
            progressStartPending = true;
        }
    }

    /** Determines if a URI differs from the last one remembered in lastBadHtml. */
    private boolean hasNewHtml(String html) {
        // Returns false for null and for the URI last recorded in lastBadHtml, which the stream
        // listener sets when a status page is missing or its HTML cannot be read. A station that
        // failed that way skips the network fetch next time and shows its basic info at once.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends an animation on the app bar to indicate something is in progress in the background. */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even without a menu item, so a menu built later does not start a spinner for
        // work that has finished.
        progressStartPending = false;
    }

    /** Starts blinking the current time. */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Stops blinking the current time and shows it. */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time is forced visible because a stop can land on the invisible half of a blink;
            // nothing happens until currentTimeView has been looked up.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the total track length. */
    private void setTotalTime(String text) {
        // Looked up lazily and cached; unlike titleView and seekBar, onStop does not clear the two
        // time views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Shows the current track position. */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Shows the current track title and remembers it as the status text. */
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing. refreshPlaybackUi and the receiver
        // compare it with the no_track string, and onSaveInstanceState stores it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Returns the description of a sound type.
     * @param typeArg Type of sound: 1 ringtone, 2 notification sound, 4 alarm sound. */
    private String getSoundTypeName(int typeArg) {
        String result;
        // Accepts setRingtone's type values 1, 2 and 4, not the request codes, so passing 3 throws
        // IllegalArgumentException.
        switch (typeArg) {
            case 4:
                result = getString(R.string.alarm_sound);
                break;

            case 1:
                result = getString(R.string.ringtone);
                break;

            case 2:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeArg);
        }
        return result;
    }

    /** Updates the music controls from the playback service. */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call because onStop clears it. The method either
        // wires the controls to the service, when the service holds this playlist, or resets them
        // to zero with the no_track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The max is the track duration, so positions from getPosition and from the
                    // POSITION_CHANGED broadcast map directly onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was cleared, nothing is stored
                    // yet, or it shows no_track. An error message or text from
                    // NOW_PLAYING_TEXT_CHANGED is therefore not replaced on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int currentTime = audioService.getPosition();
                    String timeDisplay;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeDisplay = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTime(timeDisplay);

                    int maxTime = audioService.getDuration();
                    // A duration of -1 is treated as unknown and shows 0:00, as the position does.
                    setTotalTime(maxTime != -1 ? TimeFormatter.format(maxTime) : "0:00");

                    // The one-second polling chain starts only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Each refresh replaces the previous listener. A drag by the user seeks the
                // service only while it holds this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio92837.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeDisplay = TimeFormatter.format(progress);
                            setCurrentTime(timeDisplay);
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
                return;
            }

            // We're not currently playing this playlist; set everything back to the beginning
            seekBar.setEnabled(false);
            // This reset branch is also reached before the service is bound, so until
            // onServiceConnected runs the controls show 0:00 and the no_track title.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // The rows are redrawn so they show the reset state; recyclerView is assumed to be set
            // by onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Plays the track that was clicked in the list. */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // being removed.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio92837");
    }

    /** Builds the context menu of a track in the list. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm sound and 4 share. An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item, because the fetch started in
                // onPrepareDialog reads the item's URI and type.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, while the notification and alarm entries
            // depend only on their flags.
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     *  Called when the activity is created.
     *  @param savedInstanceState Bundle containing activity state data, if any exists.
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager registers the three receivers in onStart and unregisters
        // them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio92837_activity_title);

        //
        // Load the music controls
        //
        ViewStub appBarView = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub, and NO_ID keeps the id given in the
        // music_controls layout. The lookups below and in applyToolbarTheme can find the buttons
        // only after this inflation.
        if (appBarView != null) {
            appBarView.setLayoutResource(R.layout.music_controls);
            appBarView.setInflatedId(View.NO_ID);
            if (appBarView.inflate() == null) {
                appBarView.setVisibility(View.GONE);
            }
        }

        // Every control is routed to onClick, which switches on the view id.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        //
        // Set up the list that shows the available tracks
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // it can skip some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Resolved once; both share actions use it for the fallback listening_to text.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        //
        // Restore UI state
        //
        boolean getTrackInfoOnRestart = false;
        // Restores the pending permission request, the track info fields and the refresh flags
        // that onSaveInstanceState wrote; every key here must match the one used there.
        if (savedInstanceState != null) {
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a track info fetch was running. The platform recreates
            // dialogs shown with showDialog, and onPrepareDialog then starts a new fetch from
            // pendingItem.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfoOnRestart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is restored before any service connection exists.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Restore playlist state
        //
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation. After a rotation
            // savedInstanceState is non-null and the value becomes -1, so the track does not start
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts out false on every creation.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
        // broadcast. Otherwise the list is built here from resources and shown at once.
        if (Audio92837_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Determine if we can load an automatically generated playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio92837_track_types,
                    R.array.Audio92837_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisArg = DateUtils.DAY_IN_MILLIS; // Max age is 24 hours
                // A maximum age of one day is used normally, and 0 is passed when track info was
                // showing or being fetched at recreation.
                if (showingTrackInfo || getTrackInfoOnRestart) {
                    maxAgeMillisArg = 0;
                }
                loadPlaylist(maxAgeMillisArg);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio92837/playlist_33";
                // fromResources reads the four parallel arrays of files, titles, descriptions and
                // types. The modes come from preferences, so the new list follows the saved
                // shuffle and repeat settings.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                            R.array.Audio92837_track_files,
                            R.array.Audio92837_track_titles,
                            R.array.Audio92837_track_descriptions,
                            R.array.Audio92837_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // Building the list directly needs no manager round trip, so refreshPlaylistView
                // runs at once and can act on autoPlayTrack if the service is already connected.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is still loading or expanding the playlist
            if (savedInstanceState == null) {
                // The manager is busy, so no new request is sent and the list arrives with its
                // broadcast. A recreated activity takes playlistExpandable and needRefreshAction
                // from the bundle instead of computing them again.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio92837_track_types,
                        R.array.Audio92837_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Start the refresh animation if we're in the middle of expanding
            if (Audio92837_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion that started before this instance existed; if
                // the menu is not ready yet, onCreateOptionsMenu starts it later.
                startRefreshAnimation();
            }
        }

        // Let the hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Advertising Manager
        //
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation of the default display.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the first tint from the toolbar theme; onToolbarSwatchReady may tint the
        // controls again later.
        applyToolbarTheme(-1);
    }

    /**
     *  Creates the dialogs shown by this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset; it is replaced whenever the
                // dialog is recreated.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both clear showingTrackInfo, so the flag no longer marks
                        // the dialog as open in the saved state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task, clears the pending item
                // so it is not saved, and removes the dialog so the next showDialog creates a
                // fresh one. If no task is set, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     *  The activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind between this call and onServiceConnected. Both
        // services are bound together here, and onStop unbinds them together.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            // bindService does not deliver this intent to onStartCommand; the START action and
            // PLAYER_TYPE 0 reach the service only through onBind.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and activate listeners
        if (audioReceiver == null) {
            // Each receiver is created only when null, and onStop clears all three, so every start
            // registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Covers the five playlist manager results that PlaylistManagerReceiver checks for.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference exists now; onServiceConnected
        // refreshes them again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     *  Called when the activity is no longer interacting with the user.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     *  Called when activity is about to be paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition finds the latest row
        // when the list is rebuilt.
        saveListPosition();

        // onPause runs before the retain callback during a configuration change, so
        // retainingConfig is true only from that callback until the next pause.
        retainingConfig = false;
    }

    /** Called by the system when it retains the configuration during an orientation change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     *  Preserves state information to be restored after the activity is destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Each key written here is read back under the same name in onCreate.
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        // Stored only while a fetch is running; onCreate treats a missing key as no fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate restores 0.
        if (this.showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     *  Restores state information preserved before the activity was destroyed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     *  Reloads or expands the playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's file, so only they are refreshed on
        // restart. EXPANDED leads to a fresh expansion, SAVED to a reload with a maximum age of
        // one day, and any other status to nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio92837_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     *  Switch to the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     *  The activity is about to become hidden by having a new activity started.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio92837_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clean up cache task
        if (cacheTask != null) {
            // Cancelled here, before the services it reads are unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audioService
        if (audioBound || bindRequested) {
            // Both connections were bound together in onStart, so both are unbound together. The
            // flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioBound = false;
            bindRequested = false;
        }

        // Stop listening for broadcasts from the AudioService
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for broadcasts from the ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for broadcasts from the playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up the player UI
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     *  The activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // The blinker is stopped first so it no longer changes the time view.
        blinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference is dropped only here, not in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reloads the advertisement after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     *  Creates the app bar menu.
     *  @param menu Menu to be displayed in the app bar.
     *  @return Returns true if the menu was created; otherwise, false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share option?
        if (this.showShareOption) {
            // When sharing is enabled, the item is always shown on the app bar with the share
            // icon; otherwise it is removed from the menu.
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so the refresh animation can swap its action view, and a deferred
            // start is carried out now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null; // has to be set before we remove the menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     *  Checks the radio items that match the current shuffle and repeat modes.
     *  @param menu  The options menu as last shown or first initialized by onCreateOptionsMenu().
     *  @return      Returns the result of the base class method.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // Make the correct radio item checked
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                // Every mode other than SEQUENTIAL checks the on item.
                if (sm != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode rm = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS check their own items, and OFF or any other value
                // checks repeat_mode_off.
                switch (rm) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *	Responds to input received from the app bar menu.
     *	@param item MenuItem reference.
     *  @return     Returns true to indicate the selection was handled; otherwise, returns
     *              super.onOptionsItemSelected(item).
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Save the current list position
                saveListPosition();

                // The list position is saved first, so refreshPlaylistView scrolls back to it when
                // the expanded list arrives.
                expandPlaylist();

                /*
                 *  Analytics
                 */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio92837");
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist these items are not handled and fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:

                /*
                 *  Allow the user to share the current track's title and remote URL (if available)
                 */
                String shareText = "";
                // For a playing track, the share text is listening_to filled with the now-playing
                // text, plus the URI of a remote item. For now-playing text Song and a remote
                // item, the result is the listening_to text for Song, a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to listening to the app itself when no other text was produced.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so super.onOptionsItemSelected is also
                // called for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent as a service command, and only when a service
                    // reference exists.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     *  Called when an item is selected in the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu; -1 means no track,
        // and such items go to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog
                        // starts the fetch from it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: // ringtone
                if (showRingtoneAction) {
                    // Assigning a sound takes two steps: WRITE_SETTINGS first, through the system
                    // settings screen when needed, then WRITE_EXTERNAL_STORAGE in
                    // saveTrackWithPermission. The number passed is the request code, which is
                    // later mapped to a sound type.
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // notification sound
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // share
                if (this.showShareAction) {
                    Intent shareIntent = null;

                    // Shares a description of the chosen track, or shows an error toast when the
                    // playlist or the item is missing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each download gets a fresh request code because the platform shares
                        // PendingIntents that have equal intents and the same request code;
                        // distinct codes keep each download's play intent separate.
                        int requestId = IdGenerator.next();
                        String itemTitle = audioItem.title;

                        // Intent that plays the track once the download is complete
                        Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, an optional title and a nested PendingIntent that loads
                        // Audio92837_playlist.json through the manager.
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio92837_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.obvavik.shelat.extra.TITLE", itemTitle);
                        }

                        Intent loadPlaylist = Audio92837_PlaylistManager.createLoadIntent(this, "Audio92837_playlist.json");
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                        // With flag 0, an existing PendingIntent that has the same code and an
                        // equal intent would be returned unchanged.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the call directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // cache service.
                            if (this.audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            /*
                             *  Analytics
                             */
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio92837");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Stand-alone
                        if (this.audioCacheService == null) {
                            // A plain download uses the same two routes, with AUTOPLAY false and
                            // no play intent.
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        // Bound to the cache service
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it, this action does nothing.
                if (playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: { // play
                // Groups 14 and 15 both start the track, just as a row click does.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio92837");
                break;
            }

            case 16: { // pause
                // Pause and stop act only on the track the service is playing from this list;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // rewind
                // Rewinding the playing track seeks to 0 and resets its saved progress. For any
                // other track, only the cache progress is reset, which needs the bound cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Rewinding the track that is playing
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when something changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete from cache
                // Deletes through the bound service, or with a DELETE intent when the service is
                // not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // Stand-alone
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        // Bound to the cache service
                        else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its conditions prevented the action.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     *  Returns an array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     *  Returns the activity title to be used in analytics pageviews.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio92837_activity_title);
    }

    /**
     *  Returns the activity type to be used in analytics pageviews.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Responds to the click events on the music controls. */
    @Override
    public void onClick(View view) {
        // Null views are ignored, and the rest is dispatched by view id.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's list to the service and starts at the list's current
            // index, or at 0 without a list; the index is sent as it is.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);

                /*
                 *  Analytics
                 */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio92837");
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to the service. Otherwise
            // only the activity's current index moves and the rows redraw, and playback does not
            // start.
            if (isPlayingCurrentPlaylist()) {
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

        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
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

        else if (id == R.id.indicator_shuffle) {
            // Simple on/off sequential/shuffle toggle
            Playlist.ShuffleMode mode = this.getShuffleMode();

            // Every mode other than SEQUENTIAL counts as on, so the toggle switches it back to
            // SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Loop through repeat states {OFF, ONE_TRACK, ALL_TRACKS}
            Playlist.RepeatMode mode = getRepeatMode();
            String message;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    // Switch to single-track repeat
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    // Switch to Repeat All
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    // Switch to OFF
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

    /** Asks the user to grant the WRITE_SETTINGS permission. */
    private void requestSettingsPermission(int requestCodeArg, final int trackIndexArg) {
        // The pending request is stored before the dialog so onActivityResult can continue it. OK
        // opens the system screen for this package, and any other answer clears the request.
        permissionRequestCode = requestCodeArg;
        pendingTrackIndex = trackIndexArg;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        // onActivityResult checks request code 50 to resume the assignment.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, ok, cancel);
    }

    /**
     * Responds to permission request answers and assigns the pending sound if the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCodeArg, String[] permissionsArg, int[] grantResultsArg) {
        // Codes 1 to 3 are the ones sent by saveTrackWithPermission, and the sound is assigned
        // only if the first result is a grant. An empty result array, which the platform delivers
        // when a request is interrupted, assigns nothing.
        switch (requestCodeArg) {

            case 1:
                if (grantResultsArg.length > 0 && grantResultsArg[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResultsArg.length > 0 && grantResultsArg[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResultsArg.length > 0 && grantResultsArg[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCodeArg, permissionsArg, grantResultsArg);
                break;
        }

        // The pending request is cleared on every outcome, including codes passed on to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     *  Called in response to an activity launched by startActivityForResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the WRITE_SETTINGS screen
        if (requestCode == 50) {
            // The settings screen returns no answer in its result code, so permission is checked
            // again. If it is granted, the flow continues into the storage permission step with
            // the stored code and index.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns true if the external storage is mounted. */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assigns the specified track as a sound of the device.
     * @param trackIndex Index of the track that will be assigned.
     * @param ringtoneType Type of sound: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony for a ringtone. The first failing check shows a toast and ends the method.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {

                    // A live stream cannot become a sound; the message names the sound type using
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type; it
                    // reports back with RINGTONE_SET or ERROR to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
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

        // Reached only when external storage is not mounted.
        String itemType = getSoundTypeName(ringtoneType);
        String message = getString(R.string.unable_to_set_no_external_storage, itemType);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Configures the music controls in response to a new toolbar swatch becoming ready.
     *
     * @param color Background color, or -1 if none.
     * @param defaultColor Color used to tint the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        // A color of -1 means there is no swatch, so the background stays as it is; the controls
        // are tinted with defaultColor in either case.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(defaultColor);
    }

    /**
     * Tints the music controls.
     * @param colorArg Color of the active controls, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int colorArg) {
        int color = colorArg;

        // A value of -1 takes the primary text color of the toolbar theme. If that theme cannot be
        // resolved, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // Some controls (such as shuffle and repeat) can be either active or inactive
        this.inactiveColor = this.activeColor;
        // The inactive color is the theme's secondary text color, derived with activeColor as an
        // argument. Without a resolvable theme it stays equal to activeColor, and shuffle and
        // repeat then look the same in every mode.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // Set the play button icon color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the pause button icon color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the title text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle icon color
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat are tinted inactive here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon apply the mode's tint the next time they run.
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat icon color
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Called to prepare a specified dialog for display.
     *  @param id Identifier of the dialog to display.
     *  @param dialog Reference to a dialog box.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is true and the view exists;
                // otherwise the dialog shows whatever its view already held.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text.
                    if (tv != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    //
                    // Artist
                    //
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section shows its heading, divider line and text together when its
                    // string is non-empty, and hides all three otherwise. The album, year, stream
                    // and description sections below follow the same rule.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Album
                    //
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Year
                    //
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    //
                    // ShoutCast data
                    //
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Description
                    //
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog is laid out; a
                            // scroll before layout has no content height and stays at 0.
                            if (scrollView != null) {
                                scrollView.post(new Runnable(){
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio92837.this.trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the listeners below refer to this item even if
                // pendingItem changes later.
                final AudioItem item = pendingItem;

                if (item != null) {
                    /*
                     *  Get info describing the radio station's stream
                     */
                    if (item.type.isLiveStream()) {
                        // A live stream fetches station info unless this URI last failed with a
                        // missing status page or unreadable HTML; in that case the basic info
                        // shows at once.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two codes are remembered, so a later request for
                                    // the same station skips the fetch; other error codes are not
                                    // recorded here.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            // The task is kept in pendingTask so that cancelling the progress
                            // dialog or destroying the activity cancels it.
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    /*
                     *  Get the metadata of an asset or a file
                     */
                    pendingItem = item;
                    // For files and assets, the basic info is shown first and the tags are added
                    // afterwards. Both steps post to the same handler, which runs posted work in
                    // order, so the blanking of artist, album and year in showTrackInfo happens
                    // before they are set here.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackInfo2.empty());
                            if (info != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // removeDialog followed by showDialog forces
                                        // onCreateDialog and onPrepareDialog to run again with the
                                        // new fields.
                                        removeDialog(DIALOG_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }});
                            }
                        }
                    };

                    // Assets are read through a file descriptor opened from the app's assets;
                    // other items go to StreamInfoTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For folder music and uri song.mp3, the path is music/song.mp3; a
                            // null or empty folder uses the URI alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure, the pending fetch is cleared and the basic info is shown
                            // instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }});
                            }
                        }
                        break;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }

                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio92837.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Responds to events that are broadcast by the AudioService.
     * This class is instantiated in onStart() and stopped in onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list leaves these controls untouched.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop may have cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi restarts the polling runnable and rewires the seek bar for
                    // the new track.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until the seek bar has been found; the position uses the same unit as
                // the bar's max.
                if (seekBar != null) {
                    int extraCurrentPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extraCurrentPosition);
                    setCurrentTime(TimeFormatter.format(extraCurrentPosition));
                }
            }

            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While the service is stopped, a new now-playing text blanks the title unless
                    // the title shows no_track, and an empty or missing text shows no_track. For
                    // example, when stopped with the title Song, the text Song 2 leaves an empty
                    // title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }

            else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Show the error
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // Only ERROR sets a title, and only when it carries a message.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service; it ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts sent from SetRingtoneService.
     * This class is instantiated in onStart() and stopped in onStop().
     */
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
     * Responds to events that are broadcast by the playlist manager.
     * This class is instantiated in onStart() and stopped in onStop().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if the service holds no playlist or the same one
                boolean replacePlaylist = true;
                // Decided before playlist is replaced, so the check uses the previous list. It is
                // true only when the service is bound and holds either no list or one matching
                // that list.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    replacePlaylist = false;
                }

                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio92837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio92837.this.getShuffleMode();

                // The manager hands the loaded list over through its static slot, the same slot
                // savePlaylist fills.
                Playlist newPlaylist = Audio92837_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order is merge, view refresh, icons, save, then hand-over to the
                    // service. refreshPlaylistView may start autoplay, which also gives the
                    // service this list.
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back with the current modes.
                    savePlaylist();

                    // Only when the earlier check allowed it; a service holding a different list
                    // keeps that list.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Audio is still paused
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if the service holds no playlist or the same one
                boolean replacePlaylist = true;
                // Handled like a load, except that the list is not saved here and the playback
                // controls are not refreshed.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio92837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio92837.this.getShuffleMode();

                Playlist newPlaylist = Audio92837_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no list was handed over.
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio92837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name, and only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist's items in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio92837 activity;

        /**
         *  Updates the cache state of every item in the playlist.
         *  @param params Parameters passed to execute().
         *  @return Returns true if any cache item was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields and services directly.
            // canCache requires Wi-Fi, while canStream needs any connection.
            boolean updatedCache = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean canCache = NetworkState.isWifi();
                boolean canStream = NetworkState.isOnline();

                if (activity.audioService != null) {

                    // When this list is not the service's, the placeholder item is used, and every
                    // step that needs the current track also requires isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through the current playlist
                    int itemCount = activity.playlist.size();
                    updatedCache = false;
                    // The loop stops early once the task is cancelled.
                    for (int trackCount = 0; trackCount < itemCount && !this.isCancelled(); trackCount++) {
                        AudioItem item = activity.playlist.getItem(trackCount);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Clear the flag if the cached file is gone
                                if (cacheItem.pinned) {
                                    // A pinned item keeps its downloaded flag only while on Wi-Fi
                                    // and while its file exists. Off Wi-Fi canCache is false, so
                                    // the flag is cleared even if the file is still on disk.
                                    if (!(canCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updatedCache = true;
                                    }
                                }

                                // Check if the downloaded file still exists
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is confirmed when its file exists on Wi-Fi
                                    // and reset to NONE otherwise; either way the list counts as
                                    // changed.
                                    if (canCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Continue downloading queued items
                                if (canStream && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued items resume downloading when online, provided they
                                    // are downloadable and not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }

                                // Stop all items that are not being played
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Items marked playing or streaming that are not the service's
                                    // current track are set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updatedCache = true;
                                }
                            }

                            // Mirror the playback state of the current track
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // The current track's cache state mirrors playback: STREAMING or
                                // PLAYING while playing and PAUSED while paused. Any other state,
                                // such as stopped, leaves it unchanged.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                updatedCache = true;
                            }
                        }
                    }
                } else {

                    // Loop through the current playlist
                    int itemCount = activity.playlist.size();
                    // Without the audio service only file presence is checked; items that need no
                    // change are skipped with continue and do not set updatedCache.
                    updatedCache = false;
                    for (int trackCount = 0; trackCount < itemCount && !this.isCancelled(); trackCount++) {
                        AudioItem item = activity.playlist.getItem(trackCount);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Clear the flag if the cached file is gone
                                if (cacheItem.pinned) {
                                    if (canCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }

                                // Check if the downloaded file still exists
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a pinned flag was cleared or a downloaded
                                // item was rechecked.
                                updatedCache = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // AudioCache is not bound yet
                AudioCacheService service = activity.audioCacheService;
            }
            // Always a non-null Boolean, so the cast and unboxing in onPostExecute always have a
            // value.
            return Boolean.valueOf(updatedCache);
        }

        /**
         *  Refreshes the list if any cache item was changed.
         *  @param result Value returned by doInBackground().
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedCache = (Boolean) result;
            // Runs on the main thread; the rows are redrawn only after an uncancelled run that
            // changed something.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
