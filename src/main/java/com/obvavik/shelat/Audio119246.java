/*
 * Lists audio tracks and controls their playback through a bound AudioService, keeping a local
 * Playlist in step with the service's. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by the Audio119246_PlaylistManager service, whose answers arrive
 * as local broadcasts. Services and receivers are bound and registered in onStart and released in
 * onStop, so player callbacks only run between the two. Ringtone actions carry pendingRequestCode
 * and pendingTrackIndex across the write-settings screen and the storage permission prompt. Track
 * details are fetched by tasks started when dialog 3 is prepared, then shown in dialog 2.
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

/**
 * The activity is its own click listener for the transport and mode buttons, and its own
 * item-click and context-menu listener for PlaylistAdapter. refreshAdapter passes this to the
 * adapter for all three listener roles.
 */
public class Audio119246 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Built once in the static block and shared by every instance. isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static final ParentChecker parentChecker;

    private CacheSyncTask cacheTask;
    private MetadataTask cacheHelper;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It stays null until it is built from resources or a
     * PlaylistManager broadcast delivers it, and most methods check for null first.
     * onServiceConnected may swap it for the service's own instance when the two match, so local
     * and service changes then land on one object.
     */
    private Playlist playlist;
    /**
     * The text last passed to setTrackTitle. It is saved in instance state, and updateSeekBar and
     * the Stopped branch compare it with R.string.no_track to tell a placeholder title from a real
     * one.
     */
    private String statusText;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists.
     * onCreateOptionsMenu replays the spinner when it finds this set, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true only for
     * an expandable playlist, and it is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must load or
     * expand. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * The refresh item while the menu exists, or null. startRefreshAnimation uses it to tell "spin
     * now" from "spin once the menu is built".
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart skips binding when either flag is set, and onStop unbinds
     * when either is set, so a bind still in progress is undone too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * accentColor paints play, pause, prev, next, the title and both time labels, plus any mode
     * indicator that is on. tintColor paints mode indicators that are off. Both are recomputed in
     * applyToolbarTheme.
     */
    private int accentColor;
    private int tintColor;
    /**
     * Flipped on each blink tick. While it is true, the next tick shows the current-time label,
     * otherwise the tick hides it.
     */
    private boolean progressToggle;
    private int displayRotation;
    private PlayerType playerType;
    private int toolbarColor;

    // Track info dialog
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it. Saved state
     * restores it, and a restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The uri of the last live stream whose metadata fetch returned null or the TrackInfo2.empty()
     * instance. isNewFailure compares against it so a repeat request for that stream skips the
     * fetch. It is written from a DownloadListener callback, and volatile makes that write visible
     * to other threads.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose details are being fetched. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog(3) reads it, and showTrackInfo clears it. Saved as a
     * parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;

    int appNameResId = -1;

    // Pending action when permission is needed.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Auto play
    private int autoPlayTrack = -1;

    // Menu item visibility
    private boolean ringtoneEnabled;
    /**
     * These flags, like ringtoneEnabled, all start true in the constructor. They decide which
     * context-menu entries are added and whether the matching group runs, and shareAsAction pins
     * the share item to the action bar.
     */
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;

    private boolean retainingInstance;

    /**
     * Wraps the constructor's toggle runnable. It starts when playback on this playlist is paused
     * and stops on play, prepare, stop or when the bar is disabled.
     */
    private final Blinker blinkController;

    /**
     * One Toast made lazily and reused, so each new message updates that single Toast instead of
     * building another.
     */
    private Toast toast;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Task
     * callbacks use it to run dialog work there.
     */
    private final Handler handler;

    /**
     * Runs once the AudioService bind succeeds. It reconciles the two playlists, applies any
     * pending auto play, then refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, and the later checks on audioService guard that
            // case.
            Audio119246.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio119246.this.serviceBound = true;
            // The seek bar is refreshed before any playlist swap, so the controls show the
            // service's current state at once.
            Audio119246.this.updateSeekBar();
            if (Audio119246.this.audioService != null && Audio119246.this.isPlayingCurrentPlaylist()
                    && Audio119246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio119246.this.startBlinking();
            }
            // Service list non-empty and matching: adopt the service's instance so both sides
            // share index and player state. Service list null or empty: hand it the local list.
            // Service holding some other non-empty list: leave it alone, and nothing is pushed.
            if (Audio119246.this.playlist != null && Audio119246.this.audioService != null) {
                Playlist servicePlaylist = Audio119246.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio119246.this.playlist.matches(servicePlaylist)) {
                        Audio119246.this.playlist = servicePlaylist;
                        Audio119246.this.audioService.startPosition = 0;
                        Audio119246.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio119246.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio119246.this.audioService.setPlaylist(Audio119246.this.playlist);
                    Audio119246.this.audioService.startPosition = 0;
                    Audio119246.this.audioService.setAutoResume(false);
                }
                // An explicit autoPlayTrack wins over autoPlayPending, which plays track 0. Both
                // are cleared here so refreshAdapter does not play again. With no local playlist
                // yet, neither runs, and refreshAdapter handles them once the list arrives.
                if (Audio119246.this.autoPlayTrack >= 0) {
                    Audio119246.this.playTrack(Audio119246.this.autoPlayTrack);
                    Audio119246.this.autoPlayTrack = -1;
                    Audio119246.this.autoPlayPending = false;
                } else if (Audio119246.this.autoPlayPending) {
                    Audio119246.this.playTrack(0);
                    Audio119246.this.autoPlayPending = false;
                }
            }
            Audio119246.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio119246.this.serviceBound = false;
        }
    };

    /**
     * Binds the cache service. The switch to "audio_cache.dat" is requested before this screen's
     * own "Audio119246_cache.dat" file is handed to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio119246.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio119246.this.cacheBound = true;
            Audio119246.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio119246.this.audioCacheService.requestMergeAndDelete("Audio119246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio119246.this.cacheBound = false;
            Audio119246.this.cacheHelper = null;
        }
    };

    /**
     * Moves the seek bar and time label once, then posts itself again after 1000 ms on the seek
     * bar for as long as the service reports playing. It stops rescheduling once playback stops,
     * and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio119246.this.audioService != null) {
                if (Audio119246.this.seekBar != null) {
                    int position = Audio119246.this.audioService.getPosition();
                    // -1 means the service has no position yet, so the label falls back to "0:00".
                    if (position != -1) {
                        Audio119246.this.seekBar.setProgress(position);
                        Audio119246.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio119246.this.seekBar.setProgress(position);
                        Audio119246.this.setCurrentTime("0:00");
                    }
                    if (Audio119246.this.audioService.isPlaying()) {
                        Audio119246.this.seekBar.postDelayed(Audio119246.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    static {
        parentChecker = new ParentChecker();
    }

    /**
     * Sets default colours, enables every context action, and builds the blink runnable and the
     * handler. Fields set here hold until onCreate or a toolbar swatch overrides them.
     */
    public Audio119246() {
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        accentColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareAsAction = true;
        playerType = PlayerType.STREAM;
        progressToggle = false;
        // Each tick shows or hides the current-time label, then flips progressToggle. Starting
        // from false, the first tick hides the label, the second shows it, and so on, which gives
        // the blink while paused.
        final Runnable toggleTask = new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    TextView view;
                    if (progressToggle) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    progressToggle = !progressToggle;
                }
            }
        };
        blinkController = new Blinker(toggleTask);
        handler = new Handler();
        displayRotation = -1;
    }

    /**
     * Composes the share text for one item, always wrapped in R.string.listening_to. A titled item
     * with artist "A", no album and year "1999" gives "Song (A, 1999)", and an item with a url
     * then gets a space and its uri appended. An untitled item uses its uri alone. A null item, or
     * one with neither title nor uri, passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket appears only when at least one of artist, album or year is
                // non-empty. Parts are joined with ", " in artist, album, year order, skipping
                // empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    s = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The result is never just the bare details: R.string.listening_to is applied even when s
        // is empty.
        return this.getString(R.string.listening_to, s);
    }

    /**
     * The second argument is stored in pendingTrackIndex but holds the list position of the
     * chosen item, not a ringtone type. The code is mapped to a type in the already-granted branch
     * and in onRequestPermissionsResult: code 1 gives type 1, code 2 gives type 2, and code 3
     * gives type 4. Both pending fields are reset to -1 once the action runs or is declined.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without the storage grant, the user is asked either after a rationale dialog or
        // directly. The answer arrives in onRequestPermissionsResult under requestCode, which is
        // 1, 2 or 3.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio119246.this.pendingRequestCode = -1;
                                        Audio119246.this.pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed here is the stored
                                        // pendingRequestCode, so onRequestPermissionsResult can
                                        // map it back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio119246.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        Audio119246.this.pendingRequestCode = -1;
                                        Audio119246.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio119246.this.pendingRequestCode = -1;
                                Audio119246.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system prompt is shown straight away. Both
                // pending fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once. The request code, not a
            // ringtone type, selects the branch.
            switch (pendingRequestCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, 1);
                    break;

                case 2:
                    this.setRingtoneFromItem(trackIndex, 2);
                    break;

                case 3:
                    this.setRingtoneFromItem(trackIndex, 4);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load "Audio119246_playlist.json", passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes a day, or 0 when track info must be restored. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio119246.PlaylistManager.action.LOAD", null,
                this, Audio119246_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119246_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the trackInfo* fields that onPrepareDialog(2) renders. Artist, album and year are
     * always blanked here. The non-stream path fills them in afterwards through a runnable it
     * posts.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        // Only a non-null info that is not the TrackInfo2.empty() instance counts as real data.
        // That instance serves as the "nothing found" marker throughout.
        if (info != null && info != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            // With song title "Live set" the dialog title becomes the item title, a blank line,
            // then "Live set", using the platform line separator. An empty song title leaves just
            // the item title.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline from status, current and unique listeners, peak, max
            // and bitrate, each from its own format string.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    separator +
                    this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    separator +
                    this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    separator +
                    this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    separator +
                    this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows the details dialog for item. The fields are cleared at once so a save during the wait
     * does not restart the fetch. The rest is posted to the handler, so callers on task threads
     * are covered.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Removes progress dialog 3 before filling fields and showing dialog 2 with its scroll
            // reset to the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio119246.this.removeDialog(3);
                    Audio119246.this.fillTrackInfo(item, info);
                    Audio119246.this.trackInfoScrollY = 0;
                    Audio119246.this.showingTrackInfo = true;
                    Audio119246.this.showDialog(2);
                    Audio119246.this.isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and applies tintColor. SHUFFLE keeps the icon and applies
     * accentColor. Any other constant gets the reset icon with tintColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = tintColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and the service's list, redraws the indicator and
     * persists the mode. Turning shuffle on reshuffles the local list at once. The toast shows
     * only for a non-empty message, and the options-menu paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        // The service list is reshuffled only when there is no local list or it is not already in
        // the same order as the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(newMode);
        // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode reads back through
        // valueOf. Renaming a constant would break reading older saved values.
        final SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // onClick passes a message, while the options-menu shuffle items pass null and stay
        // silent.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with tintColor. ONE_TRACK uses the repeat-one icon with
     * accentColor. ALL_TRACKS uses the plain icon with accentColor, which the final setColorFilter
     * applies.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat is set on the service directly, not only on its playlist, and also on the local list.
     * It is then persisted under "REPEAT_MODE" for loadRepeatMode. onClick cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
        if (this.audioService != null) this.audioService.setRepeatMode(newMode);
        if (this.playlist != null) this.playlist.repeatMode = newMode;
        this.updateRepeatIndicator(newMode);
        final SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE in which. cancelListener covers back presses and taps outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Passing false forces the
     * play button visible whatever the service is doing.
     */
    private void updatePlayPauseButtons(final boolean updateState) {
        // Pause shows only when the caller asks for it and the service's playlist matches this
        // screen's.
        final boolean playing = updateState && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * is resolved through getPath and checked on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastFailedUrl, and false for null. With lastFailedUrl
     * "a", the uri "b" is new, while "a" is not and skips the stream fetch.
     */
    private boolean isNewFailure(final String fromUri) {
        return fromUri != null && !fromUri.equals(lastFailedUrl);
    }

    /**
     * Only reached when canWriteSettings is false, which can only happen on API 23 and up, where
     * ACTION_MANAGE_WRITE_SETTINGS exists. Unlike the storage step, there is no rationale check,
     * so the dialog always shows.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio119246.this.pendingRequestCode = -1;
                                Audio119246.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package.
                                // onActivityResult with code 50 resumes from the saved pending
                                // fields.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                Audio119246.this.pendingRequestCode = -1;
                                Audio119246.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio119246.this.pendingRequestCode = -1;
                        Audio119246.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the playing track.
     * When the service holds some other, unrelated playlist it is left untouched. When the service
     * holds a copy of the same list (matches) that is not equal to the old local one, the current
     * index is carried over. That index is first taken from the service's own index, then from the
     * playing item, then from the playing item's uri.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service list still equals the old local playlist, the index search is
                // skipped and the new list simply replaces it. The player state is still copied
                // across.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing. Otherwise the playing item is searched in the new list,
                    // first as an item, then by uri. Example: service index 3, but its playing
                    // item sits at position 5 of the new list, so index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs on both paths, so the new list's playerState matches the service even when
                // the index search was skipped. saveListPosition later persists that state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also runs when the service had no playlist, so a freshly bound service receives the
            // new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass optional messages directly.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * foreground is a colour, or -1 to derive one from the toolbar theme's primary text colour. If
     * that theme attribute is missing, accentColor keeps its previous value, the constructor
     * default at first. onCreate calls this with -1 and onToolbarSwatchReady with the swatch text
     * colour.
     */
    private void applyToolbarTheme(int foreground) {
        if (foreground == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foreground = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.accentColor = foreground;
            }
        }
        else {
            this.accentColor = foreground;
        }
        // tintColor starts equal to accent and becomes the theme's secondary text colour when the
        // theme exists, with accent passed as its fallback argument.
        this.tintColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                    this.accentColor);
        }
        // Every control found gets its colour. Missing views are skipped, so layouts without some
        // controls still work.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start in the inactive tint here. updateModeIndicators later
        // switches an active mode to accent.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Guards run in order: storage mounted, playlist present, index valid and item non-null, item
     * not a live stream, telephony present for type 1. Each failure ends in a long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // getRingtoneTypeName throws for any type but 1, 2 or 4. The shown callers
                    // pass only those values.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then plays only if the adapter has an item at index and the
     * service is bound. With no service nothing is sent, and the index change is the only effect.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // TRACK_INDEX tells the service which entry of the playlist it was just given to
            // start.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar treat the title as stale
            // and reload it from the service's now-playing text.
            this.titleView = null;
            // Not yet bound: bind with the play intent so onServiceConnected finishes the setup.
            // Already bound: refresh the bar at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1 to the ringtone name, 2 to the notification sound and 4 to the alarm sound. Anything
     * else throws IllegalArgumentException, for example "Invalid type: 3". Context-menu code 3
     * must therefore be turned into type 4 before it reaches here.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and
     * placeholder checks see the latest text.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * A playlist shell with the fixed id, current modes and owner class becomes the manager's
     * current playlist before EXPAND is sent. EXPAND also carries the four resource array ids and
     * a request to save afterwards. The spinner started here stops on PLAYLIST_EXPANDED or on an
     * ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obvavik.shelat.Audio119246.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio119246_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio119246/playlist_80";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio119246_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119246_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119246_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119246_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119246_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119246_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Builds the adapter once, later only swapping its playlist, then restores the saved scroll
     * and applies any pending auto play. Auto play runs only when the service is stopped, or
     * paused on a different playlist, so a service already playing, or paused on this list, is not
     * interrupted.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119246));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // samePlaylist is checked against whatever list the service currently holds.
                // Example: service paused on another screen's list, so samePlaylist is false and
                // the track starts.
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // When there is no pending auto play, return without further work. With no service
                // bound yet, the fields stay set for onServiceConnected to apply.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A preferences file named after AudioActivity that holds only the shuffle and repeat modes.
     * It is separate from getPreferences, which keeps this activity's list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode yields OFF when nothing was saved, so the playlist and service fallbacks
     * apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.repeatMode;
            else if (this.audioService != null) mode = this.audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The saved name goes through valueOf, which throws IllegalArgumentException for a string that
     * names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = this.getAudioPrefs();
        return (preferences != null ?
                Playlist.RepeatMode.valueOf(
                        preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = this.getAudioPrefs();
        return (preferences != null ?
                Playlist.ShuffleMode.valueOf(
                        preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to 0 on first use.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Uses the first fully visible row. -1, returned when no row is fully visible, becomes 0. With
     * a playlist present, its player state name and current index are saved too. Called from
     * onPause and just before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if it is not cached, then zeroes bar and label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True whenever the service is bound and its playlist matches the local one, in any playback
     * state. Callers check isPlaying, isPaused or getState separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings grant is implied, so the settings dialog is only ever
     * offered on newer systems.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout. Otherwise the
     * request is remembered, for example when onCreate starts an expansion before the menu is
     * built.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The bar is looked up afresh on each call because onStop drops the cached reference. With a
     * matching service list the bar is enabled and filled from the service. Otherwise every
     * control falls back to placeholders.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded only when no view is cached, no title was set, or the
                    // title is the no-track placeholder, so a custom title is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek, so the updater's and broadcasts' own
                // setProgress calls never feed back into the service. Seeking also requires that
                // the service still plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio119246.this.audioService != null) {
                            if (Audio119246.this.isPlayingCurrentPlaylist()) {
                                Audio119246.this.audioService.seekTo(progress);
                            }
                            Audio119246.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The service's isPlaying picks play or pause here, so a paused track shows the
                // play button.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Disabled path: the service is absent or plays another list. Everything resets,
            // blinking stops and rows are redrawn so no row keeps a playing mark.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // Relies on recyclerView having been set in onCreate.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the local list as the manager's current playlist, then asks the manager to write
     * it to "Audio119246_playlist.json". The PLAYLIST_SAVED broadcast triggers no work.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obvavik.shelat.Audio119246.PlaylistManager.action.SAVE",
                null, this, Audio119246_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119246_playlist.json");
        Audio119246_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Leaves the time label visible, since the blink could have stopped on its hidden phase.
     * Without a cached label the blinker keeps running.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio119246");
    }

    /**
     * The group id selects the action and the item id carries the list position, and
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * the ringtone entry only when the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio119246_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 comes from the write-settings screen. The result code is not used. The grant
     * is re-checked directly, and if it holds, the storage step continues with the saved pending
     * pair. Otherwise both pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the local list and its current index, or 0 without a list. Prev and
     * next drive the service when it plays this list. Otherwise they only move the local index and
     * redraw rows. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) trackIndex = this.playlist.getCurrentIndex();
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio119246");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Without a matching service, previous only moves the local selection. Redrawing
                // shows the new current row, and nothing plays.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist's, so it stays correct before any
            // list exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Pressing repeat goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position. -1 means no position and falls to the superclass. Every
     * group listed returns true even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 stores the item and shows progress dialog 3. onPrepareDialog(3) starts the
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 all need the write-settings grant first, then storage permission. The
            // item id carries the list position, which ends up in pendingTrackIndex.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            // The share text comes from buildNowPlayingText. The app-name fallback applies only if
            // that text is empty, and the chooser opens only when an intent was built.
            case 4:
                if (shareEnabled) {
                    String shareText;
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;

            // Group 11 builds a PendingIntent that plays this track in AudioService with the
            // playlist id, manager key prefix, title and a nested PendingIntent that reloads the
            // playlist file. The download then runs through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY true, carrying that PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next().
                        // PendingIntents whose intents are equal and whose request codes match
                        // resolve to one object, so fresh codes keep separate requests apart.
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119246_PlaylistManager.getKeyPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio119246_PlaylistManager.createLoadIntent(this,
                                "Audio119246_playlist.json");
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio119246");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing, through the bound cache service if present or a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download only when the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track and log the same event as a row click.
            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio119246");
                break;

            // Group 16 pauses, and group 17 below stops, only when the chosen row is the current
            // track of the list the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 resets progress. For the current track of a matching list it seeks to 0 and
            // zeroes the cached progress. For any other row it zeroes the cached progress only
            // when the cache service is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the download, through the bound cache service or a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The stub is inflated before any control is looked up, because the buttons live in the
     * inflated layout. The playlist is then either built now or requested from the manager, and
     * colours start from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio119246_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            final View actualControls = controlsStub.inflate();
            if (actualControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to the buttons that exist. recyclerView is assumed present,
        // and later methods rely on it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameResId stays -1 until first resolved here. It feeds the fallback share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when details were showing or still being fetched, which forces the playlist reload
        // below to use max age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // Read under the same key onSaveInstanceState writes.
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title here also refills statusText before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent's AutoPlayTrack applies only on a fresh start, so recreation does not
            // play again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Manager idle: an expandable list is loaded from file, and a fixed list is built from
        // resources and shown at once. Manager busy: flags are recomputed only on a fresh start,
        // the spinner starts if it is expanding, and the result arrives once onStart registers the
        // receiver.
        if (!Audio119246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119246_track_types, R.array.Audio119246_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is passed as the saved file's max age, or 0 when track info must be
                // restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The resource-built list carries the saved modes and owner class and is shown
                // right away without the manager.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio119246/playlist_80";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio119246_track_files,
                        R.array.Audio119246_track_titles,
                        R.array.Audio119246_track_descriptions,
                        R.array.Audio119246_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119246_track_types, R.array.Audio119246_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio119246_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-derived colours apply until onToolbarSwatchReady supplies a palette colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing dialog 3 makes the next showDialog(3) build a fresh one,
                            // and onPrepareDialog starts a new fetch for it.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner deferred by startRefreshAnimation is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink and any fetch, and drops the service reference. Unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        blinkController.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true, and others fall through to the superclass. Repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio119246");
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a track loaded, the text is listening_to plus the now-playing text unless
                // it is the placeholder, then a space and the uri if the item has a url. Otherwise
                // the local current item is used, and finally the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the inflated fields. For
     * dialog 3 it starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null;
                    // An empty or null title shows R.string.track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    if (title == null) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its field is
                // non-empty, and hides all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text is laid out; an
                            // immediate scrollTo could be clamped by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio119246.this.trackInfoScrollY);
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
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch with StreamInfoTask2, unless the uri matches the last
                // failure, in which case empty info shows at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewFailure(item.uri)) {
                        this.pendingItem = item;
                        final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(final TrackInfo2 info) {
                                // Remember a stream whose metadata page could not be read
                                if (info == null || info == TrackInfo2.empty()) {
                                    Audio119246.this.lastFailedUrl = item.uri;
                                }
                                Audio119246.this.showTrackInfo(item, info);
                            }
                        };
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                // Non-stream details arrive in two steps: the dialog first shows with empty info,
                // then a posted runnable adds artist, album and year and rebuilds dialog 2.
                final TrackInfoCallback taskListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio119246.this.showTrackInfo(item, TrackInfo2.empty());
                        if (info != null) {
                            // Posted after showTrackInfo's runnable, which clears these fields;
                            // dialog 2 is made again from them.
                            Audio119246.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio119246.this.trackInfoArtist = info.artist;
                                    Audio119246.this.trackInfoAlbum = info.album;
                                    Audio119246.this.trackInfoYear = info.year;
                                    Audio119246.this.removeDialog(2);
                                    Audio119246.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String inUri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + inUri : inUri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the task is dropped and an empty dialog
                        // is posted so the progress dialog still closes.
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio119246.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by StreamInfoTask from
                // their uri.
                final StreamInfoTask infoTask = new StreamInfoTask(taskListener);
                this.trackInfoTask = infoTask;
                infoTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, the progress dialog is removed and a failure toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio119246.this.removeDialog(3);
                        Toast.makeText(Audio119246.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem defaultShuffleItem = shuffleMenu.findItem(
                                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (defaultShuffleItem != null) {
                    defaultShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem defaultRepeatItem = repeatMenu.findItem(repeatId);
                if (defaultRepeatItem != null) {
                    defaultRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 map to types 1, 2 and 4. An empty result array or a denial does
        // nothing. The pending pair is cleared afterwards for every code, including those passed
        // to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen, the manager's status decides: EXPANDED expands again, and
     * SAVED reloads the file with a day as max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio119246_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read from the live view only while dialog 2 is showing. Otherwise the
     * last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // One flag pair covers both binds, so the player and cache services are always bound
        // together and released together in onStop.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // Every filter adds the DEFAULT category, and each receiver is registered only if none
            // is held yet.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Called before the service connects, so it shows placeholders until onServiceConnected
        // refreshes it.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds both
     * services and unregisters all receivers. Cached views are dropped so they are looked up again
     * on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding runs even while a bind is still pending, so no connection outlives the stop.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner is not replayed after restart.
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. textColor goes to applyToolbarTheme,
     * where -1 again means the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists that the manager loaded or expanded, starts an expansion when loading
     * fails, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local list is replaced, so it compares the service against
                // the old list. It is true when the service is bound and has no list or a matching
                // one.
                final boolean newPlaylist = Audio119246.this.audioService != null
                        && (Audio119246.this.audioService.getPlaylist() == null
                        || Audio119246.this.audioService.getPlaylist().matches(Audio119246.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio119246.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio119246.this.getShuffleMode();
                final Playlist playlist = Audio119246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio119246.this.playlist = playlist;
                    Audio119246.this.playlist.repeatMode = repeatMode;
                    Audio119246.this.playlist.shuffleMode = shuffleMode;
                    // The manager's list gets the saved modes first, so the service and the
                    // indicators see the user's choices.
                    Audio119246.this.syncServicePlaylist(Audio119246.this.playlist);
                    Audio119246.this.refreshAdapter();
                    Audio119246.this.updateModeIndicators();
                    Audio119246.this.savePlaylist();

                    // Only a service that was idle or on this same list receives the new list. A
                    // service busy with another screen's list keeps it.
                    if (newPlaylist) {
                        Audio119246.this.audioService.setPlaylist(Audio119246.this.playlist);
                        Audio119246.this.audioService.startPosition = 0;
                    }

                    Audio119246.this.updateSeekBar();
                    if (Audio119246.this.audioService != null && Audio119246.this.isPlayingCurrentPlaylist()
                            && Audio119246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio119246.this.startBlinking();
                    }
                }
            } else if ("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources.
                Audio119246.this.expandPlaylist();
            } else if ("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean newPlaylist = Audio119246.this.audioService != null
                        && (Audio119246.this.audioService.getPlaylist() == null
                        || Audio119246.this.audioService.getPlaylist().matches(Audio119246.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio119246.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio119246.this.getShuffleMode();
                final Playlist playlist = Audio119246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio119246.this.playlist = playlist;
                    Audio119246.this.playlist.repeatMode = repeatMode;
                    Audio119246.this.playlist.shuffleMode = shuffleMode;
                    Audio119246.this.syncServicePlaylist(Audio119246.this.playlist);
                    Audio119246.this.refreshAdapter();
                    Audio119246.this.updateModeIndicators();
                    if (newPlaylist) {
                        Audio119246.this.audioService.setPlaylist(Audio119246.this.playlist);
                        Audio119246.this.audioService.startPosition = 0;
                    }
                }

                Audio119246.this.stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name goes through valueOf, and only ERROR_EXPANDING acts, by
                    // stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio119246.this.stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio119246.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button with zeroed time. Stopped resets the
                // bar and blanks a real title. Playing restarts the bar updates. Paused shows play
                // and starts blinking.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Audio119246.this.audioService != null) {
                            Audio119246.this.setTrackTitle(Audio119246.this.audioService.getNowPlayingText());
                        }
                        Audio119246.this.updatePlayPauseButtons(true);
                        Audio119246.this.stopBlinking();
                        if (Audio119246.this.seekBar != null) {
                            Audio119246.this.seekBar.setProgress(0);
                        }
                        Audio119246.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        Audio119246.this.resetSeekBar();
                        Audio119246.this.updatePlayPauseButtons(false);
                        Audio119246.this.stopBlinking();
                        // A real title is blanked, while the no-track placeholder is left as it
                        // is.
                        if (Audio119246.this.statusText != null && !Audio119246.this.statusText.equals(Audio119246.this.getString(R.string.no_track))) {
                            Audio119246.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Audio119246.this.updateSeekBar();
                        Audio119246.this.updatePlayPauseButtons(true);
                        Audio119246.this.stopBlinking();
                        break;

                    case Paused:
                        Audio119246.this.updatePlayPauseButtons(false);
                        Audio119246.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list's playing marks follow.
                final RecyclerView.Adapter adapter = Audio119246.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION moves bar and label, defaulting to 0 when absent.
                if (Audio119246.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio119246.this.seekBar.setProgress(position);
                    Audio119246.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. If the service is stopped and a real title
                // is showing, the title is blanked, matching the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = Audio119246.this.getString(R.string.no_track);
                } else if (Audio119246.this.audioService != null
                        && Audio119246.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio119246.this.statusText != null
                        && !Audio119246.this.statusText.equals(Audio119246.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio119246.this.setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title when one is supplied.
                final String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio119246.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the player is doing, and returns
     * whether rows need redrawing. The activity field must be set before execute, as every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119246 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updateUI = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Cached files count only on Wi-Fi, while queued downloads start whenever the
                // device is online.
                final boolean allowCache = NetworkState.isWifi();
                final boolean allowDownload = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    final boolean isSamePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // On another playlist, no row is current, since isSameTrack never matches
                        // the AudioItem.empty() instance.
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends it
                    // early.
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem ci = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is missing, or used off Wi-Fi, is
                                // marked not downloaded.
                                if (ci.pinned) {
                                    if (!(allowCache && this.activity.cacheFileExists(ci.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        updateUI = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is re-marked downloaded when
                                    // its file is usable, or reset to NONE when it is not.
                                    if (allowCache && this.activity.cacheFileExists(ci.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                final CacheItem.CacheState cs = ci.state;
                                // Only downloadable non-stream items leave the queue.
                                if (allowDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    // An entry still marked playing or streaming, but not the
                                    // service's current item, is reset to STOPPED.
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                            // The current item's entry reflects the service, as STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file checks run, and playback states are untouched.
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null && this.activity.audioCacheService.hasItem(item.uri)) {
                            final CacheItem ci = this.activity.audioCacheService.getItem(item.uri);
                            if (ci.pinned) {
                                if (!(allowCache && this.activity.cacheFileExists(ci.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(item.uri, false);
                                    updateUI = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && this.activity.cacheFileExists(ci.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(item.uri, true);
                                } else {
                                    this.activity.audioCacheService.setState(item.uri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean refresh = (Boolean) result;
            // Redraws only when the task was not cancelled and at least one entry changed.
            if (!this.isCancelled() && refresh && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
