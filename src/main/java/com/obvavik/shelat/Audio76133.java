/*
 * Runs an audio player screen: a RecyclerView of tracks, with play, pause, seek, previous, next,
 * shuffle and repeat controls that drive AudioService through intents and direct calls. onStart
 * binds AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of it, so every service call first checks the service field for null. Playlists come
 * from resource arrays or from Audio76133_PlaylistManager, whose load and expand broadcasts
 * replace the playlist field and hand it to the service. Row context menus fetch track info,
 * manage cached downloads and set a track as a system sound, gated by permission checks. Shuffle
 * and repeat modes persist in shared preferences.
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
import com.obvavik.shelat.CacheItem.CacheState;
import com.obvavik.shelat.Playlist.AdvanceReason;
import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistSource;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives View.OnClickListener calls from the control buttons, and PlaylistAdapter item-click and
 * context-menu callbacks because updateList passes this activity to the adapter as both listeners.
 */
public class Audio76133 extends AndromoActivity implements View.OnClickListener,
                                                         PlaylistAdapter.ItemClickListener,
                                                         PlaylistAdapter.ContextMenuListener {

    // Permission identifiers
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * With REQ_SET_RINGTONE above, these codes serve as the pendingRequestCode value and as the
     * runtime permission request code, so onRequestPermissionsResult can map each back to a
     * RingtoneManager sound type.
     */
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission. It differs from 1 to 3, so onActivityResult can tell it
     * apart from the permission codes.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    // Menu group identifiers for context menu
    private final static int RINGTONE_MENU_GROUP = 1;
    /**
     * Context menu items carry the track position as their item id and one of these values as
     * their group id. onContextItemSelected switches on the group to pick the action and reads the
     * position back from the item id.
     */
    private final static int NOTIFICATION_MENU_GROUP = 2;
    private final static int ALARM_MENU_GROUP = 3;
    private final static int SHARE_MENU_GROUP = 4;
    private final static int INFO_MENU_GROUP = 6;
    private final static int QUEUE_MENU_GROUP = 11;
    private final static int DOWNLOAD_MENU_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private final static int PLAY_MENU_GROUP = 14;
    private final static int PLAY_NOW_MENU_GROUP = 15;
    private final static int PAUSE_MENU_GROUP = 16;
    private final static int STOP_MENU_GROUP = 17;
    private final static int RESET_PROGRESS_MENU_GROUP = 18;
    private final static int DELETE_FILE_MENU_GROUP = 19;

    // Dialog identifiers
    private final static int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed-dialog API. Showing GET_TRACK_INFO_DIALOG brings up a progress dialog,
     * and its onPrepareDialog starts the metadata lookup whose callback swaps it for
     * SHOW_TRACK_INFO_DIALOG.
     */
    private final static int GET_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of this activity through the static field.
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The type of player we're using
    private PlayerType playerType = PlayerType.STREAM;

    // Controller buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop sets this field to null and refreshPlayerUi looks it up again each time, so every
     * other use checks it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, so the next setTrackTitle looks it
     * up again, and refreshPlayerUi takes a null here as a reason to rewrite the title from the
     * service.
     */
    private TextView titleView;

    // List and adapter.
    protected RecyclerView recyclerView;
    /**
     * The list shown in the RecyclerView. It is replaced on playlist-manager broadcasts and when
     * the connected service already holds a matching list, so each replacement must also reach the
     * adapter through updateList or setPlaylist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    // Toast.
    private Toast toast = null;

    // The audio service and its connection state
    private AudioService audioService;
    /**
     * serviceBound changes only in playerConnection's callbacks. serviceStarted is set as soon as
     * a bind is requested, before any connection, so onStart does not bind twice and onStop
     * unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    // The audio cache service
    private AudioCacheService cacheService;

    // An object that receives broadcasts from AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // An object used to subscribe to local broadcasts
    private LocalBroadcastManager broadcastManager;

    // An object that receives broadcasts from the playlist manager.
    private PlaylistManagerReceiver playlistReceiver;

    // An object that receives broadcasts from SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // A handler for delayed operations
    private final Handler handler = new Handler();

    // Context menu determination
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled, these flags decide both whether the matching context menu
     * entries are added and whether choosing them does anything. shareButtonShown decides whether
     * the toolbar share item is kept or removed.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonShown = true;

    // The default title identifier
    int appNameResId = -1;

    // The pending ringtone request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * The request code and the track index are kept across the permission dialog and the system
     * settings round trip, and saved in onSaveInstanceState. A value of -1 in either field means
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // The current status text
    private String statusText;

    // The action bar color
    private int toolbarColor;

    // The text/icon colors
    private int activeTint = -536870913;
    /**
     * Both tints start at the same fixed color. applyThemeColors replaces them when onCreate runs
     * and again when onToolbarSwatchReady supplies toolbar colors.
     */
    private int inactiveTint = -536870913;

    // Blinker animation for paused state
    private boolean blinkVisible = false;
    /**
     * Each run of this runnable flips the current-time view between visible and invisible, which
     * makes the time flash while playback is paused.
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

    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop continues only while both are non-null. Because onStop sets seekBar to
            // null, a run already posted then ends without doing anything.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position to report. In that case the
                // label falls back to 0:00 instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself after 1000 ms only while the service is playing, so
                // the loop stops on its own after a pause or stop. refreshPlayerUi starts it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Track info dialog
    private View trackInfoView;
    private MetadataTask setupTask;

    // Track info state
    int trackInfoScrollY;
    /**
     * These fields hold the text that onPrepareDialog copies into SHOW_TRACK_INFO_DIALOG.
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be filled
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and finding it on restore
     * makes onCreate treat the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * The last URL whose status page failed with NO_STATUS_PAGE or BAD_HTML. isNewHtml compares
     * against it so the server lookup is not repeated for that URL.
     */
    volatile String lastBadHtml;

    // Whether the current playlist can be expanded
    private boolean playlistExpandable;

    // Whether or not to start the first track when the service connects
    private boolean playFirstOnConnect;

    // The refresh menu item
    private MenuItem refreshMenuItem;

    // Whether to start the progress when the action bar is ready
    private boolean progressWhenReady;

    // Whether the refresh action is shown
    private boolean needRefresh;

    // Whether we're showing the track info dialog
    boolean showingTrackInfo;

    // Whether we're retaining an instance for a configuration change
    private boolean retainingInstance;

    // Whether the cache service is bound
    private boolean cacheBound;

    // The display rotation at creation
    private int lastRotation = -1;

    // The track to start when the service connects
    private int autoPlayTrack = -1;

    /**
     * Cancelled and cleared in onStop so that no sync keeps touching this activity's fields after
     * it leaves the screen.
     */
    private CacheSyncTask cacheTask;

    // The audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes its service through serviceRef. The cast assumes the binder
            // belongs to AudioCacheService, which is the service bound with this connection in
            // onStart.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // On every connection the service is pointed at the cache file named first, and is
            // then given this screen's own cache file name through requestMergeAndDelete.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio76133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            setupTask = null;
        }
    };

    // The audio service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from the service state before the playlist sync below. If
            // the service already holds this list and is paused, the time label starts blinking.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Synchronize the playlist with the connected service.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Wherever this class hands the service a playlist, startPosition is set
                        // to 0. Here and in playTrack, auto-resume is also switched off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and takes
                // priority over playFirstOnConnect. Both are cleared so the track starts only
                // once. For example, AutoPlayTrack 3 plays index 3 on the first connection, and a
                // later rebind finds -1 and plays nothing.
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

            // The shuffle and repeat icons are redrawn from getEffectiveShuffleMode and
            // getEffectiveRepeatMode once the service is available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share sentence for an item through the listening_to string. With a title, any
     * album, artist and year are added in parentheses in that order, separated by commas. For
     * example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Without a
     * title, the uri is used alone, and with neither, an empty description is formatted.
     */
    private String getListeningText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Items that have a URL add their uri after the title and a space, so the shared
                // text includes the address.
                if (item.hasUrl()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                }
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(com.obvavik.shelat.R.string.listening_to, description);
    }

    /**
     * Lowercases "Audio" and appends the suffix, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.obvavik.shelat.R.string.Audio76133_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from the activity_000_classes string array
        // resource, not from code.
        return getResources().getStringArray(com.obvavik.shelat.R.array.activity_000_classes);
    }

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

    /**
     * Used to subscribe to set ringtone broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Used to subscribe to audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service broadcasts about whatever it is playing. When its list is not this
            // screen's playlist, every broadcast is ignored so that another list's progress and
            // title never show here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the sender must always put a valid constant name in
                // that extra.
                PlaybackState state = PlaybackState.valueOf(serviceState);
                switch (state) {
                // While a new track prepares, the title is taken from the service, the pause
                // button shows, and the bar and label go back to zero before any progress arrives.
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

                // On stop, the title is blanked unless it already reads no_track, which keeps that
                // placeholder visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(com.obvavik.shelat.R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // refreshPlayerUi reads the duration and position from the service and restarts
                // the once-a-second progress loop.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // A pause shows the play button and makes the time label flash until the next
                // state change calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change notifies the adapter, so the rows are redrawn against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, and a missing extra reads
                    // as 0. The bar and the label are updated together.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. A non-empty text
                // that arrives while the service is stopped is blanked unless the title already
                // reads no_track, which matches the Stopped handling above.
                if (message == null || message.length() == 0) {
                    message = getString(com.obvavik.shelat.R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            // Keep the title cleared while stopped.
                            if (statusText != null && !statusText.equals(getString(com.obvavik.shelat.R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // Handled via the state changed broadcast.
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Used to read cache status broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Processes incoming playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to update the service is decided before the playlist is replaced. The
                // result is true when the service has no list or one matching the old list, and
                // false when the service is unbound or holds another list.
                boolean playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                // The modes are read before the swap and then written onto the loaded list, so the
                // list carries the user's current shuffle and repeat settings whatever it arrived
                // with.
                RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
                // The manager service passes its result through a static current-playlist field
                // rather than through the intent.
                Playlist newPlaylist = Audio76133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Called after the playlist field is set, so inside syncWithServicePlaylist
                    // the field and its argument refer to the same list.
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    // Only a loaded list is saved here. expandPlaylist asks the manager to save an
                    // expanded list through the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    // Update the connected service.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from the track
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved and the player UI is
                // not refreshed.
                boolean playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio76133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    // Update the connected service.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // always stops when this broadcast arrives.
                stopRefreshAnimation();
            }
            else if ("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, otherwise valueOf throws. Only
                // ERROR_EXPANDING does anything, and it stops the refresh spinner.
                String result = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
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

    // Hands a newly loaded playlist to the audio service, keeping the current track if possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unbound. If the service's list equals this screen's,
        // the new list goes over unchanged. Otherwise a service list that does not match the new
        // one is left alone, and a matching one lends its current index. For example, the service
        // playing uri "b.mp3" at old index 4, found at index 2 of the new list, makes 2 current.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Get the current item index from the audio service
                    int index = audioServicePlaylist.getCurrentIndex();
                    // If the position is invalid, or the current item doesn't match
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service's index is either -1 or points at an item other than the one
                        // playing. So the playing item is searched for in the new list, first as
                        // an item and then by uri alone.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try with the file name
                                index = newPlaylist.indexOfUri(item.uri);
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
                // The new list takes over the service's playback state, which saveListScroll later
                // writes to preferences as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The mode preferences use a fixed file name in private mode, so shuffle and repeat settings
     * are shared by any screen that reads the same file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager service to load the JSON playlist file, passing ageMillis as
     * MAX_AGE_MILLISECS. onCreate passes a day normally and 0 when restoring track info. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMillis) {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio76133.PlaylistManager.action.LOAD",
                                          null,
                                          this,
                                          Audio76133_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76133_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        this.startService(serviceIntent);
    }

    /**
     * The list to save goes through the manager's static current-playlist field, which is set just
     * before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio76133.PlaylistManager.action.SAVE",
                null,
                this,
                Audio76133_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76133_playlist.json");
        Audio76133_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    /**
     * If the options menu has not been inflated yet, progressWhenReady stays true and
     * onCreateOptionsMenu starts the spinner once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the pending flag as well, so a menu created later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressWhenReady = false;
    }

    // Expands the playlist from its resources.
    private void expandPlaylist() {
        // Seeds the manager with a base list carrying this screen's id, source, modes and owner
        // class. It then passes the resource ids of the track arrays so the service can build the
        // tracks, and asks it to write the JSON file afterwards. The refresh spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio76133.PlaylistManager.action.EXPAND",
                                          null,
                                          getApplicationContext(),
                                          Audio76133_PlaylistManager.class);
        // Build the basic playlist
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio76133/playlist_19";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must run before startService, because the manager reads this static field when it
        // handles the EXPAND action.
        Audio76133_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76133_track_files);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76133_track_titles);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76133_track_descriptions);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76133_track_types);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76133_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive, and SHUFFLE keeps the current drawable
     * with the active tint. Any other value resets the icon with the inactive tint and returns
     * early.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(com.obvavik.shelat.R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint applied at the end.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(com.obvavik.shelat.R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, com.obvavik.shelat.R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(com.obvavik.shelat.R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Marks the index as current locally. Only when the adapter has an item at that index and the
     * service exists does it hand over the playlist and start the service with TRACK_INDEX. If the
     * connection has dropped, it binds with the same intent and returns, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            // Set the playlist and clear the autostart flag
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            // Clearing the cached view makes the next setTrackTitle look it up again, and makes
            // refreshPlayerUi rewrite the title for the new track.
            titleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // If we're already connected, just update locally
            refreshPlayerUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is played
     * or logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76133");
    }

    /**
     * Item ids hold the track position and group ids hold the action, so an id of -1 and any
     * unknown group fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
        case INFO_MENU_GROUP:
            // Display the track info dialog
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;
        case QUEUE_MENU_GROUP:
            // Download the item and play it afterwards
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(position);
                // Only remote items that are not live streams are queued. A PLAY intent for
                // AudioService carries the track index, playlist id, manager prefix, title and a
                // load intent, and is wrapped in a PendingIntent so the cache service can deliver
                // it later.
                if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code. Equal intents with the same
                    // code would reuse one PendingIntent and lose this play's extras.
                    int requestCode = IdGenerator.next();
                    final Playlist list = playlist;
                    final String title = aitem.title;
                    Intent autoPlayIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", list.id);
                    }
                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio76133_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio76133_PlaylistManager.createLoadIntent(this, "Audio76133_playlist.json");
                    // A second PendingIntent, with its own fresh request code, wraps the manager's
                    // load intent for the same JSON file and travels inside the play intent.
                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (pendingIntent != null) {
                        // After downloading, the service will send the contained play intent.
                        if (cacheService != null) {
                            cacheService.download(aitem.uri, false, true, pendingIntent);
                        }
                        else {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY set and the PendingIntent attached.
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", aitem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio76133");
                    }
                    else {
                        Toast.makeText(this, com.obvavik.shelat.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case DOWNLOAD_MENU_GROUP:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(position);
                if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                    // A plain download: the same remote and not-live checks apply, but there is no
                    // play intent and AUTOPLAY is false when the request goes by intent.
                    if (cacheService != null) {
                        cacheService.download(aitem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", aitem.uri);
                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case CANCEL_DOWNLOAD_MENU_GROUP:
            // Cancelling works only through a bound cache service. There is no intent-based path
            // for it.
            if (playlist != null && cacheService != null) {
                AudioItem aitem = playlist.getItem(position);
                if (aitem != null) {
                    cacheService.cancelDownload(aitem.uri);
                }
            }
            break;
        case DELETE_FILE_MENU_GROUP:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(position);
                if (aitem != null) {
                    // Delete this cached file.
                    if (cacheService != null) {
                        // Deleting uses the bound service when available, and otherwise a DELETE
                        // intent with the item's uri.
                        cacheService.deleteDownload(aitem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", aitem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Both play entries behave like a row tap: play the position and log a Play event.
        case PLAY_MENU_GROUP:
        case PLAY_NOW_MENU_GROUP:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio76133");
            break;
        case PAUSE_MENU_GROUP:
            // Only pause this if it's the active item.
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service holds this list and the row is its
                // current index. Otherwise the service is busy with something else and nothing is
                // sent.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
        case STOP_MENU_GROUP:
            // Only stop this if it's the active item.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
        case RESET_PROGRESS_MENU_GROUP:
            // For the active row, the service also seeks to 0. For any other row, only the cache's
            // stored progress is reset, which needs a bound cache service. The list is redrawn
            // only if something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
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
        // Each sound type first needs write-settings access, which canWriteSettings reports as
        // granted below API 23. Without it, the user is sent to the system screen and the request
        // resumes in onActivityResult.
        case RINGTONE_MENU_GROUP:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQ_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettingsPermission(REQ_SET_RINGTONE, position);
                }
            }
            break;
        case NOTIFICATION_MENU_GROUP:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQ_SET_NOTIFICATION_SOUND, position);
                }
                else {
                    requestWriteSettingsPermission(REQ_SET_NOTIFICATION_SOUND, position);
                }
            }
            break;
        case ALARM_MENU_GROUP:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQ_SET_ALARM_SOUND, position);
                }
                else {
                    requestWriteSettingsPermission(REQ_SET_ALARM_SOUND, position);
                }
            }
            break;
        // Shares a text/plain sentence for the chosen row. If getListeningText comes back empty,
        // the sentence names the app instead.
        case SHARE_MENU_GROUP:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String description = getListeningText(shareItem);
                        if (description.length() == 0) {
                            description = getString(com.obvavik.shelat.R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else {
                        Toast.makeText(this, com.obvavik.shelat.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Set the context menu header
        if (playlist != null && playlist.isValidIndex(position)) {
            // Only rows at valid indexes get a menu. Every entry uses the position as its item id
            // so onContextItemSelected can find the track again.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_MENU_GROUP, position, 0, com.obvavik.shelat.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.obvavik.shelat.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, checked again in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, com.obvavik.shelat.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                        com.obvavik.shelat.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, com.obvavik.shelat.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, com.obvavik.shelat.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(com.obvavik.shelat.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.obvavik.shelat.R.string.Audio76133_activity_title);

        // Replace the ViewStub with the music controls
        ViewStub controls = (ViewStub) findViewById(com.obvavik.shelat.R.id.music_controls);
        // The stub is swapped for the music_controls layout, and the inflated view is hidden if
        // nothing came back.
        if (controls != null) {
            controls.setLayoutResource(com.obvavik.shelat.R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of an id set
            // by the stub.
            controls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if the fields are still null, and this activity becomes
        // their click listener, dispatching on view id in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(com.obvavik.shelat.R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not alter its own
        // dimensions, so it can skip some layout work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Whether the track info dialog is being restored
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote: the pending permission request, the track-info
        // dialog text and state, the status text and the menu flags.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one used in onSaveInstanceState, character for character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info lookup was running, which also counts as restoring
            // track info for the load decision below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Determine if a track should be played when the service connects
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start. After recreation it becomes -1, so
            // the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // While the manager is already loading, its broadcast will supply the list. Otherwise an
        // expandable playlist is loaded from the JSON file, and a fixed one is built directly from
        // the resource arrays.
        if (!Audio76133_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76133_track_types, R.array.Audio76133_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the stored playlist; force a reload when restoring the track info.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio76133/playlist_19";
                PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio76133_track_files,
                        R.array.Audio76133_track_titles,
                        R.array.Audio76133_track_descriptions,
                        R.array.Audio76133_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        }
        else {
            // A recreated instance keeps playlistExpandable and needRefresh from the bundle. Only
            // a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76133_track_types, R.array.Audio76133_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expand is already running, the spinner is requested now. It appears once the
            // menu exists, and the expand broadcast stops it.
            if (Audio76133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 means no explicit text color, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int textColor) {
        // With -1, the active tint becomes the toolbar theme's primary text color when that theme
        // attribute resolves. Otherwise the given color is used directly.
        if (textColor == -1) {
            // No explicit text color, so use the toolbar theme's color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeTint = textColor;
        }
        // The inactive tint defaults to the active one, and is derived as the theme's secondary
        // text color when the theme resolves.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Colour the icons and text labels
        ImageView playView = (ImageView) findViewById(com.obvavik.shelat.R.id.play);
        // Play, pause, previous, next and the labels take the active tint. Shuffle and repeat
        // start with the inactive tint until updateModeIcons recolors them by mode.
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.obvavik.shelat.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(com.obvavik.shelat.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView timeCurrentView = (TextView) findViewById(com.obvavik.shelat.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(com.obvavik.shelat.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.obvavik.shelat.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.obvavik.shelat.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.obvavik.shelat.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(com.obvavik.shelat.R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are skipped. A single Toast is reused, so each new message
        // replaces the text of the previous one.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void requestSetSound(int which, int index) {
        // The request is recorded before any permission check, so the asynchronous paths below can
        // resume it.
        pendingRequestCode = which;
        pendingTrackIndex = index;
        // Without storage-write permission, either a rationale dialog requests it after OK, or it
        // is requested directly with which as the request code. In both cases
        // onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is used here because the listener's own which
                            // parameter hides the method's argument inside onClick.
                            ActivityCompat.requestPermissions(Audio76133.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(com.obvavik.shelat.R.string.file_save_permission_request),
                                        onClickListener,
                                        onCancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            // Returns without clearing the pending state, which onRequestPermissionsResult still
            // needs.
            return;
        }
        // Permission is present, so the code maps straight to a RingtoneManager type, and the
        // pending state is cleared afterwards.
        switch (which) {
        case REQ_SET_RINGTONE:
            startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQ_SET_NOTIFICATION_SOUND:
            startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQ_SET_ALARM_SOUND:
            startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.obvavik.shelat.R.menu.audio_list_options_menu, menu);

        // Set the share status.
        if (shareButtonShown) {
            // The share item is forced to always show as an action with the share icon.
            MenuItem shareItem = menu.findItem(com.obvavik.shelat.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.obvavik.shelat.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.obvavik.shelat.R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. A spinner requested before the
        // menu existed starts now that refreshMenuItem is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.obvavik.shelat.R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.obvavik.shelat.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective shuffle mode: SEQUENTIAL checks the
        // off entry, anything else the on entry.
        MenuItem shuffleItem = menu.findItem(com.obvavik.shelat.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? com.obvavik.shelat.R.id.shuffle_mode_off
                        : com.obvavik.shelat.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.obvavik.shelat.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int checkedId = com.obvavik.shelat.R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                case ONE_TRACK:
                    checkedId = com.obvavik.shelat.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = com.obvavik.shelat.R.id.repeat_mode_all;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
        case com.obvavik.shelat.R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            itemHandled = true;
            break;
        case com.obvavik.shelat.R.id.goto_current_track:
            Toast.makeText(this, com.obvavik.shelat.R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;
        // The shuffle entries leave itemHandled false, so the superclass also receives them. The
        // repeat entries count as handled only when a playlist exists.
        case com.obvavik.shelat.R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case com.obvavik.shelat.R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case com.obvavik.shelat.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                itemHandled = true;
            }
            break;
        case com.obvavik.shelat.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            break;
        case com.obvavik.shelat.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            break;
        // The scroll position is saved first, so that updateList's restoreListScroll returns to it
        // once the expanded list arrives.
        case com.obvavik.shelat.R.id.refresh:
            // Save the list index
            saveListScroll();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio76133");
            itemHandled = true;
            break;
        case com.obvavik.shelat.R.id.share: {
            // Prefers the service's now-playing text plus the current item's uri, then this list's
            // current item, then the app name. For example, now playing "Song" with uri u gives
            // listening_to("Song") followed by a space and u.
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                String subject = audioService.getNowPlayingText();
                if (subject != null && subject.length() > 0 && !subject.equals(getString(com.obvavik.shelat.R.string.no_track))) {
                    description = getString(com.obvavik.shelat.R.string.listening_to, subject);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and this list has a current index.
                description = getListeningText(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(com.obvavik.shelat.R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            itemHandled = true;
            break;
        }
        default:
            break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    private void restoreListScroll() {
        // Reads the first fully visible row that saveListScroll stored in this activity's
        // preferences, defaulting to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached in the field. If the layout lacks it, the
        // call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.obvavik.shelat.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.obvavik.shelat.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even if the view is missing, because it is saved in
        // onSaveInstanceState and compared against no_track elsewhere.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.obvavik.shelat.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.obvavik.shelat.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time is forced visible, since the last blink may have left it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringId;
        // Maps a RingtoneManager type to its label. Any other type throws, so callers pass only
        // the three sound types.
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            stringId = com.obvavik.shelat.R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = com.obvavik.shelat.R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = com.obvavik.shelat.R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(stringId);
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local list, redraws the icon, then stores the
        // constant's name under REPEAT_MODE, where getSavedRepeatMode reads it. commit writes
        // synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reorders the local list. Turning it off only changes the mode field,
        // and neither list is reordered back here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is also shuffled when its order differs from the local list's, and
        // stored under PLAYLIST_MODE afterwards.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the service's playlist twice if it is ours
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user returns to the screen, an expandable list is refreshed according to the
        // manager's saved status: EXPANDED rebuilds from resources, and SAVED reloads the file
        // with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog API calls this once per id and keeps the dialog. onPrepareDialog
        // fills it on every show, and removeDialog discards it so the next showDialog creates it
        // again.
        Dialog dialog;
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            // The info view is kept in a field so that onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both ways out of the info dialog clear showingTrackInfo, so it is not
                    // restored after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case GET_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next request builds it again and starts a fresh lookup.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // Set the title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title falls back to the track_has_no_title string.
                String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
                                                            ? trackInfoTitle
                                                            : getString(R.string.track_has_no_title);
                textView.setText(trackTitle);
            }
            // Set the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, rule and text only when its value is non-empty.
            // Otherwise all three are set to GONE so no empty heading remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Set the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // Set the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // Set the shoutcast text
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // Set the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height, and restores the offset saved in trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;

        case GET_TRACK_INFO_DIALOG:
            // Starts a lookup for pendingItem and returns. Each callback posts to the main thread,
            // removes the progress dialog and shows SHOW_TRACK_INFO_DIALOG.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream queries its server's status page unless that URL failed before. A
                // known-bad URL goes straight to an empty result.
                if (item.type.isLiveStream()) {
                    // Read the metadata from the live stream's server
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 downloader = new StreamInfoTask2(new Downloader.DownloadListener() {

                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembers the URL so the next info request for this stream skips
                                // the server query.
                                if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML)) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = downloader;
                        downloader.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // The listener below handles both the asset and the stream lookups that follow.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result is treated as an error with no message.
                        if (info == null) {
                            onInfoError(null);
                            return;
                        }
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    // The title falls back from the fetched title to the item's
                                    // title and then to an empty string.
                                    String title = info.title != null ? info.title : "";
                                    if (title == null || title.length() == 0) {
                                        title = item.title;
                                    }
                                    if (title == null) {
                                        title = "";
                                    }
                                    trackInfoTitle = title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    // The description shown is the playlist item's own
                                    // description, with null turned into an empty string.
                                    String metadata = "";
                                    if (metadata == null || metadata.length() == 0) {
                                        metadata = item.description;
                                    }
                                    if (metadata == null) {
                                        metadata = "";
                                    }
                                    trackInfoDescription = metadata;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                    public void onInfoError(final String message) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title != null ? item.title : "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    String metadata;
                                    // Combines the error and the description. With both, the
                                    // result reads "message, description": "Timeout" and "Live
                                    // set" give "Timeout, Live set". With only one, that one is
                                    // used.
                                    if (message == null || message.length() == 0) {
                                        metadata = item.description;
                                    }
                                    else if (item.description == null || item.description.length() == 0) {
                                        metadata = message;
                                    }
                                    else {
                                        metadata = message + ", " + item.description;
                                    }
                                    if (metadata == null) {
                                        metadata = "";
                                    }
                                    trackInfoDescription = metadata;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened through the asset manager, prefixed with the
                // playlist's folder when it has one. For example, folder "music" and uri "a.mp3"
                // give "music/a.mp3".
                if (item.isAsset()) {
                    // Read the info from the bundled asset.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String filePath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + fileName
                                : fileName;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows the item's own
                        // title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up by its uri through StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // Without a pending item, the progress dialog is swapped directly for the info dialog,
            // using whatever the track-info fields already hold.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    private boolean isNewHtml(String path) {
        // True for any non-null path other than the last one that failed.
        return path != null && !path.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Clears the pending lookup first, so onSaveInstanceState no longer saves the item as in
        // progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // A real server result is told apart from TrackInfo2.empty() by identity.
                    if (result != null && result != TrackInfo2.empty()) {
                        // Add a line separator between the title and the server info
                        String separator = System.getProperty("line.separator");
                        // With a song title, the stream's title is followed by two line separators
                        // and the song. For example, "Radio" and "Tune" give "Radio", a blank
                        // line, then "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                                    ? item.title + separator + separator + result.getSongTitle()
                                                    : item.title;
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow, each on its own line.
                        shoutcast = getString(result.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        switch (id) {
        case com.obvavik.shelat.R.id.play:
            if (audioService != null) {
                // Set the current playlist in the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start the service
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play sends the list's current index, or 0 without a list, as TRACK_INDEX. It
                // needs a bound service.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76133");
            }
            break;
        case com.obvavik.shelat.R.id.pause:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case com.obvavik.shelat.R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case com.obvavik.shelat.R.id.prev:
            // When the service plays this list, it moves between tracks. Otherwise only the local
            // current index moves and the rows redraw, so the next Play starts from there.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case com.obvavik.shelat.R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case com.obvavik.shelat.R.id.indicator_shuffle:
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case com.obvavik.shelat.R.id.indicator_repeat:
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each new mode.
            switch (getEffectiveRepeatMode()) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks in order that external storage is mounted, the index holds an item, it is not a
        // live stream, and a ringtone has a phone radio. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.obvavik.shelat.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams can't be set
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.obvavik.shelat.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.obvavik.shelat.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Launch the service to copy the file.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                // The service receives the item, the playlist's folder and the sound type.
                serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(serviceIntent);
            }
            else {
                Toast.makeText(this, com.obvavik.shelat.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code selects the sound type, and a grant uses the stored pendingTrackIndex.
        switch (requestCode) {
        case REQ_SET_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQ_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQ_SET_ALARM_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including a denial or an unknown code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime check for writing system settings, so the method
        // reports access as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int requestedRingtoneType, final int index) {
        // Stores the request and asks the user first. This runs only on API 23 or later, because
        // canWriteSettings returns true below that.
        pendingRequestCode = requestedRingtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system settings permission screen
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings screen for this package, and the result returns to
                    // onActivityResult as REQ_WRITE_SETTINGS.
                    settingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                    startActivityForResult(settingsIntent, REQ_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                onClickListener,
                                onCancelListener);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the stored request resumes through requestSetSound, which may
        // still need storage permission. If access is still missing, the request is dropped.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Use the previously-saved code and index
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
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
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 means no swatch color, so the controls background is left as it
        // is.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor goes on to applyThemeColors, where -1 means use the toolbar theme.
        applyThemeColors(textColor);
    }

    // Refresh the player ui to reflect the current service state
    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(com.obvavik.shelat.R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this list, the bar is enabled. With a track loaded, the
            // maximum is the duration, progress and labels come from the service, and the
            // one-second loop restarts while playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title has been set yet or
                    // the title reads no_track. A message already showing is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.obvavik.shelat.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int length = audioService.getDuration();
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    // Continue progress updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list. setProgress
                // calls from the update loop arrive with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Update only if the user changed the progress.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disable the seekbar and prepare the play button
            seekBar.setEnabled(false);
            // Unbound, or playing another list: everything resets to zero, no_track and the play
            // button.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Shows the pause button while this playlist is playing, else the play button.
    private void updatePlayPauseButtons(boolean enabled) {
        // Exactly one of the two buttons is visible. Pause shows only if enabled is true and the
        // service also holds this list.
        boolean playing = enabled && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing
                    ? View.GONE
                    : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.obvavik.shelat.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing
                ? View.VISIBLE
                : View.GONE);
        }
    }

    private boolean hasCellularPhone() {
        // Assumes a phone when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
        // having no phone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list matches this one, even while paused or stopped.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String filePath) {
        // The cache service turns the file name into the path that is checked on disk.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getPath(filePath)).exists();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist state are stored every time the screen pauses.
        saveListScroll();
        retainingInstance = false;
    }

    // Saves the list position and the playlist state
    private void saveListScroll() {
        if (layoutManager != null) {
            // If no row is fully visible, NO_POSITION is stored as 0.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    // The playback state and the current index are stored next to the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's ScrollView, so onPrepareDialog can
        // restore it after recreation.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // The pending lookup is cancelled and the service reference dropped before the superclass
        // finishes destroying the activity.
        blinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPrefs();
        // The stored name must match a ShuffleMode constant, otherwise valueOf throws. The default
        // is SEQUENTIAL.
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private ShuffleMode getEffectiveShuffleMode() {
        // The stored preference wins. The list's mode, then the service's, then SEQUENTIAL are
        // used only if no preferences object comes back.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPrefs();
        // Same scheme as shuffle, with REPEAT_MODE and a default of OFF.
        return preferences != null
                ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from the podcast preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceStarted) {
            // Binding is requested only once until onStop. The START intent is used for the bind,
            // not passed to startService.
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered only with the local broadcast manager, so only in-process
        // broadcasts reach them. Each is created once and set to null in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio76133.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Set the initial play/pause state.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistExpandable && !Audio76133_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any cache sync task in progress
        if (cacheTask != null) {
            // Cancelling stops the loop in doInBackground, which checks isCancelled on each row.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the player service.
        if (serviceBound || serviceStarted) {
            // Runs when either flag is set, which covers a bind that was requested but has not
            // connected yet.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the cached views makes the next refreshPlayerUi and setTrackTitle look them up
        // again, and ends any posted progress loop.
        titleView = null;
        seekBar = null;

        // The spinner is cleared because a later onCreateOptionsMenu restarts it only if
        // progressWhenReady is set.
        stopRefreshAnimation();
    }

    private void updateList() {
        // On the first call, creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap in the current list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.obvavik.shelat.R.layout.audio_list_row_audio76133));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reset the scroll position
        restoreListScroll();
        // With a service, a pending autoPlayTrack plays if the service is stopped, or paused on
        // another list, and is then cleared. playFirstOnConnect plays track 0 under the same rule.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * An async task that brings the cache state of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist,
         * services and views through it.
         */
        Audio76133 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the main thread, and returns false when there is no list or no cache
            // service.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Cached files count only on Wi-Fi, and queued downloads start only when the
                // device is online.
                boolean isCacheAllowed = NetworkState.isWifi();
                boolean isQueueAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // With the service holding this list, each row is compared with the service's
                    // current item. Otherwise rows are compared with AudioItem.empty().
                    boolean examineCurrentFile = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = examineCurrentFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem ci = activity.cacheService.getItem(fileName);
                                // A pinned file that is missing, or seen while off Wi-Fi, has its
                                // downloaded flag cleared.
                                if (ci.pinned) {
                                    // If the file is missing, clear the flag so the UI is updated.
                                    if (!(isCacheAllowed && activity.cachedFileExists(ci.fileName))) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        result = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is either confirmed as
                                    // downloaded or reset to NONE when its file cannot be used.
                                    if (isCacheAllowed && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setDownloaded(fileName, true);
                                    }
                                    else {
                                        activity.cacheService.setState(fileName, CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Start the download of queued items.
                                CacheState state = ci.state;
                                // QUEUED remote, non-live items start downloading when online. A
                                // PLAYING or STREAMING entry that is no longer current is reset to
                                // STOPPED.
                                if (isQueueAllowed && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!examineCurrentFile || !isCurrent)) {
                                    // Not playing any more, so bring the state back.
                                    activity.cacheService.setState(fileName, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (examineCurrentFile && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(fileName, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fileName, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only pinned and downloaded entries are checked against
                    // the files. Playback states are left untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem ci = activity.cacheService.getItem(fileName);
                                if (ci.pinned) {
                                    if (isCacheAllowed && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(fileName, false);
                                }
                                else {
                                    if (ci.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAllowed && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setDownloaded(fileName, true);
                                    }
                                    else {
                                        activity.cacheService.setState(fileName, CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // True if any cache entry was changed, which tells onPostExecute to redraw the list.
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Refresh the list if anything changed
            Boolean changed = (Boolean) result;
            // The adapter is notified only when the task was not cancelled, something changed, and
            // the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
