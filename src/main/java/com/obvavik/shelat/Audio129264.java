/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives a separate AudioService and AudioCacheService. onStart binds to both
 * services and registers three local broadcast receivers; onStop saves the playlist when needed,
 * unbinds and unregisters them. The playlist is built from resource arrays, or obtained from
 * Audio129264_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back as
 * broadcasts. Each new playlist is reconciled with the one the service holds. Shuffle and repeat
 * modes live in shared preferences and are mirrored to both playlists, and per-track context menu
 * actions set system sounds, share, show track info or manage downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows.
 */
public class Audio129264 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed dialogs: showDialog and removeDialog use them, and onCreateDialog
     * and onPrepareDialog switch on them. 2 is the finished track info dialog and 3 the progress
     * dialog shown while info is being fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences, which holds the scroll position and is keyed to the activity class.
     */
    private static final String PREF_BASENAME = "com.obvavik.shelat.AudioActivity";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it is null until the
     * first connection, so almost every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected of the cache connection and its disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download, download-and-play and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so that a sync running in the background does not outlive
     * the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across recreation and reapplied
     * in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog; an empty or null value hides that section.
     * All of these are saved in the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is stored in the bundle as a parcelable, and a
     * non-null value on restore tells onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running background info task, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose status page last failed with NO_STATUS_PAGE or BAD_HTML. isNewBadHtml
     * compares against it, so that URL is not fetched again. It is volatile so that a write from
     * the download listener is seen by the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist has to come from the playlist manager instead of straight from
     * resources. It decides whether onCreate loads, onRestart reloads or expands, onStop saves,
     * and the refresh item is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when no refresh is
     * offered; showRefreshAction swaps its action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before refreshItem existed, so
     * onCreateOptionsMenu can apply it later. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's playlist
     * object, and the playlist manager broadcasts replace it with loaded or expanded ones.
     */
    private Playlist playlist;
    private MetadataTask metadataTask;
    /**
     * Views found lazily on first use; seekBar and trackTitleView are nulled in onStop and looked
     * up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once and the share fallback passes it to
     * AppUtils.getAppName.
     */
    int appNameResId = -1;
    /**
     * Pending system sound request: the code is 1 for ringtone, 2 for notification and 3 for
     * alarm, with the chosen track index beside it, and -1 in both means nothing pending. They
     * survive recreation through the bundle, because the permission and settings screens may
     * outlast the activity.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Colors start at this fixed value and are replaced by applyToolbarColors, which onCreate
     * calls and onToolbarSwatchReady calls again.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;
    /**
     * serviceBound follows the player connection callbacks. serviceBindRequested is set before
     * bindService, so onStart does not bind twice and onStop still unbinds when the connection has
     * not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that decide which context menu and options menu entries are offered and acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility the next blinker tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when posted from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once by refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used by onStart and by playTrack when it needs to bind.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the later steps still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so controls reflect the
            // service state as soon as the binding exists.
            refreshPlayerUi();
            // A paused track of this playlist makes the current time text blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isCurrentTrackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, it is adopted only when it
                // matches the local one, so the list shows the service's current index and state.
                // A playlist that does not match is left playing in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // keep the service's playlist if it holds the same tracks
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback of the handed-over playlist starts from the beginning of the
                        // track and does not resume by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent takes priority over autoPlayFirst. Both
                // flags are cleared so the autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    Audio129264.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Audio129264.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are redrawn here because the service can now supply the modes when the
            // preferences are not available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound together with the player in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, then given the per-activity
            // cache file name in a second call; the calls keep that order.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio129264_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // metadataTask is dropped when the cache service goes away.
            metadataTask = null;
        }
    };

    // toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the time text between visible and invisible. The view may not have been
        // found yet, so a missing view is skipped and the blink state left as it is.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time text in step with playback. It reposts itself every second while
     * the service reports playing, so a pause ends the chain until refreshPlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time text then shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // update again in 1 sec
                    if (audioService.isPlaying()) {
                        // The delayed post goes through the seek bar, so the next update runs on
                        // the UI thread. If onStop has nulled seekBar, the next tick does nothing
                        // and the chain stops.
                        seekBar.postDelayed(Audio129264.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only moves made by the user count; changes made by setProgress from code pass
            // fromUser false and would otherwise seek back to where playback already is.
            if (fromUser && audioService != null) {
                // Seeking is sent only when the local playlist is the service's current one. The
                // time text follows the thumb either way, so the user sees the target time.
                if (isCurrentTrackActive()) {
                    audioService.seekTo(progress);
                }
                Audio129264.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Builds the share text "listening to ..." for a track. A title with details becomes, for
     * example, title "Song", artist "A", year "1999" gives "Song (A, 1999)"; with only album "B"
     * it is "Song (B)"; with only the year, "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // stays "Song".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their URI appended after a space, for example "Song (A) "
                // followed by the URI. Local items show only the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone is used; with neither, the text is empty and the
                // resource string is formatted with "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a system sound, after write settings access is granted. The request
     * code and index are stored first, because the dialog callbacks and onRequestPermissionsResult
     * read them from the fields rather than from parameters.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains the need first. OK
            // then requests the permission with the stored code, while cancel, dismiss or the
            // negative button clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio129264.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
                return;
            }
            // Without a rationale the permission is requested straight away; the result arrives in
            // onRequestPermissionsResult, which finishes the job using pendingTrackIndex.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already granted: codes 1, 2 and 3 map to the ringtone, notification
        // and alarm types, and any other code does nothing before the pending state is cleared.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, allowing it to be at most
     * maxAgeMillisecs old. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent load = new Intent("com.obvavik.shelat.Audio129264.PlaylistManager.action.LOAD", null,
                this, Audio129264_PlaylistManager.class);
        load.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129264_playlist.json");
        load.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(load);
    }

    /**
     * Fills the track info fields from stream status info. With info present, the title becomes
     * the item title, a blank line and the current song title, and trackInfoShoutcast gets five
     * lines: online status, current and unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The comparison with TrackInfo2.empty() is by reference, so only the instance that
        // empty() returns counts as no info.
        if (info != null && info != TrackInfo2.empty()) {
            String ls = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + ls + ls + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(ls)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(ls)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(ls)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(ls)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without usable info only the item title is shown, and the empty trackInfoShoutcast
            // hides its section in onPrepareDialog.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so their sections stay hidden; only the tag-based
        // path in onPrepareDialog fills them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when the live stream info download completes. The task and pending item are cleared
     * at once, and the dialog switch is posted through the handler so it runs on the UI thread
     * whatever thread called it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next showDialog
                    // recreates it and onPrepareDialog starts a fresh fetch.
                    Audio129264.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SEQUENTIAL sets the shuffle icon in offColor and SHUFFLE keeps the
     * current drawable in onColor. Any other value resets the icon in offColor and returns before
     * the common color step.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, shuffling each when
     * the mode is SHUFFLE, then redraws the icon, stores the mode and shows the optional feedback.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            // When onServiceConnected has adopted the service's playlist, both references point to
            // the same object, and the order check below sees that list already shuffled once.
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean servicePlaylistIsDirty = true;
                if (playlist != null) {
                    // A service list in the same order as the local one is not shuffled a second time.
                    servicePlaylistIsDirty = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (servicePlaylistIsDirty) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by enum name and read back with valueOf in
                // readStoredShuffleMode; commit writes synchronously, so a following read sees the
                // new value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Options menu paths pass null and get no toast; the indicator button passes a message.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in offColor, ONE_TRACK the repeat-one icon
     * in onColor, and ALL_TRACKS the plain icon in onColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView refreshView = (ImageView) findViewById(R.id.indicator_repeat);
        if (refreshView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    refreshView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    refreshView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    refreshView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    refreshView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    refreshView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    refreshView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            refreshView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, stores the
     * mode under REPEAT_MODE and shows the optional feedback text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back or an outside touch, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * local playlist is the one the service is playing, so a foreign playlist playing in the
     * service still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayMode = playing && isCurrentTrackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists under the
     * service's path for it; called from CacheSyncTask off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last URL whose status page failed. For
     * example, after a BAD_HTML error on URL u, u returns false and the info dialog opens without
     * fetching again.
     */
    private boolean isNewBadHtml(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * First step of setting a system sound when writing system settings is not yet allowed. OK
     * opens the system write settings screen for this package with request code 50, and
     * onActivityResult resumes with the stored request.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        Audio129264.this.startActivityForResult(intent, 50);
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
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service, carrying over the current track position.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // When the service's playlist is not equal to the local one, the current position
                // is carried over; an equal one skips straight to copying the player state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist that does not match the new one belongs to other
                        // content, so it is left playing and the new playlist is not handed over
                        // at all.
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the item the service is
                    // actually playing; otherwise the current item is looked up in the new list,
                    // first by identity and then by URI.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // attempt to find match based on identity
                            pos = newPlaylist.indexOf(current);
                            if (pos == -1) {
                                // if that fails, try matching on URL
                                pos = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that stays -1 or falls out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The player state is copied so that the new playlist reports the same state the
                // service is in.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, the new playlist is handed over as it is, and playback
            // restarts from the beginning of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the Toast is created once with empty text and then only has its
     * text swapped.
     */
    private void showToast(String text) {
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
     * Apply colors to the player controls. A value of -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int toolbarColor) {
        // With -1 and no toolbar theme, onColor keeps its previous value.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                onColor = toolbarColor;
            }
        } else {
            onColor = toolbarColor;
        }

        // offColor is the theme's secondary text color derived from onColor, or simply onColor
        // when there is no toolbar theme. For example, a theme with white primary text gives white
        // controls with a dimmer shuffle and repeat.
        offColor = onColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), onColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(onColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(onColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in offColor here; updateShuffleIcon and updateRepeatIcon switch
        // them to onColor when a mode is active.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(onColor);
        }
    }

    /**
     * Final step of setting a track as a system sound. The checks run in order: external storage
     * is mounted, a playlist exists, the index is valid, the item is not a live stream, and a
     * ringtone needs telephony. The work is then handed to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (!hasExternalStorage()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // which are the only ones passed here.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Devices without telephony refuse only the ringtone; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The service receives the item, the playlist folder and the sound type; its
                    // result is broadcast back to SetRingtoneReceiver.
                    Intent rIntent = new Intent(this, SetRingtoneService.class);
                    rIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    rIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    rIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(rIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total time view on first use and skips writing when the layout has none.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track by index: sets the local current index, takes the item from the adapter,
     * hands the playlist to the service and starts its play action. recycler must already exist,
     * which onCreate guarantees.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Nothing is played when the adapter has no item at that position or the service is not
        // connected yet; the local index has still moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Dropping the cached title view makes refreshPlayerUi look it up again and rewrite
            // the title, because it rewrites the title whenever trackTitleView is null.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind, and the UI
            // refresh happens in onServiceConnected instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds "audio_event" by lowercasing the fixed type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names for
     * error toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * statusText is recorded even when the view is missing, because saved state and the Stopped
     * and now-playing checks compare against it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A builder
     * carrying the id, current modes and owner class is registered as the loaded playlist before
     * the EXPAND intent is sent.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.obvavik.shelat.Audio129264.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio129264_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio129264/playlist_83";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio129264_PlaylistManager.setLoadedPlaylist(builder.build());

        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio129264_track_files);
        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio129264_track_titles);
        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio129264_track_descriptions);
        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio129264_track_types);

        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129264_playlist.json");
        // The manager saves the expanded playlist to the same JSON file and broadcasts
        // PLAYLIST_EXPANDED, whose handler adopts it and hides the spinner started below.
        expanderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter once with this activity as
     * click and context menu listener and later only swapping its playlist. It then restores the
     * scroll position and may autoplay.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio129264)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay waits until both the playlist and the service exist; if the service is not
        // bound yet, onServiceConnected does it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesCurrent = playlist.matches(audioService.getPlaylist());
                // A requested track is played only when the service is stopped, or paused on
                // another playlist, so returning to a screen that is already playing does not
                // restart it. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, the method returns here unless autoPlayFirst asks for
                // track 0.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistMatchesCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences shared by all instances of this screen under PREF_BASENAME.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences(PREF_BASENAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored mode wins; the playlist, the service and OFF are used only when no preferences
     * object is available. readStoredRepeatMode already defaults to OFF for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
        if (mode == null) {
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

    /**
     * Same order as getRepeatMode: stored value first, then the playlist, the service, and
     * SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();
        if (mode == null) {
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
     * A missing key reads as OFF. A stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key reads as SEQUENTIAL; the value is read with valueOf the same way as the repeat
     * mode.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the list index saved by saveScrollPosition, or to 0 when none was saved.
     * getPreferences is private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the player state and current track of the playlist.
     * NO_POSITION, for example an empty list or a row taller than the screen, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", top);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Clears progress and time text, for example when the service reports Stopped.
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

    /**
     * True when the service is connected and its playlist matches the local one. It gates seeking,
     * play/pause display, previous/next routing and every AudioServiceReceiver update.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On Android 6.0 and later, writing system settings needs Settings.System.canWrite; earlier
     * versions grant it with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false. This hides the ringtone menu entry and refuses
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only or absent returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view becomes the progress layout at once; otherwise
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needToStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needToStart = false;
        } else {
            needToStart = true;
        }
        startProgressWhenReady = needToStart;
    }

    /**
     * Restores the normal refresh item and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service state. The seek bar is looked up afresh on
     * every call, and the active and inactive cases are handled separately.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentTrackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when none is shown yet or it says no track, so a
                    // now-playing text received by broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(Audio129264.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String timeStr;
                    // A position of -1 means none, shown as 0 and 0:00; a duration of -1 shows
                    // 0:00 in the same way.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Progress updates are scheduled only while playing; a paused track shows a
                    // frozen position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The seek listener is attached only in the active case; in the inactive case the
                // seek bar is disabled instead.
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not the current playlist or no service: controls are zeroed and disabled, the title
            // says no track, blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is passed through the manager's
     * static setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.obvavik.shelat.Audio129264.PlaylistManager.action.SAVE", null,
                this, Audio129264_PlaylistManager.class);
        save.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129264_playlist.json");
        Audio129264_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(save);
    }

    /**
     * Both icons follow the stored modes through getShuffleMode and getRepeatMode, not the
     * playlist fields directly.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stopping leaves the time text visible even if the blinker had just hidden it; without a
     * found view the blinker is left running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio129264");
    }

    /**
     * Each entry uses its group id to name the action and its item id to carry the track position,
     * which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and telephony; the others depend only on
            // their switches.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio129264_activity_title);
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

    /**
     * The parent check is done by the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsThenSetSound. The
     * result code is not consulted; canWriteSettings is checked again directly and, if allowed,
     * the stored request continues into the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Previous and next go to the service when the local
     * playlist is the current one; otherwise they only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and plays its current index, or
                    // index 0 without a playlist; PLAYER_TYPE 0 matches the value used when
                    // binding in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio129264");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentTrackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                // No active playback: the local selection moves and the rows are redrawn, but
                // nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentTrackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; for example, a stored SEQUENTIAL turns
                // into SHUFFLE with an on toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each step with its
                // own toast.
                switch (getRepeatMode()) {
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
     * Dispatches context menu actions by group id, with the item id as the track index. An item id
     * of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    pendingItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When settings are already writable this goes straight to the storage
                    // permission step; otherwise the settings screen comes first and
                    // onActivityResult continues.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String messageText = this.buildNowPlayingText(item);
                            // buildNowPlayingText always wraps its result in the listening_to
                            // string, so this app-name fallback covers an empty result.
                            if (messageText.length() == 0) {
                                messageText = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play: a PendingIntent for AudioService's PLAY action, carrying the
            // index, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // the playlist file, is given to the cache service to fire after download.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // because PendingIntent matching ignores extras, so reusing a code would
                        // return the earlier intent with its old track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent svcIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                null, this, AudioService.class);
                        svcIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            svcIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        svcIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio129264_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            svcIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio129264_PlaylistManager.createLoadIntent(this,
                                "Audio129264_playlist.json");
                        svcIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, svcIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio129264");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: neither downloadable items that are live streams nor other items are
            // queued, and without a bound service the DOWNLOAD intent carries AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio129264");
                break;
            // Pause and stop act only on the track the service is currently playing from a
            // matching playlist; for any other row they do nothing.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Restart: the track playing now is sought to 0 and its saved cache progress reset.
            // For another track only the saved progress is reset, and only when the cache service
            // is bound; the rows are redrawn when something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updateUi = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores saved state, then obtains the playlist. When the
     * manager is idle, an expandable playlist is loaded from file and any other playlist is built
     * from resources at once; while the manager is busy, its broadcast delivers the playlist
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio129264_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of
            // giving them a new one.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // The adapter and layout manager are attached here, so recycler is non-null in every later
        // method that reads it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the info progress dialog was up, which also affects the
            // playlist age passed to loadPlaylist below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so recreating after rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Audio129264_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio129264_track_types,
                    R.array.Audio129264_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a playlist saved within the last day is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built directly from the four track resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio129264/playlist_83";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio129264_track_files,
                        R.array.Audio129264_track_titles,
                        R.array.Audio129264_track_descriptions,
                        R.array.Audio129264_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh start computes them from
                // the resources.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio129264_track_types, R.array.Audio129264_track_files);
            }
            if (Audio129264_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A new view is inflated each time the dialog is created and stored in trackInfoView
            // for onPrepareDialog and onSaveInstanceState. OK and cancel both clear
            // showingTrackInfo, so the dialog is not rebuilt after a later recreation.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            // Cancelling the progress dialog cancels the running info task, forgets the item and
            // removes the dialog; with no task running, the cancel does nothing further.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon, or removed when sharing
        // is off.
        if (optionsShareEnabled) {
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
        // The refresh item is kept only when a refresh is offered, and any spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any info fetch and drops the pending item and the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. The shuffle items leave handled false, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Going to the current track always shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio129264");
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, adding the URI for remote
                // items. Otherwise it uses the local current item, and last the app name, so the
                // text is never empty.
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        messageText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = this.getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is written on every pause so the next refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown: the info dialog with the stored text, and the
     * progress dialog by starting the fetch that matches the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A restored info dialog that the user had already closed is left empty.
                if (!showingTrackInfo) {
                    return;
                }
                View tiv = trackInfoView;
                if (tiv != null) {
                    TextView text;
                    // title
                    text = (TextView) tiv.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    // artist
                    View artistHeading = tiv.findViewById(R.id.artist_heading);
                    View artistBorder = tiv.findViewById(R.id.artist_line);
                    text = (TextView) tiv.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistBorder != null) {
                            artistBorder.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistBorder != null) {
                            artistBorder.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = tiv.findViewById(R.id.album_heading);
                    View albumBorder = tiv.findViewById(R.id.album_line);
                    text = (TextView) tiv.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumBorder != null) {
                            albumBorder.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumBorder != null) {
                            albumBorder.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = tiv.findViewById(R.id.year_heading);
                    View yearBorder = tiv.findViewById(R.id.year_line);
                    text = (TextView) tiv.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearBorder != null) {
                            yearBorder.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearBorder != null) {
                            yearBorder.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = tiv.findViewById(R.id.shoutcast_heading);
                    View shoutcastBorder = tiv.findViewById(R.id.shoutcast_line);
                    text = (TextView) tiv.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBorder != null) {
                            shoutcastBorder.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastBorder != null) {
                            shoutcastBorder.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = tiv.findViewById(R.id.description_heading);
                    View descriptionBorder = tiv.findViewById(R.id.description_line);
                    text = (TextView) tiv.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionBorder != null) {
                            descriptionBorder.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // restores the scroll position after rotation
                            final ScrollView scrollView = (ScrollView) tiv.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionBorder != null) {
                            descriptionBorder.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Without a pending item the progress dialog is removed and an error shown; both
                // are posted so they run after this preparation returns.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio129264.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Audio129264.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch server status through StreamInfoTask2, unless this URL failed
                // last time, in which case the dialog opens straight away with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                Audio129264.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only NO_STATUS_PAGE and BAD_HTML mark the URL as bad, so other
                                // errors allow another attempt next time.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    Audio129264.this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote tag readers: a null result becomes empty tags,
                // the tag title is used when non-empty and otherwise the item title, and the
                // progress dialog is swapped for the info dialog.
                TrackInfoCallback callbacks = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        TrackInfo tags = info != null ? info : new TrackInfo();
                        infoTask = null;
                        pendingItem = null;
                        Audio129264.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                        trackInfoAlbum = tags.album;
                        trackInfoArtist = tags.artist;
                        trackInfoYear = tags.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined under the playlist folder; for example, folder
                        // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio129264.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfoFields(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read remotely by StreamInfoTask from its URI with the same
                // callbacks.
                StreamInfoTask remoteTask = new StreamInfoTask(callbacks);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int checkId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission; a granted first result sets the sound for
     * pendingTrackIndex. The pending request is cleared for every code, including those passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
     * SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio129264_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                Audio129264.this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist unless it is older than a day
                Audio129264.this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while it is showing;
     * otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        // pendingItem is saved only while a fetch is in progress; its presence on restore means a
        // fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds both services once per start and registers the receivers once. The bind request is
     * flagged before bindService, so onStop unbinds even if the connection never arrived.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 is only used to bind; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection callback, so the controls may show no track until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio129264_PlaylistManager.isSaving(this)) {
            Audio129264.this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are found again on the next start, and the nulled title view makes
        // refreshPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared because an expansion finishing while stopped is not received;
        // onCreate or onStart paths show it again if needed.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        // -1 means no swatch color, so the controls keep their background; the text color is
        // passed on, where -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService; neither changes any state
     * here.
     */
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
     * Receives the playlist manager's results and adopts loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old local one, and false while the service is
                // unbound.
                boolean playlistMatchesCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get latest from prefs
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist playlistLoaded = Audio129264_PlaylistManager.getLoadedPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saving right away writes the preference modes back into the playlist file.
                    savePlaylist();
                    // A service that was playing the old version of this playlist, or none, is
                    // given the new one even if syncServicePlaylist returned early.
                    if (playlistMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentTrackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources, which ends in
                // PLAYLIST_EXPANDED.
                Audio129264.this.expandPlaylist();
            } else if ("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PlaylistManager has just saved expanded playlist -- retrieve, update UI
                boolean playlistMatchesCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved again,
                // because the manager saved it while expanding.
                Playlist expandedPlaylist = Audio129264_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playlistMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio129264.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf, and only
                // ERROR_EXPANDING needs to stop the spinner.
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls; every broadcast is ignored while the local
     * playlist is not the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentTrackActive()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // position, since the track has not started yet.
                    case Preparing:
                        if (audioService != null) {
                            Audio129264.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio129264.this.updatePlayPauseButtons(true);
                        Audio129264.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio129264.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the controls and blanks the title, unless it already says no
                    // track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio129264.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        Audio129264.this.refreshPlayerUi();
                        Audio129264.this.updatePlayPauseButtons(true);
                        Audio129264.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the frozen time.
                    case Paused:
                        Audio129264.this.updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the playing row's marks follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text shows no track. While the service is stopped and some title is shown,
                // the title is blanked instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = Audio129264.this.getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(Audio129264.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio129264.this.setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title as it is.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio129264.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on storage
     * and with the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio129264 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // storageAvailable takes NetworkState.isWifi() and networkAvailable takes
                // NetworkState.isOnline(); cached files count only when storageAvailable is true.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item whose file is missing, or when storageAvailable is
                                // false, is marked not downloaded. For example, a pinned item with
                                // its file present and storageAvailable true is left unchanged.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when online. A row still marked
                                // PLAYING or STREAMING that is no longer current is set to
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change in any
                            // other state.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file presence is checked; pinned rows with a file
                    // and unpinned rows that are not DOWNLOADED are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
