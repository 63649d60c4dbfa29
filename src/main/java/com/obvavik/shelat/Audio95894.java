/*
 * Shows an audio playlist in a RecyclerView with a control bar, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes that. Once playbackConnection connects,
 * the activity's Playlist is either handed to the service or replaced by the service's matching
 * copy. Playlists come straight from string-array resources or, when expandable, from
 * Audio95894_PlaylistManager, whose broadcasts feed PlaylistManagerReceiver and mergePlaylist.
 * Service broadcasts update the seek bar, times, title and buttons, while permission steps carry
 * permissionRequestCode and pendingItemIndex across dialogs and results.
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
 * Receives its own View clicks for the control bar, plus the row tap and context-menu callbacks of
 * the PlaylistAdapter that refreshPlaylistView creates with this activity as its listeners.
 */
public class Audio95894 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, used as the control bar background; it is
     * left unchanged when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved state. Comparing it with the no_track string tells whether a real title or message
     * is showing.
     */
    private String statusText;

    /**
     * Set from the binder's serviceRef when playbackConnection connects and cleared in onDestroy;
     * it stays null until the first bind completes, so each use is guarded by a null test or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * audioReceiver, ringtoneReceiver and playlistReceiver are created and registered with
     * broadcastManager in onStart and unregistered and nulled in onStop, so a non-null value means
     * the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; while it is null, download and delete requests are sent
     * to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's playlist and both
     * services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the title,
     * the track info dialog and the refresh state after recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Content of the track info dialog. fillTrackInfo and the metadata callbacks set these
     * strings, onPrepareDialog shows each non-empty one, and all are saved with the instance state
     * so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and read by
     * onPrepareDialog. It is saved as a Parcelable, so a recreated activity restores it and
     * onCreate treats the info dialog as being restored.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last live stream whose status page fetch ended with NO_STATUS_PAGE or BAD_HTML.
     * The StreamInfoTask2 listener writes it and isNewHtml reads it, so that URL is shown with
     * empty info instead of being fetched again.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that must go through
     * Audio95894_PlaylistManager; it gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * refreshPlaylistView or playbackConnection clears it after acting.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Playlist rows, created in onCreate. Several handlers and receivers dereference it without a
     * null check, so it must exist before any service or broadcast callback arrives.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh menu item, present only while needRefresh is true; expandRefreshAction and
     * collapseRefreshAction swap its action view for a progress layout and back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can show the progress once refreshMenuItem is found; saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and onCreate
     * passes a maximum age of 0 to loadPlaylist when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It is replaced by the service's copy when the two match on
     * connect, and by loaded or expanded playlists in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private MetadataTask cacheTask;
    /**
     * Controls looked up lazily through findViewById; onStop nulls seekBar and titleView so they
     * are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved in onCreate while still -1 and used for the share text
     * fallback.
     */
    int appNameResId = -1;
    /**
     * permissionRequestCode and pendingItemIndex carry a ringtone request across the permission
     * dialog, the runtime permission request and the write-settings screen. A value of -1 in
     * either means no request is pending, and both are saved with the instance state.
     */
    private int permissionRequestCode = -1;
    /**
     * Request codes stored in permissionRequestCode: 1, 2 and 3 pick the ringtone, notification or
     * alarm type in saveWithPermission and onRequestPermissionsResult, and 50 marks the return
     * from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SET_SETTINGS = 50;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the one already
     * shown instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls; applyThemeColors replaces both during onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPrefs file that hold the persisted repeat and shuffle mode names; the shuffle
     * value is stored under the key spelled PLAYLIST_MODE.
     */
    private static final String KEY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Key for the first fully visible row, kept in the activity's own getPreferences file rather
     * than in getPrefs.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * File name passed to Audio95894_PlaylistManager for every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio95894_playlist.json";
    /**
     * Used as the id of playlists built here, both from resources and as the shell for expansion.
     */
    private static final String PLAYLIST_FOLDER = "Audio95894/playlist_54";
    /**
     * Maximum age of a saved playlist in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day.
     * It is passed to loadPlaylist from onCreate and onRestart.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    /**
     * Keys under which saveListState records the playlist's player state name and its current
     * index.
     */
    private static final String KEY_PREFS_PLAYER_STATE = "playerState";
    private static final String KEY_PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra naming the track to play when the activity starts fresh; a missing extra reads
     * as -1, meaning none.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * bindRequested stops onStart from binding twice while a bind is pending, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switch the context menu entries and the share action on or off; onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Visibility the blinker applies to the current time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks use it to
     * update dialogs and fields there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through KEY_AUTOPLAY_TRACK, or -1. It is reset to -1 once played so
     * that a recreated activity does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding made in onStart or playTrack and aligns the service's
     * playlist with this activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {

            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // result can be null, so the steps below check audioService before use.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;
            // Controls are synced with the service's state before its playlist is changed.
            refreshPlaybackUi();

            // If we're paused on the current playlist, start blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {

                    blinker.start();
                }
            }

            // If we have a playlist, make sure service uses it
            if (playlist != null && audioService != null) {

                // A non-empty service playlist that matches ours replaces ours, so the list shows
                // the service's current index and state. A non-empty one that does not match is
                // left playing untouched, and a missing or empty one receives our playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Adopting the service's instance means later changes to shuffle, repeat or
                    // the current index act on the very object the service plays from.
                    if (playlist.matches(servicePlaylist)) {

                        // Service already holds our playlist, so use its copy
                        playlist = servicePlaylist;
                        // Wherever this activity hands the service a playlist or asks it to act,
                        // startPosition is reset to 0 and auto-resume is turned off first.
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist( servicePlaylist );
                        }
                    }

                } else {

                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // A track named by the launching intent takes precedence over playFirstPending;
                // both are cleared here so the start happens only once.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

                    // Don't do this again if we are recreated
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {

                    // No track in particular, play the first
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are updated even without a playlist, since getShuffleMode and getRepeatMode
            // can fall back to the service once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {

            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {

            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat as the cache and passes this activity's own cache file,
            // Audio95894_cache.dat, to requestMergeAndDelete.
            cacheService.switchToCache( "audio_cache.dat" );
            cacheService.requestMergeAndDelete( "Audio95894_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {

            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Toggles the current time label on each tick while playback is paused. blinkVisible starts
     * false, so the first tick hides the label and the next shows it; resetBlinker stops it and
     * leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service reports playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {

                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the literal and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track and wraps it in the listening_to string. For example, title
     * "Song", no album, artist "Band", year "1999" and an item with a URL give "Song (Band, 1999)"
     * followed by a space and the uri. Without a title only the uri is used, and a null item
     * formats an empty string.
     */
    private String buildTrackTitle(AudioItem item) {

        // Construct title
        String txt = "";
        if (item != null) {

            String s = item.title;
            if (s != null && s.length() > 0) {

                txt = s;

                String album;
                String artist;
                String year;
                boolean artistHasText;
                boolean albumHasText;
                boolean yearHasText;

                album = item.album;
                artist = item.artist;
                year = item.year;

                albumHasText = album != null && album.length() > 0;
                artistHasText = artist != null && artist.length() > 0;
                yearHasText = year != null && year.length() > 0;

                // The bracket lists album, artist and year in that order, joined by ", ", and is
                // added only when at least one of them has text.
                if (albumHasText || artistHasText || yearHasText) {

                    txt += " (";
                    if (albumHasText) {

                        txt += album;
                        if (artistHasText) {

                            txt += ", " + artist;
                        }
                        if (yearHasText) {

                            txt += ", " + year;
                        }
                    } else if (artistHasText) {

                        txt += artist;
                        if (yearHasText) {

                            txt += ", " + year;
                        }
                    } else if (yearHasText) {

                        txt += year;
                    }
                    txt += ")";
                }

                // The uri is appended only when the item reports hasUrl, separated by a space from
                // any text before it.
                if (item.hasUrl()) {

                    if (txt.length() > 0) {

                        txt += " ";
                    }
                    txt += item.uri;
                }

            } else {

                s = item.uri;
                if (s != null && s.length() > 0) {

                    txt = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, txt);
    }

    /**
     * Stores the request code and row, then continues straight to setRingtone when storage write
     * access is already granted, or asks for it, showing an explanation dialog first when the
     * system says one should be shown. A granted result arrives in onRequestPermissionsResult.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {

        // Stored before any branch because the dialog listeners and onRequestPermissionsResult
        // read these fields later.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog( getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {

                                // OK requests the permission with the stored code; Cancel or any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95894.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode );
            }

        } else {

            // User has permission to write
            switch (permissionRequestCode) {

                case REQUEST_SET_RINGTONE:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting so that a later onActivityResult or permission callback cannot
            // run the same request again.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sends a LOAD request for the saved playlist file to Audio95894_PlaylistManager, passing
     * maxAge in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {

        Intent playlistIntent = new Intent("com.obvavik.shelat.Audio95894.PlaylistManager.action.LOAD", null,
                this, Audio95894_PlaylistManager.class);

        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(playlistIntent);
    }

    /**
     * Sets the track info dialog fields from a track and its live stream info. With real info, the
     * title gets the stream's song title after a blank line, and the stream text has five lines:
     * online or offline status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared here; the metadata callback in onPrepareDialog fills them
     * afterwards.
     */
    private void fillTrackInfo(AudioItem item,
                               TrackInfo2 info) {

        // Compared by reference, so a null info or the object returned by TrackInfo2.empty() takes
        // the plain-title branch.
        if (info != null && info != TrackInfo2.empty()) {

            String crlf = System.getProperty("line.separator");

            String title = info.getSongTitle();
            if (title.length() > 0) {

                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            } else {

                trackInfoTitle = item.title;
            }
            // The status counts as online for any non-zero info.status.
            trackInfoShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata fetch. It clears the loader and pending track at once, then on the main
     * thread closes the progress dialog, fills the fields, resets the scroll to the top and shows
     * the info dialog. Task callbacks call it, which is why the dialog work is posted through
     * uiHandler.
     */
    private void showTrackInfo(final AudioItem track,
                               final TrackInfo2 info) {

        trackInfoLoader = null;
        pendingTrack = null;
        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public final void run() {

                    // Removing the progress dialog, rather than only dismissing it, makes the next
                    // showDialog build it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml( track.uri );
                }
            });
        }
    }

    /**
     * SHUFFLE only switches the tint to activeColor and keeps the current drawable; SEQUENTIAL and
     * any other value set the shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode option) {

        ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (indicator != null) {

            switch (option) {

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
     * persists the mode name in getPrefs, and shows the message as a toast when it is non-empty.
     * Menu selections pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode option, String message) {

        if (playlist != null) {

            playlist.shuffleMode = option;
            if (option == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {

            servicePlaylist.shuffleMode = option;
            if (option == Playlist.ShuffleMode.SHUFFLE) {

                // Unless the service playlist has the same order as ours, shuffle it too
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {

                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(option);

        // getShuffleMode reads this stored name first, so from now on it takes precedence over the
        // playlist's own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                ed.putString(KEY_PLAYLIST_SHUFFLE_MODE, option.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with inactiveColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode option) {

        ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if (indicator != null) {

            switch (option) {

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor( this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon,
     * persists the mode name in getPrefs and shows a non-empty message as a toast. The control bar
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode option, String message) {

        if ( audioService != null ) {

            audioService.setRepeatMode(option);
        }
        if ( playlist != null ) {

            playlist.repeatMode = option;
        }
        updateRepeatIcon( option );

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                ed.putString(KEY_PLAYLIST_REPEAT_MODE, option.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener, which tells them apart by
     * the which argument; dismissing the dialog with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Shows one of the play and pause buttons: pause only when the service is playing and holds
     * this activity's playlist, play otherwise, so playback of another playlist shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playMe = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (playMe) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (playMe) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a download path through cacheService.getPath and checks that the file exists;
     * returns false when the cache service is not bound or the path is null or empty.
     */
    private boolean isCachedOnDisk(String downloadPath) {

        if (cacheService != null && downloadPath != null && downloadPath.length() > 0) {

            // Check for file on device's external storage
            File file = new File(cacheService.getPath(downloadPath));
            return file.exists();
        }
        return false;
    }

    /**
     * True when the URL is non-null and differs from lastErrorHtml. After a failed status page
     * fetch of URL X, isNewHtml(X) is false, and onPrepareDialog shows empty info for X without
     * fetching.
     */
    private boolean isNewHtml(String input) {

        return input != null &&
                !input.equals( lastErrorHtml);
    }

    /**
     * Asks, through a dialog, to open the system write-settings screen for this package. OK starts
     * it with REQUEST_SET_SETTINGS and keeps the stored code and row so onActivityResult can
     * continue into saveWithPermission; Cancel, another button or dismissal drops the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {

        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData( Uri.parse( "package:com.obvavik.shelat"));
                                startActivityForResult( intent, REQUEST_SET_SETTINGS );
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Bring the service up to date with a newly loaded copy of our playlist
    private void mergePlaylist(Playlist newPlaylist) {

        // Both receivers assign the new playlist to the playlist field before calling, so the
        // isEqualTo check below compares the service's copy with newPlaylist itself. A null
        // service or argument does nothing, and a missing service playlist simply receives
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();
                // When the service holds a different playlist that newPlaylist does not match, the
                // method returns and the service keeps playing its own.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {

                        return;
                    }
                    // The current index is carried over from the service copy. If it is -1 or no
                    // longer points at the service's current item, the item is looked up in
                    // newPlaylist, first as an item and then by uri. For example, a current item
                    // now found at position 5 makes 5 the new index; an index that stays invalid
                    // leaves newPlaylist's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {

                            index = newPlaylist.indexOf(current);
                            if (index == -1) {

                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {

                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto newPlaylist before the service
                // receives it, both when the service's copy equals it and when it merely matches.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise updates and reshows the shared Toast.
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

    /**
     * Sets activeColor and inactiveColor and tints the control bar with them. A colour of -1 means
     * the primary text colour of the toolbar theme, and activeColor is left unchanged when that
     * theme attribute is missing. inactiveColor becomes the theme's secondary text colour for
     * activeColor, or equals activeColor without a theme. Shuffle and repeat start out inactive
     * here, and the icon updaters retint them per mode.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {

            int attr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if (attr != 0) {

                color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, attr ) );
                activeColor = color;
            }
        } else {

            activeColor = color;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if (attr != 0) {

            inactiveColor =
                    ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, attr ), activeColor );
        }

        View colorV = findViewById( R.id.play );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.pause );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.track_title );
        if (colorV != null) {

            ( (TextView) colorV ).setTextColor( activeColor );
        }
        colorV = findViewById( R.id.time_current );
        if (colorV != null) {

            ( (TextView) colorV ).setTextColor( activeColor );
        }
        colorV = findViewById( R.id.prev );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.next );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.indicator_shuffle );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.indicator_repeat );
        if (colorV != null) {

            ( (ImageView) colorV ).setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        colorV = findViewById( R.id.time_total );
        if (colorV != null) {

            ( (TextView) colorV ).setTextColor( activeColor );
        }
    }

    /**
     * Checks external storage, the playlist, the row and the track type, then hands the track, the
     * playlist folder and the ringtone type to SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts are registered for SetRingtoneReceiver. Each failed check shows a long toast
     * instead.
     */
    private void setRingtone(int itemIndex, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item =
                        playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {

                    // Live streams are refused for every type; a plain ringtone also needs a
                    // telephony-capable device, while notification and alarm sounds do not.
                    if (item.type.isLiveStream()) {

                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {

                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {

                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {

                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {

                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {

            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the label up lazily and ignores the text when the label is not in the layout;
     * setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String s) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {

            totalTimeView.setText(s);
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends the
     * service a play intent carrying the index. The track is looked up through the adapter, so
     * nothing is sent while the adapter or service is missing or the index has no row.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selTrack = adapter != null ?
                adapter.getItem( index ) : null;
        if (selTrack != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume( false );

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            // Starting the service as well as binding to it keeps it running after this activity
            // unbinds in onStop.
            startService( playIntent );
            // Nulling the title view makes refreshPlaybackUi look it up again and load the
            // now-playing text from the service.
            titleView = null;
            // Without a binding, the play intent is also used to bind; playbackConnection
            // refreshes the controls once it connects, so the refresh below is skipped.
            if (!serviceBound) {

                bindRequested = true;
                bindService( playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String s) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {

            currentTimeView.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so the saved state keeps it even
     * when the title view is not found.
     */
    private void setTrackTitle( String title ) {

        statusText = title;
        if (titleView == null) {

            titleView = (TextView) findViewById( R.id.track_title );
        }
        if (titleView != null) {

            titleView.setText( title );
        }
    }

    // Initiate playlist manager service to expand the current playlist
    private void expandPlaylist() {

        // Publishes an empty playlist shell carrying the id, the current modes and the owner class
        // through setCurrentPlaylist, then asks the manager to expand it from the track resource
        // arrays and save the result. The refresh action shows progress until
        // PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent playlistIntent = new Intent( "com.obvavik.shelat.Audio95894.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95894_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio95894_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio95894_track_files);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio95894_track_titles);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio95894_track_descriptions);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio95894_track_types);
        playlistIntent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        playlistIntent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( playlistIntent );

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, and
     * restores the scroll row. It then performs any pending autoplay once both playlist and
     * service exist; without them the flags stay set for playbackConnection to act on.
     */
    private void refreshPlaylistView() {

        if (trackList == null) {

            return;
        }
        if (trackList.getAdapter() == null) {

            trackList.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio95894));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isUsingNew = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a track is started only when the service is
                // stopped, or paused on some other playlist; a service that is neither stopped nor
                // paused, or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isUsingNew) {

                    playTrack(autoPlayTrack);
                }

                // Don't do this twice
                autoPlayTrack = -1;
            } else {

                // Without a pending first-track start there is nothing to do, and playFirstPending
                // stays false.
                if (!playFirstPending) {

                    return;
                }
                boolean isUsingNew = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isUsingNew) {

                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences( "com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE );
    }

    /**
     * Checks the stored preference first, then the playlist, then the service, then falls back to
     * OFF. loadSavedRepeatMode already falls back to OFF itself, so the playlist and service are
     * consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode option = loadSavedRepeatMode();
        if (option == null) {

            if (playlist != null) {

                option = playlist.repeatMode;
            } else if (audioService != null) {

                option = audioService.getRepeatMode();
            } else {

                option = Playlist.RepeatMode.OFF;
            }
        }
        return option;
    }

    /**
     * Uses the same order as getRepeatMode; the stored mode, which defaults to SEQUENTIAL, takes
     * precedence whenever the preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode option = loadSavedShuffleMode();
        if (option == null) {

            if (playlist != null) {

                option = playlist.shuffleMode;
            } else if (audioService != null) {

                option = audioService.getShuffleMode();
            } else {

                option = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return option;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode option = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String s = prefs.getString(
                    KEY_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a RepeatMode constant.
            option = Playlist.RepeatMode.valueOf(s);
        }
        return option;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode option = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            final String s = prefs.getString(
                    KEY_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            option = Playlist.ShuffleMode.valueOf(s);
        }
        return option;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null) {

            int lastIndex = prefs.getInt( KEY_LIST_INDEX, 0);
            if (listLayoutManager != null) {

                listLayoutManager.scrollToPosition( lastIndex );
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when the layout manager returns -1 because no row
     * is fully visible, plus the playlist's player state name and current index. It runs in
     * onPause and before a refresh.
     */
    private void saveListState() {

        if (listLayoutManager != null) {

            int topViewIndex =
                    listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (topViewIndex == -1) {

                topViewIndex = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {

                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {

                    ed.putInt( KEY_LIST_INDEX, topViewIndex );
                    if (playlist != null) {

                        ed.putString( KEY_PREFS_PLAYER_STATE,
                                playlist.playerState.name() );
                        ed.putInt( KEY_PREFS_CURRENT_TRACK,
                                playlist.getCurrentIndex() );
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this activity's, whether or not
     * it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isUsingNew = audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return isUsingNew;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the method returns true
     * without asking.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {

            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * Treats the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as available.
     */
    private boolean isPhoneAvailable() {

        boolean phoneAvailable = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tel != null) {

            if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * With the menu built, replaces the refresh item with the progress layout; otherwise sets
     * progressWhenReady so onCreateOptionsMenu applies the progress later.
     */
    private void expandRefreshAction() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {

            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred progress request.
     */
    private void collapseRefreshAction() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist, the seek bar
     * is enabled, given the track duration as its range and set to the position, and the times and
     * title are filled. The once-a-second updater is started while playing and a seek listener is
     * installed. Otherwise everything is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {

        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or no real title is shown, so a message already set by the
                    // receivers stays visible.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals( getString(R.string.no_track))) {

                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {

                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {

                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // A duration of -1 means unknown and shows 0:00.
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ?
                            TimeFormatter.format(position) : "0:00" );

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {

                            // Only seek if the user moved the bar
                            if (isPlayingCurrentPlaylist()) {

                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                final String trackTimeText = "0:00";
                setCurrentTimeText(trackTimeText);
                setTotalTimeText(trackTimeText);

                setTrackTitle( getString(R.string.no_track) );
                resetBlinker();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager to save it
     * under PLAYLIST_FILENAME; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {

        Intent playlistIntent =
                new Intent( "com.obvavik.shelat.Audio95894.PlaylistManager.action.SAVE", null, this,
                        Audio95894_PlaylistManager.class );

        playlistIntent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

        Audio95894_PlaylistManager.setCurrentPlaylist( playlist );

        startService( playlistIntent );
    }

    /**
     * Stops blinking and leaves the time label visible; does nothing until the label has been
     * looked up.
     */
    private void resetBlinker() {

        if (blinker != null &&
                currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; a real row is
     * played and logged as a Play event.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {

            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent( "Audio", "Play", "Audio95894" );
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id is the
     * row position, which onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem track = playlist.getItem(position);
            if (track != null) {

                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {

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

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio95894_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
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
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Handles the return from the write-settings screen, ignoring resultCode and checking
     * canWriteSettings directly. When access is granted and a request is stored,
     * saveWithPermission continues to the storage permission step; otherwise the stored request is
     * dropped.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SET_SETTINGS) {

            if (canWriteSettings()) {

                // Permission was granted. Set the ringtone that was requested
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {

                    saveWithPermission( permissionRequestCode, pendingItemIndex );
                }
            } else {

                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current
     * track, or track 0 without a playlist; pause and stop forward the action. Previous and next
     * go to the service when it holds this playlist, and otherwise only move the playlist's
     * current index and redraw the rows. Shuffle toggles, and repeat cycles through setShuffleMode
     * and setRepeatMode.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int itemId = v.getId();
            if (itemId == R.id.play) {

                // Play needs a connected service; unlike playTrack it does not bind one.
                if ( audioService != null ) {

                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass() );
                    serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0 );
                    startService( serviceIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent( "Audio", "Play", "Audio95894" );
                }
            } else if (itemId == R.id.pause) {

                if( audioService != null ) {

                    startService( new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() ) );
                }
            } else if (itemId == R.id.stop) {

                if( audioService != null ) {

                    startService( new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() ) );
                }
            } else if (itemId == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {

                    startService( new Intent( audioService.getPrevAction(), null, this,
                            audioService.getClass() ) );
                } else {

                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    startService( new Intent( audioService.getNextAction(), null,
                            this, audioService.getClass() ) );
                } else {

                    if (playlist != null) {

                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so the click switches it off.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {

                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {

                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice. The item id is the row index, and -1 goes to super. Group
     * 6 opens the track info flow, and the other groups name actions, with 11, 14 and 15 logged as
     * a Play event. Unknown groups are passed to super, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            int groupId = item.getGroupId();
            if (groupId != 6) {

                boolean played = false;
                switch (groupId) {

                    // Set as ringtone
                    case 1:
                        // Ringtone, notification and alarm follow the same path: with
                        // write-settings access they go to the storage permission step; otherwise
                        // write-settings access is requested first and onActivityResult continues
                        // from there.
                        if (ringtoneMenuEnabled) {

                            if (canWriteSettings()) {

                                saveWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                            } else {

                                requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                            }
                        }
                        break;

                    // Set as notification sound
                    case 2:
                        if (notificationMenuEnabled) {

                            if (canWriteSettings()) {

                                saveWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                            } else {

                                requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
                            }
                        }
                        break;

                    // Set as alarm sound
                    case 3:
                        if (alarmMenuEnabled) {

                            if (canWriteSettings()) {

                                saveWithPermission(REQUEST_SET_ALARM, trackIndex);
                            } else {

                                requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                            }
                        }
                        break;

                    // Share track
                    case 4:
                        // Shares the buildTrackTitle text as plain text, with the app name as
                        // fallback; a missing playlist or track shows a toast instead of sharing.
                        if (shareMenuEnabled) {

                            Intent shareIntent = null;
                            if (playlist != null) {

                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {

                                    String txt = buildTrackTitle(track);
                                    if (txt.length() == 0) {

                                        txt = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, appNameResId));
                                    }

                                    // Share the track text
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, txt);

                                } else {

                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }

                            } else {

                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {

                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Download and then play
                    case 11:
                        // Download then play, only for downloadable, non-live tracks. A
                        // PendingIntent that plays the row through AudioService is built and
                        // handed to the cache service, directly when it is bound or inside a
                        // DOWNLOAD intent with AUTOPLAY set otherwise.
                        if (playlist != null) {

                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // distinct, since PendingIntents whose intents differ only in
                                // extras are otherwise treated as the same one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                        null, this, AudioService.class);
                                audioIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {

                                    audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio95894_PlaylistManager.getPrefsPrefix());
                                if (title != null && !title.isEmpty()) {

                                    audioIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                }
                                // A second PendingIntent, which reloads the saved playlist,
                                // travels with the play intent as PLAYLIST_LOAD_INTENT.
                                Intent playlistLoadIntent = Audio95894_PlaylistManager.newLoadIntent( this,
                                        PLAYLIST_FILENAME );
                                audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                playlistLoadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService( this,
                                        requestCode, audioIntent, 0);
                                if (playIntent != null) {

                                    if (cacheService != null) {

                                        cacheService.download(track.uri, false, true, playIntent);
                                    } else {

                                        Intent downloadIntent = new Intent(
                                                "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService( downloadIntent );
                                    }
                                    played = true;

                                } else {

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download
                    case 12:
                        // Plain download of a downloadable, non-live track, with AUTOPLAY set to
                        // false when it is sent as an intent.
                        if (playlist != null) {

                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                                if (cacheService == null) {

                                    Intent downloadIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {

                                    cacheService.download(track.uri);
                                }
                            }
                        }
                        break;

                    // Cancel download
                    case 13:
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if (playlist != null && cacheService != null) {

                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {

                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;

                    // Play
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        played = true;
                        break;

                    // Pause
                    case 16:
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                        break;

                    // Stop
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                        break;

                    // Rewind to the start
                    case 18:
                        // Rewind: for the current track the service seeks to 0 and the cached
                        // progress is reset; for any other row only the cached progress is reset,
                        // which needs the cache service. The rows are redrawn after a change.
                        if (audioService != null && playlist != null) {

                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {

                                audioService.startPosition = 0;
                                audioService.setAutoResume( false );
                                audioService.seekTo(0);
                                if (cacheService != null) {

                                    cacheService.setProgress(
                                            playlist.getUri(trackIndex),
                                            0);
                                }

                                changed = true;
                            } else if (cacheService != null) {

                                cacheService.setProgress(
                                        playlist.getUri(trackIndex),
                                        0);

                                changed = true;
                            }

                            if (changed) {

                                // Tell Android list to re-bind its views
                                RecyclerView.Adapter adapter =
                                        trackList.getAdapter();
                                if (adapter != null) {

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Remove from cache
                    case 19:
                        // Removes the cached download, directly when the cache service is bound or
                        // through a DELETE intent otherwise.
                        if (playlist != null) {

                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {

                                if (cacheService == null) {

                                    Intent deleteIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                } else {

                                    cacheService.deleteDownload(track.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                if (played) {

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent( "Audio", "Play", "Audio95894" );
                }

            } else if (playlist != null) {

                // Track info
                AudioItem track = playlist.getItem(trackIndex);
                // onPrepareDialog fetches the info for pendingTrack once the progress dialog
                // shows.
                if (track != null) {

                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and list, restores saved state, then either starts loading an expandable
     * playlist or builds the playlist from the resource arrays at once. Ringtone requests, the
     * track info dialog and the refresh flags come back from savedInstanceState; the autoplay
     * track comes from the launching intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95894_activity_title);
        // The control bar is inflated from a ViewStub; View.NO_ID makes the inflated view keep the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {

                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            playButton.setOnClickListener( this );
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            pauseButton.setOnClickListener( this );
        }

        ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
        if (skipButton != null) {

            skipButton.setOnClickListener( this );
        }
        skipButton = (ImageButton) findViewById(R.id.next);
        if (skipButton != null) {

            skipButton.setOnClickListener( this );
        }

        skipButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (skipButton != null) {

            skipButton.setOnClickListener( this );
        }
        skipButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (skipButton != null) {

            skipButton.setOnClickListener( this );
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList must exist in the layout, since it is used without a null check here and
        // elsewhere.
        trackList.setHasFixedSize( true );

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( listLayoutManager );

        if (appNameResId == -1) {

            appNameResId = AppUtils.getAppNameResId( this );
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);

            showingTrackInfo = savedInstanceState.
                    getBoolean( KEY_SHOWING_TRACK_INFO );
            lastErrorHtml = savedInstanceState.getString( KEY_LAST_BAD7_HTML );
            // A restored pending track marks the info fetch as being restored, which affects the
            // maxAge chosen below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
            if (pendingTrack != null) {

                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString( KEY_STATUS_TEXT);
            if (statusText != null) {

                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean( KEY_PROGRESS_WHEN_READY );
            needRefresh = savedInstanceState.getBoolean( KEY_NEED_REFRESH );
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_EXPANDABLE );
        }

        Intent intent = getIntent();
        if (intent != null) {

            // Get track to play after we're reloaded
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( KEY_AUTOPLAY_TRACK, -1 ) : -1;
            intent.getBooleanExtra( "fromNotification", false );
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the four track arrays and shown at once. When the manager is
        // busy, its result arrives through PlaylistManagerReceiver, so only the flags and the
        // refresh progress are set here.
        if (!Audio95894_PlaylistManager.isLoadingOrExpanding( this ) ) {

            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio95894_track_types, R.array.Audio95894_track_files );
            if (playlistExpandable) {

                needRefresh = true;
                // maxAge 0 is passed when the track info dialog is open or being restored;
                // otherwise the one-day MAX_PLAYLIST_AGE applies.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {

                    maxAge = MAX_PLAYLIST_AGE;
                }
                loadPlaylist( maxAge );

            } else {

                // Create our playlist
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder( this );
                builder.id = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources( this,
                        R.array.Audio95894_track_files, R.array.Audio95894_track_titles,
                        R.array.Audio95894_track_descriptions,
                        R.array.Audio95894_track_types );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {

            if (savedInstanceState == null) {

                // Only a fresh start recomputes these; a recreated activity keeps the values
                // restored from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio95894_track_types, R.array.Audio95894_track_files );
            }

            if (Audio95894_PlaylistManager.isExpanding( this )) {

                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies the swatch's text colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The track info dialog is only built here and gets its content
     * in onPrepareDialog on each show, and removeDialog forces a rebuild. Cancelling the progress
     * dialog stops the running metadata task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from( this );
                trackInfoView =
                        factory.inflate( R.layout.audio_track_info,
                                null);
                dialog = new AlertDialog.Builder( this ).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {

                                        // Clearing the flag stops onSaveInstanceState from
                                        // recording the scroll and lets onCreate use the normal
                                        // playlist age.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface dialog) {

                                        showingTrackInfo = false;
                                    }
                                }).create();
                // Done initializing in onPrepareDialog
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoLoader != null) {

                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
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
     * Shows share as an action with its icon when enabled and removes it otherwise. The refresh
     * item stays only while needRefresh is set, and shows progress at once if a request arrived
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {

                expandRefreshAction();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any metadata task and drops the service reference; onStop has
     * already unbound the services.
     */
    @Override
    public void onDestroy() {
        blinker.stop();

        if (trackInfoLoader != null) {

            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding; the repeat items
     * need a playlist. Share prefers the service's now-playing text and URL over the playlist's
     * current item, with the app name as fallback, and stop forwards to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean success = false;
        switch (item.getItemId()) {

            // There is no jump to the current track here; the item only shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText( this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Audio", "Refresh", "Audio95894" );
                success = true;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    success = true;
                }
                break;

            case R.id.share: {
                String txt = "";

                // The now-playing text is used unless it is empty or equals the no_track string,
                // and the current item's uri is appended when it has one.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        txt = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null &&
                            track.hasUrl()) {

                        if (txt.length() > 0) {

                            txt += " ";
                        }
                        txt += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    txt = buildTrackTitle(playlist.getCurrentItem());
                }

                if (txt.length() == 0) {

                    txt = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                // Share the track text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(shareIntent);

                success = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.stop:
                if (audioService != null) {

                    startService( new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() ) );
                }
                success = true;
                break;

            default:
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position each time the activity is paused.
     */
    @Override
    public void onPause() {

        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog before each show, or starts the metadata fetch when the progress
     * dialog shows. Live streams go to StreamInfoTask2 unless their URL failed before; other
     * tracks share one TrackInfoCallback served by AssetInfoTask for assets and by StreamInfoTask
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream info and description) shows its
                // heading, line and text views only when its value is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    View tv;
                    View hv;
                    View lv;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {

                        ((TextView) tv).setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    hv = trackInfoView.findViewById(R.id.artist_heading);
                    lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (hv != null) {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {

                            ((TextView) tv).setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (hv != null) {

                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {

                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (hv != null) {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {

                            ((TextView) tv).setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (hv != null) {

                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {

                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (hv != null) {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {

                            ((TextView) tv).setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (hv != null) {

                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {

                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (hv != null) {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {

                            ((TextView) tv).setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (hv != null) {

                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {

                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (hv != null) {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {

                            String s = trackInfoDescription;
                            ((TextView) tv).setText(s);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog's text is laid
                            // out, restoring the offset saved in onSaveInstanceState, or 0 for a
                            // new dialog.
                            ScrollView scroller = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {

                                final ScrollView finalScroller = scroller;
                                scroller.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        finalScroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (hv != null) {

                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {

                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {

                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;
                if (track != null) {

                    if (track.type.isLiveStream()) {

                        // A URL that failed before skips the fetch, and the info dialog shows
                        // empty stream info straight away.
                        if (isNewHtml(track.uri)) {

                            pendingTrack = track;
                            Downloader.DownloadListener listener =
                                    new Downloader.DownloadListener() {

                                        @Override
                                        public final void onDownloaded(TrackInfo2 info) {

                                            showTrackInfo(track, info);
                                        }

                                        @Override
                                        public final void onError(String url, int code) {

                                            // Only these two codes mark the URL as failed, so
                                            // other errors allow a new fetch the next time.
                                            if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                                lastErrorHtml = url;
                                            }
                                        }
                                    };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{track.uri});
                        } else {

                            showTrackInfo(track, TrackInfo2.empty());
                        }

                    } else {

                        pendingTrack = track;
                        // One listener for both the asset and the stream case
                        TrackInfoCallback listener =
                                new TrackInfoCallback() {

                                    @Override
                                    public final void onTrackInfo(TrackInfo info) {

                                        // showTrackInfo posts its dialog work first, and the
                                        // runnable below is posted after it on the same handler.
                                        // The dialog therefore already exists when artist, album
                                        // and year are set, and it is removed and shown again so
                                        // onPrepareDialog runs with them.
                                        showTrackInfo(track, TrackInfo2.empty());
                                        if (info != null) {

                                            uiHandler.post(new Runnable() {

                                                @Override
                                                public final void run() {

                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                    removeDialog(DIALOG_TRACK_INFO);
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        if (track.isAsset()) {

                            // Create task to get metadata for the asset file
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;
                            try {

                                // Asset names are taken relative to the playlist folder when one
                                // is set: folder F and uri T open F/T.
                                String filename = track.uri;
                                String filePath = playlist != null ? playlist.folder : null;
                                if (filePath != null && !"".equals(filePath)) {

                                    filename = filePath + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd( filename )});

                            } catch (IOException ex) {

                                // An asset that cannot be opened ends the fetch: the loader and
                                // pending track are cleared, and the progress dialog is replaced
                                // by a toast.
                                ex.printStackTrace( );
                                trackInfoLoader = null;
                                pendingTrack = null;
                                if (uiHandler != null) {

                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText( Audio95894.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {

                            // Create task to get metadata for the stream
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{track.uri});
                        }
                    }

                } else if (uiHandler != null) {

                    // Without a pending track the progress dialog is closed and an error toast is
                    // shown.
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText( Audio95894.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {

                int currentItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(currentItemId);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(currentItemId);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a ringtone request after the storage permission dialog when the first result is a
     * grant. The stored request is cleared afterwards whatever the outcome, including for codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, refreshes the ads and follows the manager's last
     * status: EXPANDED expands again and SAVED reloads with the one-day age, while other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status =
                    Audio95894_PlaylistManager.readStatus( this );
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist( MAX_PLAYLIST_AGE );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState) {

        super.onRestoreInstanceState( inState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Marks that state is retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the permission request, the pending track, the track info dialog contents, the refresh
     * flags and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        if (pendingTrack != null) {

            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString( KEY_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {

                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean( KEY_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean( KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString( KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers, then syncs the
     * controls with whatever service state is already known.
     */
    @Override
    public void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {

            // Set before binding so that a second onStart before the connection arrives does not
            // bind again; the cache service is bound in the same branch.
            bindRequested = true;
            // Bind with an intent that has no tracks and will not begin playing
            Intent playbackIntent = new Intent("com.obvavik.shelat.audio.action.START", null,
                    this, AudioService.class);
            playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            bindService( playbackIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE );
            bindService( new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE );
        }
        // Service broadcasts for state, now-playing text, position, track changes and errors go to
        // AudioServiceReceiver.
        if (audioReceiver == null) {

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

            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Cached view references are
     * dropped so they are looked up again after onStart, and the refresh progress is collapsed.
     */
    @Override
    public void onStop() {

        super.onStop();
        if (playlistExpandable && !Audio95894_PlaylistManager.isSavingOrExpanding( this ) ) {

            savePlaylist( );
        }
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {

            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Colours the control bar with the toolbar swatch unless it is -1, and retints the controls
     * with the swatch's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

        if (toolbarColor != -1) {

            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {

                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors( textColor );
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
     * Applies Audio95894_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's, keeps the current repeat and shuffle modes, and is merged into the service and
     * shown. A missing saved playlist triggers expansion, and an ERROR broadcast with status
     * ERROR_EXPANDING collapses the refresh progress; PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Get the repeat and shuffle modes before the playlist is replaced
                boolean needMoveToPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // needMoveToPlaying was computed against the old playlist, so the service gets the
                // new one below only if it had none or was playing the old one.
                Playlist loadedPlaylist = Audio95894_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // The modes are reapplied because the loaded playlist carries its own, while
                    // getRepeatMode and getShuffleMode read the stored preference.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // The loaded playlist is saved back at once; the expanded branch below does
                    // not save.
                    savePlaylist();

                    if ( needMoveToPlaying ) {

                        // Set service's playlist to ours
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {

                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist arrived, so the playlist is rebuilt from the track
                // resources.
                expandPlaylist();

            } else if ("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Get the repeat and shuffle modes before the playlist is replaced
                boolean needMoveToPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches( playlist ));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio95894_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( needMoveToPlaying ) {

                        // Set service's playlist to ours
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // The progress is collapsed even when no expanded playlist is available.
                collapseRefreshAction();
            } else if (!"com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString =
                        intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service holds this
     * activity's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            // Each playback state sets the buttons and the blinker: Preparing shows pause with a
            // reset position, Stopped shows play and blanks a real title, Playing redraws from the
            // service, and Paused shows play and starts blinking the time. The rows are redrawn
            // afterwards for every state.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (state) {

                    case Preparing:
                        if (audioService != null) {

                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        resetBlinker();

                        // A real title or message is cleared on stop, while the no_track text is
                        // left in place.
                        if (statusText != null &&
                                !statusText.equals( getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {

                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is applied only while the seek bar reference exists, which onStop
                // drops.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Show track info text in title field, replacing the "no track" text.
                String s = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track string.
                if (s == null || s.length() == 0) {

                    s = getString(R.string.no_track);
                } else {

                    // If service is stopped and we have failure text showing,
                    // get rid of old failure message
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        s = "";
                    }
                }
                setTrackTitle( s );

            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {

                // An error message, when present, replaces the title text; TRACK_CHANGED
                // broadcasts need no action.
                String error = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (error != null) {

                    setTrackTitle( error );
                }
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's record for each playlist item into line
     * with the files on disk and the player's state, then redraws the rows when anything changed.
     * The activity field must be set before execute, because doInBackground and onPostExecute read
     * it without a check. The loops stop early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio95894 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {

                // A file counts as cached only when NetworkState.isWifi() reports true and the
                // file exists; downloading queued items needs NetworkState.isOnline().
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {

                    boolean playingSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, selTrack is AudioItem.empty() and
                    // playingSame is false, so no item is treated as playing.
                    AudioItem selTrack = playingSame ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem mediaFile = activity.playlist.getItem(index);
                        if (mediaFile != null) {

                            String comparePath = mediaFile.uri;
                            boolean itemPlaying = mediaFile.isSameTrack(selTrack);

                            if (activity.cacheService.hasItem(comparePath)) {

                                CacheItem data = activity.cacheService.getItem(comparePath);
                                // A pinned item whose file is missing is marked not downloaded; an
                                // unpinned DOWNLOADED item is marked downloaded again when its
                                // file exists and reset to NONE when it does not.
                                if (data.pinned) {

                                    boolean fileCached = cacheAvailable && activity.isCachedOnDisk( data.fileName );
                                    if (!fileCached) {

                                        activity.cacheService.setDownloaded(comparePath, false);
                                        updated = true;
                                    }
                                } else if (data.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean downloadCached = cacheAvailable && activity.isCachedOnDisk( data.fileName );
                                    if (downloadCached) {

                                        activity.cacheService.setDownloaded(comparePath, true);
                                    } else {

                                        activity.cacheService.setState(
                                                comparePath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = data.state;
                                // Queued items start downloading while online if the track is
                                // downloadable and not live; a PLAYING or STREAMING record that is
                                // not the service's current track is set to STOPPED.
                                if (downloadAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {

                                    // Queue the download of a waiting item
                                    if (mediaFile.isDownloadable() && !mediaFile.type.isLiveStream()) {

                                        activity.cacheService.download(mediaFile.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingSame || !itemPlaying)) {

                                    activity.cacheService.setState(
                                            comparePath,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // is.
                            if (playingSame && itemPlaying) {

                                // Mirror the player's state on the cache item
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {

                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {

                                    if (!activity.audioService.isPaused()) {

                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState( comparePath, newState );
                                updated = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the disk check runs; a pinned item with a
                    // missing file or any unpinned DOWNLOADED item counts as an update.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem mediaFile = activity.playlist.getItem(index);
                        if (mediaFile != null) {

                            String comparePath = mediaFile.uri;

                            if (activity.cacheService.hasItem(comparePath)) {

                                CacheItem data = activity.cacheService.getItem(comparePath);
                                if (data.pinned) {

                                    boolean fileCached = cacheAvailable && activity.isCachedOnDisk( data.fileName );
                                    if (fileCached) {

                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(comparePath, false);
                                } else {

                                    if (data.state != CacheItem.CacheState.DOWNLOADED) {

                                        continue;
                                    }
                                    boolean downloadCached = cacheAvailable && activity.isCachedOnDisk( data.fileName );
                                    if (downloadCached) {

                                        activity.cacheService.setDownloaded(comparePath, true);
                                    } else {

                                        activity.cacheService.setState(
                                                comparePath,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; the rows are redrawn only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute( Object result ) {

            Boolean updated = ( Boolean )result;
            if ( !isCancelled() && updated && activity.trackList != null ) {

                RecyclerView.Adapter adapter =
                        activity.trackList.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
