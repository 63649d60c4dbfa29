/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, downloads
 * through a bound AudioCacheService and sound assignment through SetRingtoneService. The playlist
 * is either built from resource arrays in onCreate or produced by Audio107514_PlaylistManager,
 * whose local broadcasts PlaylistManagerReceiver turns into the playlist field and a synced
 * service playlist. Most UI paths first ask isPlayingCurrentPlaylist whether the service holds a
 * matching playlist before they show or control playback. onStart binds the services and registers
 * receivers, onStop undoes both, and pendingRequestCode with pendingTrackIndex carry a sound
 * request across the settings and storage permission steps.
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

import java.io.File;
import java.io.IOException;

public class Audio107514 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once through
     * AppUtils, and the share paths use it to build fallback text when a track gives no
     * description.
     */
    int appNameResId = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then used as
     * the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView, captured in
     * onSaveInstanceState while the dialog is showing and re-applied by onPrepareDialog through a
     * posted scrollTo, so the description keeps its position across recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the sections of TRACK_INFO_DIALOG. showTrackInfo and the
     * TrackInfoCallback fill them, onPrepareDialog shows or hides a section depending on whether
     * its string is empty, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is pending. It is saved as a
     * parcelable, and on restore its presence makes onCreate load the playlist with a max cache
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task for the dialog; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when the result or a failure arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of a live stream whose status page could not be used. It is written from the download
     * listener's onError and read by isUrlChanged; volatile makes the write visible to whichever
     * thread reads it next. A matching URL skips the network fetch.
     */
    volatile String lastFailedUrl;

    /**
     * Result of Playlist.isExpandable in onCreate (or restored from instance state). When true,
     * the playlist goes through the manager service, the refresh action is shown, onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are available;
     * cleared once that check has run.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in the options menu, or null when the menu is not built yet or has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu exists; onCreateOptionsMenu starts the
     * spinner once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference so onPostExecute does
     * not touch the list afterwards.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private Playlist playlist;
    private MetadataTask cacheLoader;
    /**
     * -1 means no pending request. Otherwise holds the sound action code (1 ringtone, 2
     * notification, 3 alarm), which is also used as the runtime permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for the pending sound action, kept across the permission dialog, the system
     * settings screen and the permission result, and saved with the instance state.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so successive shuffle or repeat messages replace the text of a single
     * toast instead of queueing several.
     */
    private Toast statusToast = null;
    /**
     * Tint for the play, pause, prev and next buttons, for the text views and for active mode
     * indicators; applyToolbarTheme replaces the initial value from the toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from the
     * toolbar theme or copies primaryColor.
     */
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * Set true in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending. onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the creation of the matching context menu entries and the handling of
     * their selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Toggled by the blinker on each tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during activity construction on the main thread, so runnables posted from task
     * callbacks run on the UI thread, in the order they were posted.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. Code compares it with R.string.no_track to decide whether
     * a title may be overwritten, and it is saved and restored with the instance state.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1
     * otherwise. onServiceConnected or refreshPlaylistView, whichever first sees both a playlist
     * and a service, plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When audioCacheService is null, the download, download-and-play and delete actions fall back
     * to startService intents for AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null, and onStop unregisters and nulls it, keeping the two calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs the sound action once storage permission is held, otherwise asks for it. The request is
     * stored first, so the dialog callbacks and onRequestPermissionsResult can finish it. Example:
     * code 2 for track 4 with the permission already granted calls setRingtoneFromItem(4,
     * TYPE_NOTIFICATION) and clears both pending fields.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the user then sees an explanation first. OK requests
            // the permission, while cancel, back or the negative button drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals requestCode here; it becomes the
                                    // request code, so onRequestPermissionsResult can route the
                                    // result to the right sound type.
                                    ActivityCompat.requestPermissions(Audio107514.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // The action continues in onRequestPermissionsResult, which still needs the pending
            // fields, so they are not cleared on this path.
            return;
        }
        switch (requestCode) {
        case 1:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared after dispatch so a later settings-screen result cannot replay the action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives the bound AudioService, reconciles its playlist with the local one, runs any
     * pending auto-play and refreshes the playback UI.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            // The binder hands the service over through serviceRef; the null checks below cover a
            // get() that returns null.
            audioService = binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // While paused on this playlist, the blinking current-time view is the paused
            // indicator, so it restarts on reconnect.
            if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Resume the title blinking while paused.
                if (blinker != null)
                    blinker.start();
            }
            // Three cases: a service with no or an empty playlist receives the local one; a
            // service with a matching playlist replaces the local reference, so its current index
            // and changes win and the adapter is re-pointed; a service playing some other playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                // Get the playlist from the service; it may be in progress or may have been updated.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Copy freshly-loaded playlist to service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Update the local reference with any changes from the service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play waits for this point because playTrack returns early without a
                // service. An explicit track index takes precedence over autoPlayFirst, and both
                // are cleared so a reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed after the playlist swap because resolveShuffleMode and
            // resolveRepeatMode can fall back to playlist or service values.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On each connect, calls switchToCache with the shared cache file name and then
     * requestMergeAndDelete with this activity's cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            audioCacheService = binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache(AUDIO_CACHE_FILENAME);
            audioCacheService.requestMergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped on disconnect together with the bound flag.
            cacheLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Broadcasts are ignored unless the service
     * holds a playlist matching this activity's, so playback started from another playlist does
     * not drive this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio107514.this.isPlayingCurrentPlaylist())
                return;

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws for an unknown name and for a
                // missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                // Stopped resets position and buttons; the title is blanked only when it shows
                // something other than the "no track" text.
                case Stopped: {
                    resetSeekBar(Audio107514.this);
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (Audio107514.this.statusText != null &&
                            !Audio107514.this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Preparing shows the pause button and zeroes the position before the track's
                // duration is known.
                case Preparing: {
                    if (Audio107514.this.audioService != null) {
                        setTrackTitle(Audio107514.this.audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (Audio107514.this.seekBar != null) {
                        Audio107514.this.seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                case Playing: {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                }
                // Paused shows the play button and starts the current-time blink.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                }
                default:
                    break;
                }
                // Rows are redrawn so their per-track state matches the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Otherwise, when the service is stopped
                // and the title shows something other than that string, the title is blanked.
                // Example: stopped with title "Song A" and incoming "Song B" gives "".
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((Audio107514.this.audioService != null) && (Audio107514.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (Audio107514.this.statusText != null && !Audio107514.this.statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist results from Audio107514_PlaylistManager, which passes the playlist through
     * its static getCurrentPlaylist rather than inside the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced: true when the service has no
                // playlist or holds one matching the old local playlist, so the service is
                // switched only if it was not on another playlist.
                boolean updateService = (Audio107514.this.audioService != null) &&
                        ((Audio107514.this.audioService.getPlaylist() == null) || (Audio107514.this.audioService.getPlaylist().matches(Audio107514.this.playlist)));
                // Modes come from preferences and overwrite those in the loaded file, keeping the
                // user's choice.
                Playlist.RepeatMode repeatMode = Audio107514.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio107514.this.resolveShuffleMode();
                Playlist p = Audio107514_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio107514.this.playlist = p;
                    Audio107514.this.playlist.repeatMode = repeatMode;
                    Audio107514.this.playlist.shuffleMode = shuffleMode;
                    Audio107514.this.syncAudioServicePlaylist(Audio107514.this.playlist);
                    Audio107514.this.refreshPlaylistView();
                    Audio107514.this.updateShuffleIcon(Audio107514.this.resolveShuffleMode());
                    Audio107514.this.updateRepeatIcon(Audio107514.this.resolveRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    Audio107514.this.savePlaylist();
                    if (updateService) {
                        Audio107514.this.audioService.setPlaylist(Audio107514.this.playlist);
                        Audio107514.this.audioService.startPosition = 0;
                    }
                    Audio107514.this.updatePlaybackUi();

                    if ((Audio107514.this.audioService != null) && Audio107514.this.isPlayingCurrentPlaylist() && (Audio107514.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Resume the title blinking while paused.
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built again from the resource
                // arrays.
                Audio107514.this.expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, because expandPlaylist asks the manager
                // to save after expanding. The spinner stops even when no playlist came back.
                boolean updateService = (Audio107514.this.audioService != null) &&
                        ((Audio107514.this.audioService.getPlaylist() == null) || (Audio107514.this.audioService.getPlaylist().matches(Audio107514.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio107514.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio107514.this.resolveShuffleMode();
                Playlist p = Audio107514_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio107514.this.playlist = p;
                    Audio107514.this.playlist.repeatMode = repeatMode;
                    Audio107514.this.playlist.shuffleMode = shuffleMode;
                    Audio107514.this.syncAudioServicePlaylist(Audio107514.this.playlist);
                    Audio107514.this.refreshPlaylistView();
                    Audio107514.this.updateShuffleIcon(Audio107514.this.resolveShuffleMode());
                    Audio107514.this.updateRepeatIcon(Audio107514.this.resolveRepeatMode());
                    if (updateService) {
                        Audio107514.this.audioService.setPlaylist(Audio107514.this.playlist);
                        Audio107514.this.audioService.startPosition = 0;
                    }
                }
                Audio107514.this.stopRefreshSpinner();
            }
            else if ("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs
                    // handling, to stop the spinner started by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        Audio107514.this.stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row taps play the tapped position; negative positions, such as a row no longer bound, are
     * ignored before analytics are logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio107514");
    }

    /**
     * Each entry's item id is the track position and its group id is the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. Invalid
     * positions get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; see isCellularAvailable.
        if (ringtoneMenuEnabled && isCellularAvailable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Decodes the entry as group id = action and item id = track position. Item id -1 and unknown
     * groups go to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case 1: {
            if (ringtoneMenuEnabled) {
                // Order is WRITE_SETTINGS first and storage second: if settings cannot be written,
                // the system settings screen opens, and onActivityResult continues with
                // applySoundWithPermission.
                if (canWriteSettings()) {
                    applySoundWithPermission(1, position);
                }
                else {
                    requestSettingsPermission(1, position);
                }
            }
            break;
        }
        case 2: {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(2, position);
                }
                else {
                    requestSettingsPermission(2, position);
                }
            }
            break;
        }
        case 3: {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(3, position);
                }
                else {
                    requestSettingsPermission(3, position);
                }
            }
            break;
        }
        case 4: {
            if (shareMenuEnabled) {
                // Stays null on the error paths, so only a built intent is started after the toast
                // branches.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = buildTrackDescription(audioItem);
                        // An empty description falls back to "listening to" with the app name.
                        if (text.length() == 0) {
                            String appName = AppUtils.getAppName(this, appNameResId);
                            text = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        case 6: {
            // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // Showing the progress dialog triggers onPrepareDialog for
                    // FETCHING_TRACK_INFO_DIALOG, which starts the fetch using trackInfoItem.
                    showDialog(FETCHING_TRACK_INFO_DIALOG);
                }
            }
            break;
        }
        // Download and play: builds a PLAY intent for AudioService, wraps it in a PendingIntent
        // and hands it to the cache service to fire once the download is done. Live streams and
        // non-downloadable items are skipped.
        case 11: {
            // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per PendingIntent keeps the system from treating two of
                    // them with the same intent as one and reusing it.
                    int requestCode = IdGenerator.next();

                    String title = audioItem.title;
                    Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio107514_PlaylistManager.getKeyPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        intent.putExtra("com.obvavik.shelat.extra.TITLE", title);

                    // Also passes a PendingIntent that starts a playlist load through the manager
                    // with this activity's playlist file.
                    Intent loadIntent = Audio107514_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (autoPlayIntent != null) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY true; otherwise download is called directly on the service.
                        if (audioCacheService == null) {
                            Intent dlIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(dlIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio107514");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Download only: the same downloadable and non-live checks, with AUTOPLAY false on the
        // intent path.
        case 12: {
            // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent dlIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        dlIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                        startService(dlIntent);
                    }
                    else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
            break;
        }
        // Cancel works only through a bound cache service; there is no intent fallback.
        case 13: {
            // Cancel download
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        }
        case 14:
        case 15: {
            // Play track
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio107514");
            break;
        }
        // Pause and stop act only when this row is the current track of the playlist the service
        // holds; startPosition and auto-resume are reset before the intent goes out.
        case 16: {
            // Pause
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case 17: {
            // Stop
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Reset progress: for the service's current track, it seeks to 0 and also clears cached
        // progress; for another row, it clears only the cached progress, which needs the cache
        // service. The list redraws only when one of these ran.
        case 18: {
            // Reset progress of the track
            if (audioService != null) {
                if (playlist != null) {
                    boolean didStop = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        didStop = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        didStop = true;
                    }
                    if (didStop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Delete goes through the intent path when the cache service is not bound, otherwise
        // through deleteDownload.
        case 19: {
            // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent dlIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        startService(dlIntent);
                    }
                    else {
                        audioCacheService.deleteDownload(audioItem.uri);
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
     * SEQUENTIAL and unknown modes get the shuffle drawable tinted with secondaryColor; SHUFFLE
     * tints the indicator with primaryColor. Returns early if the layout has no indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * separate object, then updates the icon and stores the enum name so resolveShuffleMode
     * returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only if its order differs from the local one; when
            // it is the same order, for example the same instance just shuffled above, it is not
            // shuffled a second time.
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a resolveShuffleMode call right after sees the
                // new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null text shows nothing; the toast is created on first use and then reused.
     */
    private void showToast(String statusText) {
        if ((statusText != null) && (statusText.length() > 0)) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat drawable in secondaryColor; ALL_TRACKS shows it in
     * primaryColor; ONE_TRACK switches to the repeat-one drawable in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        switch (repeatMode) {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Pushes the mode to the service and the local playlist when present, updates the icon and
     * stores the enum name for resolveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Marks the position as current before checking the service, so the list selection moves even
     * if playback cannot start yet. Playback needs an adapter item at that position and a service;
     * the service then receives this playlist, replacing any other.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }
        if ((selectedItem == null) || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes updatePlaybackUi treat the title as unset and overwrite it with
        // the now-playing text, and makes setTrackTitle look the view up again.
        titleView = null;
        // Binding with the play intent lets onServiceConnected refresh the UI once the connection
        // exists; when already bound, it refreshes now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Rebuilds the controls from the service's current state. The seek bar is looked up each time
     * because onStop clears the field; without a seek bar in the layout nothing is updated.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Without a service, or while the service is on another playlist, the controls show an
        // idle player: disabled seek bar, zero times, the "no track" title and no blink.
        if ((this.audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The maximum is the duration, so progress values and TimeFormatter input share the
            // service's position units.
            seekBar.setMax(audioService.getDuration());
            // A cached titleView means the title was set before, so it is replaced only when unset
            // or showing "no track"; a null titleView forces the now-playing text.
            if (titleView != null) {
                if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String name = audioService.getNowPlayingText();
                    setTrackTitle(name);
                }
            }
            else {
                String name = audioService.getNowPlayingText();
                setTrackTitle(name);
            }

            int position = audioService.getPosition();
            String timeText;
            // -1 from getPosition or getDuration means unknown and is shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            else {
                timeText = "0:00";
            }
            setTotalTime(timeText);

            // Starts the one-second polling loop only while audio is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service is on this playlist; the time
                // label follows the drag in either case.
                if (fromUser) {
                    if (Audio107514.this.audioService != null) {
                        if (Audio107514.this.isPlayingCurrentPlaylist()) {
                            Audio107514.this.audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // audioService is non-null here because the early return above covers null.
        updatePlayPauseButtons(Audio107514.this.audioService.isPlaying());
    }

    /**
     * True whenever the service holds a playlist matching the local one, whatever the playback
     * state, including stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Polls the service position once a second and reposts itself only while playing, so the loop
     * ends on its own after pause or stop. It does nothing once audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Repeat runnable every second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the control buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Prev and next act through the service when it is on this playlist, otherwise they
     * only move the local selection.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;
        switch (view.getId()) {
        case R.id.play: {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio107514");
            }
            break;
        }
        case R.id.pause: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.prev: {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // With the service elsewhere, only the local current index moves and the list
                // redraws; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.next: {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.indicator_shuffle: {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, then back to OFF, each with a toast.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat: {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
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
            break;
        }
        }
    }

    /**
     * Records the text even when no view exists, so later comparisons and the saved instance state
     * still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * From API 23, writing system settings needs a grant the user gives in system settings;
     * earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Shows the explanation dialog; OK opens the system write-settings screen for this package,
     * and the result comes back to onActivityResult under PERMISSION_SETTINGS_REQUEST.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the settings screen the grant is checked again; if it now holds, the
        // saved request moves on to the storage step, otherwise it is dropped.
        if (requestCode == PERMISSION_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the sound action codes passed by applySoundWithPermission. An
     * empty grantResults array, as with an interrupted request, counts as denial. Pending fields
     * are cleared on every path, including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 1: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live stream
     * and, for ringtones, a phone radio. It then hands the item, the playlist folder and the type
     * to SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null TelephonyManager counts as available; a device reporting PHONE_TYPE_NONE does not.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Needs a bound cache service and a non-empty key, then tests whether a file exists at the
     * path the service gives for that key.
     */
    private static boolean isCachedFileAvailable(Audio107514 activity, String fileKey) {
        return (activity.audioCacheService != null) && (fileKey != null) && (fileKey.length() > 0)
                && new File(activity.audioCacheService.getPath(fileKey)).exists();
    }

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with what the
     * player is doing, returning whether it changed anything; onPostExecute then redraws the list
     * on the UI thread. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio107514 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean hasWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the current playlist, an empty item stands in for the current track,
                    // so the isSameTrack checks have something to compare against.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean currentTrackMatchesItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A pinned entry stays downloaded only with Wi-Fi and the file
                            // present. Example: pinned, file present, on mobile data gives hasWifi
                            // false, so cacheOk is false and it is marked not downloaded.
                            if (cacheItem.pinned) {
                                boolean cacheOk = hasWifi && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!cacheOk) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check that the cached file actually exists.
                                boolean cacheOk = hasWifi && isCachedFileAvailable(activity, cacheItem.fileName);
                                // Correct cache state if cached version can't be found/used.
                                if (cacheOk)
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are handed to the cache service only while online,
                            // and only if the item is downloadable and not a live stream.
                            if (isOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Hand queued items to the cache service to start downloading.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Items that are no longer current are marked as stopped.
                                if (!isCurrentPlaylist || !currentTrackMatchesItem) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while playing,
                        // depending on isStreaming, and PAUSED while paused; in any other state
                        // its entry is left as it is. This runs even when the cache had no record
                        // for the URL.
                        if (isCurrentPlaylist && currentTrackMatchesItem) {
                            // Update cache state of current item.
                            CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setState(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service there is no current track, so only the pinned and
                    // downloaded checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // Check that the cached file actually exists.
                                boolean cacheOk = hasWifi && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!cacheOk) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheOk = hasWifi && isCachedFileAvailable(activity, cacheItem.fileName);
                                // Correct cache state if cached version can't be found/used.
                                if (cacheOk)
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {

            // onStop cancels the task; a cancelled run leaves the list untouched.
            if (isCancelled())
                return;

            boolean changed = (Boolean) result;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. With preferences
     * available the saved value wins, and a missing key yields OFF because that is the getString
     * default.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as the default both for a missing key and
     * for the last fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode sequenceMode = loadSavedShuffleMode();
        if (sequenceMode == null) {
            if (playlist != null)
                sequenceMode = playlist.shuffleMode;
            else if (audioService != null)
                sequenceMode = audioService.getShuffleMode();
            else
                sequenceMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sequenceMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode sequenceMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode name.
            sequenceMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return sequenceMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private SharedPreferences getPlayerPrefs() {
        // Player modes live in this named preferences file, apart from getPreferences, which holds
        // the list position and player state.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when requested and the service is on
     * this playlist. Example: showPause true while the service plays another playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean visible = (showPause && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the seek bar up again if needed, because onStop clears the field.
     */
    private static void resetSeekBar(Audio107514 activity) {
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file; maxCacheAge is passed in milliseconds, and
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio107514.PlaylistManager.action.LOAD", null, this, Audio107514_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Stores a fresh playlist with this id, the current modes and the owner class as the manager's
     * current playlist, then starts EXPAND with the track resource arrays. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio107514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio107514_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_CACHE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio107514_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio107514_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio107514_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio107514_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio107514_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio107514.PlaylistManager.action.SAVE", null, this, Audio107514_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static slot, so it is set before the SAVE intent
        // is started.
        Audio107514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a share line wrapped in R.string.listening_to. Example: title "Song", artist "Band",
     * no album, year "1999" gives "Song (Band, 1999)". Remote items append a space and their URI,
     * an item without a title uses its URI alone, and a null item formats an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        details += year;
                    }
                    details += ")";
                    name = details;
                }
                trackDesc = name;
                if (item.isRemote()) {
                    if (trackDesc.length() > 0)
                        trackDesc += " ";
                    trackDesc += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the playlist, then restores the scroll
     * position. A pending auto-play starts only when the service is stopped or paused on another
     * playlist, so a session already running here is not interrupted.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio107514));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                // Auto-play when the service is stopped, or paused on another playlist.
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when playback was skipped, so a later refresh does
                // not start it.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayFirst) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Before the options menu exists the request is remembered in startProgressWhenReady; with a
     * refresh item, a progress layout replaces it as the action view.
     */
    private void startRefreshSpinner() {
        boolean haveRefreshAction = refreshMenuItem != null;
        startProgressWhenReady = !haveRefreshAction;
        if (haveRefreshAction)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    /**
     * Removes the action view and drops any remembered start request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current track index in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, currentPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stopping leaves the current-time view visible, since the blink may have stopped it while
     * hidden. Nothing happens before that view has been looked up.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; it runs while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Can be called from a task callback, so the references are cleared at once and the UI work is
     * posted to the handler. The progress dialog is replaced by the info dialog: for a non-empty
     * TrackInfo2, the song title is appended after two line separators and a status block is
     * built; artist, album and year start blank.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace 'loading' dialog with details dialog.
                    removeDialog(FETCHING_TRACK_INFO_DIALOG);
                    String text = "";
                    // Compares against the TrackInfo2.empty() instance by reference, not by
                    // content.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String nl = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0)
                            title += nl + nl + info.getSongTitle();
                        trackInfoTitle = title;
                        // A non-zero status selects the online text.
                        text += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isUrlChanged(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null URL that differs from the last failed one; while lastFailedUrl is null,
     * every non-null URL counts as changed.
     */
    private boolean isUrlChanged(String currentUrl) {
        return (currentUrl != null) && !currentUrl.equals(lastFailedUrl);
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the callers
     * here pass only the three types handled.
     */
    private String getSoundTypeName(int soundType) {

        int typeTextResId;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            typeTextResId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeTextResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeTextResId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeTextResId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio107514_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        // Lower-cases the type before appending "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Preference keys for the list position and the player state written by saveListState.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they must stay distinct from
     * each other.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int FETCHING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the write-settings screen; onActivityResult checks for it.
     */
    private static final int PERMISSION_SETTINGS_REQUEST = 50;

    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Preference keys whose stored values are enum names read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Per-activity cache file that the cache service is asked to merge and delete on connect.
     */
    private static final String CACHE_FILENAME = "Audio107514_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio107514_playlist.json";
    /**
     * Id given to playlists built here, both when expanding and when building from resources.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio107514/playlist_77";
    private static boolean firstRun = true;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * TRACK_INFO_DIALOG fills each section from the trackInfo fields and hides heading, divider and
     * text when a field is empty. FETCHING_TRACK_INFO_DIALOG starts the metadata fetch each time the
     * loading dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG: {
            // Skips filling when the user already dismissed the dialog or the view was not
            // inflated in onCreateDialog.
            if (!showingTrackInfo)
                break;
            if (trackInfoView == null)
                break;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text is laid out; scrolling before
                    // layout would have no room to scroll into.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    break;
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }

            break;
        }
        case FETCHING_TRACK_INFO_DIALOG: {
            // Three routes: live streams use StreamInfoTask2 unless their URL failed before,
            // assets use AssetInfoTask on an asset descriptor, and other items use StreamInfoTask.
            // Without an item, the dialog is removed with an error toast.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isUrlChanged(item.uri)) {
                        trackInfoItem = item;
                        trackInfoLoader = new StreamInfoTask2(new Downloader.DownloadListener() {

                            @Override
                            public void onDownloaded(final TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes remember the URL, so the next request skips
                                // the fetch; other errors leave it eligible for a retry.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastFailedUrl = url;
                                }
                            }

                            // Clears the fetch state and removes the progress dialog on the UI
                            // thread.
                            public void onCancelled(TrackInfo2 request) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(FETCHING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoLoader.execute(new String[] {item.uri});
                    }
                    else {
                        // A URL that failed before shows the dialog with empty metadata and no
                        // fetch.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo data) {
                            // The base dialog appears right away with empty metadata; artist,
                            // album and year follow when data arrives.
                            showTrackInfo(item, TrackInfo2.empty());
                            // Posted after showTrackInfo's runnable, which blanks these fields.
                            if (data != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = data.artist;
                                        trackInfoAlbum = data.album;
                                        trackInfoYear = data.year;
                                        // Removing and showing again recreates the dialog, so
                                        // onCreateDialog inflates a fresh view and onPrepareDialog
                                        // fills it with the new fields.
                                        removeDialog(TRACK_INFO_DIALOG);
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        public void onCancelled(TrackInfo2 request) {
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(FETCHING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            // openFd fails with IOException for a missing asset or one stored
                            // compressed in the package.
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {
                            // On failure the progress dialog is removed and the info dialog shown
                            // with empty metadata.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(FETCHING_TRACK_INFO_DIALOG);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No item to look up, which can follow a dialog restored without its item.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(FETCHING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio107514.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced into the toolbar with its icon or removed from the menu.
        if (shareAsActionEnabled) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the resolved shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(menuItemId);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Defaults to the off entry when the resolved mode matches none of the cases.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(menuItemId);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        // Shares the now-playing text, plus the URI for remote items, when the service has a
        // track; otherwise it describes the playlist's current item; an empty result falls back to
        // "listening to" with the app name.
        case R.id.share: {
            String shareText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, name);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                else
                    shareText = "";
            }
            if (shareText.length() == 0) {
                String appName = AppUtils.getAppName(this, appNameResId);
                shareText = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            consumed = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        }
        // The shuffle entries leave consumed false, so super also receives the item after the mode
        // is set.
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        // Repeat entries are applied and consumed only when a playlist exists.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        }
        case R.id.refresh: {
            // Saving the list position first lets restoreListScroll return to it when the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio107514");
            consumed = true;
            break;
        }
        case R.id.goto_current_track: {
            // Shows the no_current_track toast and consumes the item.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        default:
            break;
        }
        if (!consumed)
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    /**
     * Moves a freshly loaded playlist into the service without losing its place. If the service's
     * playlist differs and does not match, the method returns and the service keeps its own
     * playlist. Otherwise the service's current track is found in the new list, by index or by
     * searching. Example: service on index 3 "B", new list has "B" at 5, giving current index 5.
     */
    private void syncAudioServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist))
                        return;
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item; otherwise the current item is searched by identity with
                    // indexOf and then by URI.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's state before it replaces the service's
                // playlist.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the progress dialog and the track info dialog. Cancelling the progress dialog cancels
     * the running task and removes the dialog, so the next showDialog builds and prepares it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case FETCHING_TRACK_INFO_DIALOG: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(FETCHING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        }
        case TRACK_INFO_DIALOG: {
            LayoutInflater factory = LayoutInflater.from(this);
            View dialogView = factory.inflate(R.layout.audio_track_info, null);
            // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
            trackInfoView = dialogView;
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismissal clears showingTrackInfo, so the saved state does not
                            // reopen the dialog and onPrepareDialog stops filling it.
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
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position and player state are written on every pause, because the activity may not
        // get another chance to save them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here are read back in onCreate; the scroll offset is captured only while
        // the info dialog shows.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Binds AudioService and AudioCacheService once per start, registers the three receivers
     * through LocalBroadcastManager, which delivers only within this process, then refreshes the
     * controls, which show an idle player until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio107514.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still saving or expanding
        // it.
        if (playlistExpandable && !Audio107514_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services were bound together in onStart, so both are unbound together and all three
        // flags reset.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so later calls look them up again; the spinner stops because
        // the broadcast that would stop it cannot arrive while the receivers are unregistered.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is refreshed according to the manager's status:
        // EXPANDED runs the expansion again, SAVED reloads with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio107514_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so it no longer updates views, and cancels any running info fetch.
        blinker.stop();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires listeners, restores saved state and chooses how the
     * playlist arrives: wait for a busy manager, load an expandable playlist through it, or build
     * one directly from the resource arrays. localBroadcastManager is set here, before onStart
     * needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio107514_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout file, which
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreation on rotation
            // does not start playback again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        boolean isPlaylistBusy = Audio107514_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is busy the result comes later by broadcast; the expandable flag is
        // computed only on a fresh start because otherwise it was restored above.
        if (isPlaylistBusy) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio107514_track_types, R.array.Audio107514_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio107514_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio107514_track_types, R.array.Audio107514_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When the info dialog was showing or loading, a max age of 0 is passed instead of
                // one day.
                boolean useCachedPlaylist = showingTrackInfo || isGettingTrackInfo;
                long maxCacheAge = useCachedPlaylist ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxCacheAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio107514_track_files,
                        R.array.Audio107514_track_titles,
                        R.array.Audio107514_track_descriptions,
                        R.array.Audio107514_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * -1 derives primaryColor from the toolbar theme's primary text colour and keeps the previous
     * value if the theme is absent; secondaryColor comes from the theme's secondary text colour,
     * defaulting to primaryColor. The colours are then applied to the buttons, indicators and
     * texts.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = toolbarColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        // Initialize the secondary color to the primary color, but if there is a toolbar theme, get the secondary color from the theme.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no colour was extracted; the text colour is still passed on, so -1 there falls
        // back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }
}
