/*
 * Shows an audio playlist with transport controls (play, pause, previous, next, shuffle, repeat
 * and a seek bar), plays it through a bound AudioService and manages downloads through a bound
 * AudioCacheService. The list is either built at once from resource arrays or loaded and expanded
 * by the Audio461472_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed on to the player. Player state reaches
 * the screen as local broadcasts to AudioServiceReceiver, plus a one-second polling Runnable while
 * playing. Bindings and receivers are set up in onStart and removed in onStop, so audioService may
 * be null or stale and most methods check it. A per-track context menu opens an info dialog, sets
 * ringtone, notification or alarm sounds behind the write-settings and storage permissions,
 * shares, and handles cache actions.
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
 * Serves as its own click listener for the control buttons and as the playlist adapter's
 * item-click and context-menu listener, which is why refreshPlaylistAdapter passes this activity
 * to the adapter three times. Shared mutable state lives in plain fields touched from lifecycle
 * callbacks, service connections, broadcast receivers and posted runnables; apart from the task in
 * CacheSyncTask, all of these run on the main thread.
 */
public class Audio461472
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the managed dialogs opened with showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts them, switching on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A bound flag turns true only when the connection callback arrives, while the matching
     * requested flag turns true when bindService is called. onStart tests both so it never binds
     * twice, and onStop unbinds if either is set, which covers a bind that has not yet connected.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog. fillTrackInfo and the metadata callback in
     * onPrepareDialog write these fields, onPrepareDialog reads them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation under the TrackInfo keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set when the info entry is chosen, cleared by
     * showTrackInfo, by cancelling the spinner, by a failed asset open or in onDestroy. It is
     * saved as a Parcelable so that after recreation the restored fetching dialog finds it in
     * onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status page could not be read, written by the StreamInfoTask2
     * error callback. hasNewHtml compares against it so a stream that already failed goes straight
     * to an empty info dialog instead of fetching again. Marked volatile and saved under
     * "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager
     * (Playlist.isExpandable). Then the list is loaded or expanded asynchronously, the refresh
     * item is shown, and the list is saved in onStop and reloaded in onRestart; when false the
     * list is built from the arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound player exist; consumed and cleared
     * by the player connection callback or by refreshPlaylistAdapter, whichever finds both ready.
     */
    private boolean pendingAutoPlay;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu then applies it as soon as refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable lists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be open; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's copy of the playlist. When the service already holds a matching list, the
     * connection callback replaces this with the service's own instance, so from then on both
     * refer to one object.
     */
    private Playlist playlist;
    private MetadataTask cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate resolves it once through AppUtils and the share paths
     * use it for the app name.
     */
    int appNameResId = -1;
    /**
     * Pending sound request: the type is the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and doubles as the runtime permission request code; pendingTrackIndex is the track
     * position. Both use -1 for "nothing pending" and are saved across recreation.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarTheme overwrites both at the end of onCreate and again
     * whenever the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The player's pair of flags, used the same way as cacheServiceBound and cacheBindRequested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; the info-task callbacks use it to
     * open and remove dialogs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only
     * on a fresh start, played once both list and player are ready, then reset to -1 so it fires
     * only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player. On connect it refreshes the UI, then either adopts the service's
     * list, when it matches ours, or seeds the service with ours, when the service has none, and
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track from this screen's list shows its current time blinking.
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty matching list, so ours is replaced by
                // its instance and the adapter switches to it; the service holds a non-empty list
                // that does not match, so nothing changes and the other screen's playback is left
                // alone; the service holds no list or an empty one, so ours is handed over.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Before handing over or adopting a list, the service's startPosition is
                        // set to 0 and auto-resume is turned off, the same pair of steps used
                        // wherever this screen gives the service a list.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An intent's track index wins over the generic auto-play of track 0. Both flags
                // are cleared afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs even without a playlist, because the modes normally come from saved
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, used by the download, delete, progress and file-existence
     * paths; while it is unbound those paths fall back to starting the service with intents or
     * skip the action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The switch to audio_cache.dat comes first, then this screen's Audio461472_cache.dat
            // is passed to requestMergeAndDelete.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio461472_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply on this tick and is flipped after each
                // run, so visibility alternates on every call from the Blinker; stopBlinking
                // forces the view back to VISIBLE.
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
     * Reads the position from the player and reposts itself every 1000 ms for as long as isPlaying
     * stays true, so the loop ends by itself on pause or stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 from getPosition means no position is known; it still goes to the bar
                    // while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is scheduled on the seek bar view, so clearing seekBar in
                    // onStop stops further updates from this runnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then the non-empty parts among album, artist
     * and year in brackets, then the URI when hasUrl is true. Untitled items use the bare URI, and
     * an item with neither gives empty text. The result always goes through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title == null) || (title.length() == 0)) {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            } else {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only the year it gives "Song (1999)"; with none of the three no
                // brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Titled items append the URI after a space when hasUrl says so; untitled items
                // already show the URI alone.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step for a sound request whose type is menu group 1, 2 or 3. The pending
     * fields are recorded before anything else, because the permission result may arrive through
     * onRequestPermissionsResult, which gets the same type as its request code and needs the
     * stored track. If the permission is granted already, the sound is set here and the pending
     * state is cleared.
     */
    private void setAsSoundWithPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons share one listener. Only OK goes on to the system request; Cancel,
                // any other button and dismissing with back all clear the pending request so a
                // stale track index is never reused.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as the request code, which is
                                        // what the case labels in onRequestPermissionsResult
                                        // expect.
                                        ActivityCompat.requestPermissions(Audio461472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Menu groups map to SetRingtoneService sound codes: 1 stays 1 (ringtone), 2 stays
                // 2 (notification), and 3 becomes 4 (alarm); the same mapping appears in
                // onRequestPermissionsResult. Any other value sets nothing.
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate path as well, so a later onActivityResult or permission
            // callback finds no leftover request.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing maxAge along: one day
     * (86,400,000 ms) normally, 0 when the activity is recreated while the info dialog was open or
     * being fetched. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent playlistReaderIntent = new Intent("com.obvavik.shelat.Audio461472.PlaylistManager.action.LOAD",
                null, this, Audio461472_PlaylistManager.class);

        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio461472_playlist.json");
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistReaderIntent);
    }

    /**
     * Fills the dialog fields for a live stream. Stream statistics are used only when metadata is
     * non-null and not the very object returned by TrackInfo2.empty(), since the test compares
     * references. Artist, album and year are cleared here; for non-stream items a later posted
     * runnable sets them again.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcast;

        if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");

            // With a current song, the title becomes the item title, a blank line, and the song,
            // e.g. "Radio", empty line, "Morning Show".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online. The block below then
            // lists current and unique listeners, peak, maximum and bitrate on separate lines,
            // separated by the platform line separator.
            int status = (metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            shoutcast = getString(status) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + newLine;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // The description always comes from the playlist item, never from the fetched metadata.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the fetch callbacks. It clears the task and pending item at once, then posts
     * the dialog changes to the main-thread handler so they run there whichever thread the
     * callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed rather than dismissed, so the next showDialog of it
                    // builds a new ProgressDialog with a fresh cancel listener.
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only applies the active tint; SEQUENTIAL and any
     * other mode reset the shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object after adoption. The service list is reshuffled only if hasSameOrder reports a
     * different order from the just-shuffled activity list, or if there is no activity list, so a
     * shared instance is not shuffled twice. The mode is stored under PLAYLIST_MODE, which
     * getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlistToUpdate = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlistToUpdate = audioService.getPlaylist();
        }

        // Without a bound player only the local list and the saved preference change; the player
        // picks up the mode with the next list handed to it.
        if (playlistToUpdate != null) {
            playlistToUpdate.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderChanged = false;

                if (playlist != null) {
                    if (playlistToUpdate.hasSameOrder(playlist) == false) {
                        orderChanged = true;
                    }
                } else {
                    orderChanged = true;
                }

                if (orderChanged) {
                    playlistToUpdate.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saving matters more than the in-memory update, because getShuffleMode prefers the stored
        // value over both lists.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the active tint; OFF and ALL_TRACKS share the
     * plain repeat icon and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the player and on the activity's list separately, since they may be
     * different objects, then updates the icon and stores it under REPEAT_MODE. Toasts appear only
     * for a non-empty message, so the options-menu paths pass null to stay silent and the repeat
     * button passes a description.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A single listener serves OK and Cancel and tells them apart by the button code; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only when the caller
     * says playback is running and this screen's list is the one in the player, so a track playing
     * from another screen still shows Play here. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean updateButtons) {
        boolean showPause = (updateButtons && isPlaylistActive());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise the name is
     * resolved through the service's getPath and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True when the URI differs from the one recorded as failing. Streams whose status page
     * already failed therefore skip the network and get an empty info dialog.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Explains the request in a dialog first, then opens the system write-settings screen for this
     * package with request code 50. Choosing Cancel, another button or dismissing the dialog drops
     * the pending request; coming back from the settings screen continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                                // 50 is the code onActivityResult waits for; the type and track
                                // stay in the pending fields in the meantime.
                                startActivityForResult(permissionIntent, 50);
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

    // Hands the reloaded playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service is already on this screen's previous list, the index logic is
                // skipped and the new list replaces it. Otherwise only a service list that matches
                // the new one is updated; any other list makes the method return and keeps its own
                // playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise that item is searched in the new list, first as an item
                    // and then by URI. Example: the service is at index 3 but now plays X, which
                    // sits at 5 in the new list, so 5 is selected. An index not found leaves the
                    // new list's own index.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((serviceTrackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);

                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The new list takes over the player's state whenever the service had a list, so
                // saved state and row icons match what is playing.
                newPlaylist.playerState = audioService.getState();
            }

            // Also runs when the service had no list at all, seeding it with the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queuing; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means no swatch colour: the active tint then becomes the toolbar theme's primary text
     * colour, when that theme attribute resolves, and otherwise keeps its previous value. The
     * inactive tint is the theme's secondary text colour derived from the active one, or the
     * active one itself without a theme. Transport buttons and time labels take the active tint.
     */
    private void applyToolbarTheme(int navigationBarColor) {
        if (navigationBarColor == -1) {
            int activityTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (activityTheme != 0) {
                navigationBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, activityTheme));
                activeColor = navigationBarColor;
            }
        } else {
            activeColor = navigationBarColor;
        }

        // Shuffle and repeat are painted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        inactiveColor = activeColor;

        int activityTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (activityTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, activityTheme), activeColor);
        }

        ImageView image = findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * sound is a SetRingtoneService code: 1 ringtone, 2 notification, 4 alarm. Checks run in
     * order: external storage mounted, a playlist present, a valid index with an item, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast; success starts
     * SetRingtoneService with the item, the playlist folder and the code.
     */
    private void setAsSound(int position, int sound) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        // Ringtones require telephony; notification and alarm sounds are allowed
                        // on devices without it.
                        if (hasTelephony() || (sound != 1)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            final String extraAudioItem = "com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM";

                            setRingtoneIntent.putExtra(extraAudioItem, item);

                            final String extraAudioFolder = "com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER";

                            setRingtoneIntent.putExtra(extraAudioFolder, playlist.folder);

                            final String extraRingtoneType = "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE";

                            setRingtoneIntent.putExtra(extraRingtoneType, sound);
                            startService(setRingtoneIntent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(sound));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(sound));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the index on the activity's list, then takes the item from the adapter to confirm the
     * position exists. With a player bound, the whole list is handed over and a play intent
     * carries TRACK_INDEX; without one nothing happens. The cached title view is dropped so the
     * next title update looks it up again.
     */
    private void playTrack(int position) {
        final int trackIndex = position;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so calls before it (none in this class) would fail
        // here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                final String extraTrackIndex = "com.obvavik.shelat.extra.TRACK_INDEX";

                audioIntent.putExtra(extraTrackIndex, trackIndex);
                startService(audioIntent);
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind, and the connection
                // callback refreshes the UI on arrival; when bound, the refresh runs at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";

        return eventName.toLowerCase() + "_event";
    }

    /**
     * Accepts only the service codes 1, 2 and 4. Menu group 3 must be translated to 4 before
     * reaching here, or IllegalArgumentException is thrown.
     */
    private String getSoundTypeName(int soundType) {
        int type = 0;

        switch (soundType) {
            case 2:
                type = R.string.notification_sound;
                break;
            case 4:
                type = R.string.alarm_sound;
                break;
            case 1:
                type = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(type);
    }

    /**
     * statusText mirrors the label; it is saved across recreation and compared against the
     * no_track string to decide whether a title may be overwritten.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds a list with the current modes but without the resource arrays, publishes it as the
     * manager's current playlist, then asks the manager to expand the track arrays into it and
     * save the result as JSON. The refresh spinner starts now; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent playlistReaderIntent = new Intent("com.obvavik.shelat.Audio461472.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio461472_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id as the list built from resources in onCreate, so lists from either path carry
        // one id.
        playlistBuilder.id = "Audio461472/" + "playlist_4";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio461472_PlaylistManager.setCurrentPlaylist(playlist);

        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461472_track_files);
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461472_track_titles);
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461472_track_descriptions);
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461472_track_types);
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio461472_playlist.json");
        playlistReaderIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistReaderIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its list, then scrolls to the
     * saved position. With a list and a bound player, a pending auto-play runs only if the player
     * is stopped, or paused on a different list, so a track already playing from this list is not
     * restarted. Without a player both flags stay set for the connection callback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461472));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // An intent's track is cleared even when it did not play; in both auto-play branches
        // pendingAutoPlay is cleared at the end.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; unlike getPreferences in
     * restoreListPosition, its file is not tied to this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode returns OFF when nothing is stored,
     * the playlist and service fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Defaults to OFF when no value is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. getSavedShuffleMode below works the same way with
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }

    /**
     * Reads the index written by saveListPosition from this activity's own preferences; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            final String listIndexKey = "listIndex";
            int index = preferences.getInt(listIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current track of the list. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    final String listIndexKey = "listIndex";
                    editor.putInt(listIndexKey, index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound player whose list matches this screen's. Many paths use it to ignore
     * a player busy with another screen's playlist, and the broadcast receiver drops every message
     * while it is false.
     */
    private boolean isPlaylistActive() {
        boolean active = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            active = playlist.matches(servicePlaylist);
        }

        return active;
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so no check is
     * needed and the result is true.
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
     * Without a TelephonyManager the device counts as having telephony; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only mounts return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String gorp = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(gorp)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Replaces the refresh item with the progress layout; before the menu exists it only records
     * progressPending, which onCreateOptionsMenu applies later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        progressPending = false;
    }

    /**
     * Looks up the seek bar each time, since onStop drops it. With this screen's list in the
     * player it enables the bar, sets the maximum to the duration, fills the title if empty, sets
     * both time labels, starts polling while playing and attaches the seek listener. Otherwise
     * everything is reset to no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already shown, such as an error message from the player, is kept; it
                    // is replaced only when nothing is shown or the label reads no_track.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText = "0:00";

                    // -1 from getPosition or getDuration means unknown and shows 0:00; e.g. a
                    // position of 65000 ms is formatted by TimeFormatter for the current-time
                    // label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);
                    timeText = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; setProgress calls from this class arrive with fromUser
                // false and are ignored. A drag while another screen's list plays only moves the
                // label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the list to the manager through its static current-playlist slot before starting the
     * save service, which then writes Audio461472_playlist.json.
     */
    private void savePlaylist() {
        final Intent playlistWriterIntent = new Intent("com.obvavik.shelat.Audio461472.PlaylistManager.action.SAVE",
                null, this, Audio461472_PlaylistManager.class);

        playlistWriterIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio461472_playlist.json");
        Audio461472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistWriterIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        String activityTitle = getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio461472");
    }

    /**
     * The group id encodes the action and the item id carries the track position, both read back
     * in onContextItemSelected: 6 info, 1 ringtone (only with telephony), 2 notification sound, 3
     * alarm sound, 4 share. A null item gets a generic header and no info entry; an invalid
     * position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not used; the permission
     * is checked again directly. If granted with a request still pending, the flow continues into
     * the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play always hands the player this screen's list and starts at the list's current
            // index (0 without a list), so it also takes over from another screen's playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio461472.this,
                            audioService.getClass());
                    final String extraTrackIndex = "com.obvavik.shelat.extra.TRACK_INDEX";
                    final String extraPlayerType = "com.obvavik.shelat.extra.PLAYER_TYPE";

                    audioIntent.putExtra(extraTrackIndex, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra(extraPlayerType, 0);
                    startService(audioIntent);

                    getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio461472");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio461472.this,
                            audioService.getClass());

                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio461472.this,
                            audioService.getClass());

                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // With this list in the player, the step is sent to the service; otherwise only
                // the local index moves and the rows are redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(), null, Audio461472.this,
                            audioService.getClass());

                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, Audio461472.this,
                            audioService.getClass());

                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a saved
                // preference decides the starting point.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each
                // with its own toast.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group is the action. Groups 1 to 4 and 6 match
     * onCreateItemContextMenu; groups 11 to 19 cover download, cache and per-track playback
     * actions. Every handled group returns true, even when its checks fail silently; unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        if (menuItem.getItemId() != -1) {
            int position = menuItem.getItemId();
            int group = menuItem.getGroupId();

            // Only records the item and shows the spinner; onPrepareDialog for that dialog starts
            // the actual fetch.
            if (group == 6) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            } else if (group == 1) {
                // The write-settings permission is checked first; the storage permission follows
                // inside setAsSoundWithPermission. The same pattern repeats for groups 2 and 3.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            } else if (group == 2) {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            } else if (group == 3) {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            } else if (group == 4) {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // Shares the item's description line as plain text; the fallback names
                            // the app when the built text is empty.
                            String shareText = getNowPlayingText(item);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            final String extraText = android.content.Intent.EXTRA_TEXT;

                            shareIntent.putExtra(extraText, shareText);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (group == 11) {
                // Download and play once the download is done
                boolean playRequested = false;

                // Builds a play PendingIntent to fire after the download finishes: it names the
                // track, player type, playlist id, the manager's preferences name and the title,
                // and carries a second PendingIntent that reloads the saved playlist JSON first.
                // Each PendingIntent gets its own IdGenerator request code, so it does not
                // overwrite an earlier one with the same intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (item.type.isLiveStream() == false) {
                                PendingIntent playIntent = null;
                                int playRequestCode = IdGenerator.next();
                                final String title = item.title;
                                Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                        this, AudioService.class);
                                final String extraTrackIndex = "com.obvavik.shelat.extra.TRACK_INDEX";
                                final String extraPlayerType = "com.obvavik.shelat.extra.PLAYER_TYPE";

                                audioIntent.putExtra(extraTrackIndex, position);
                                audioIntent.putExtra(extraPlayerType, 0);

                                if (playlist != null) {
                                    final String playlistId = "com.obvavik.shelat.extra.PLAYLIST_ID";

                                    audioIntent.putExtra(playlistId, playlist.id);
                                }

                                final String extraPlaylistManagerPrefix = "com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX";

                                audioIntent.putExtra(extraPlaylistManagerPrefix, Audio461472_PlaylistManager.getPrefsName());

                                if ((title != null) && (title.isEmpty() == false)) {
                                    final String extraTitle = "com.obvavik.shelat.extra.TITLE";

                                    audioIntent.putExtra(extraTitle, title);
                                }

                                Intent playlistReaderIntent = Audio461472_PlaylistManager.newLoadIntent(this,
                                        "Audio461472_playlist.json");
                                PendingIntent playlistReaderPendingIntent
                                        = PendingIntent.getService(this, IdGenerator.next(),
                                        playlistReaderIntent, 0);
                                final String extraPlaylistLoadIntent = "com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT";

                                audioIntent.putExtra(extraPlaylistLoadIntent, playlistReaderPendingIntent);

                                playIntent = PendingIntent.getService(this, playRequestCode,
                                        audioIntent, 0);

                                if (playIntent != null) {
                                    // Uses the bound cache service when available; otherwise
                                    // starts it with a DOWNLOAD intent carrying the URI, auto-play
                                    // on, and the same play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true,
                                                playIntent);
                                    } else {
                                        final Intent cacheIntent
                                                = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        final String extraFromUri = "com.obvavik.shelat.extra.FROM_URI";
                                        final String extraAutoplay = "com.obvavik.shelat.extra.AUTOPLAY";
                                        final String extraAutoplayIntent
                                                = "com.obvavik.shelat.extra.AUTOPLAY_INTENT";

                                        cacheIntent.putExtra(extraFromUri, item.uri);
                                        cacheIntent.putExtra(extraAutoplay, true);
                                        cacheIntent.putExtra(extraAutoplayIntent, playIntent);
                                        startService(cacheIntent);
                                    }

                                    playRequested = true;
                                } else {
                                    String message = getString(R.string.error_unable_to_start_audio_service);

                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                if (playRequested) {
                    getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio461472");
                }
            } else if (group == 12) {
                // Plain download without auto-play, again through the bound service or a DOWNLOAD
                // intent. Live streams and items that are not downloadable are skipped.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (item.type.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    final String extraFromUri = "com.obvavik.shelat.extra.FROM_URI";
                                    final String extraAutoplay = "com.obvavik.shelat.extra.AUTOPLAY";

                                    cacheIntent.putExtra(extraFromUri, item.uri);
                                    cacheIntent.putExtra(extraAutoplay, false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
            } else if (group == 13) {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            } else if ((group == 14) || (group == 15)) {
                playTrack(position);

                getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Play", "Audio461472");
            } else if (group == 16) {
                // Pause and stop (group 17) act only when the chosen row is the current track of
                // this list in the player; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio461472.this,
                                audioService.getClass());

                        startService(audioIntent);
                    }
                }
            } else if (group == 17) {
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio461472.this,
                                audioService.getClass());

                        startService(audioIntent);
                    }
                }
            } else if (group == 18) {
                // Start over from the beginning of the track
                if ((audioService != null) && (playlist != null)) {
                    // Resets the row's saved progress to 0 in the cache. For the track currently
                    // in the player it also seeks to 0; other rows change only when a cache
                    // service is bound. Rows are redrawn only when something changed.
                    boolean refreshList = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (group == 19) {
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            final String extraFromUri = "com.obvavik.shelat.extra.FROM_URI";

                            cacheIntent.putExtra(extraFromUri, item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Inflates the music controls into their stub, wires the buttons and the list, and restores
     * dialog, title and refresh state from the bundle. Then it either asks the manager to load the
     * list (expandable case) or builds it from resource arrays at once. If the manager is already
     * loading, it waits for that broadcast instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461472_activity_title);

        // The stub is replaced by R.layout.music_controls; setting NO_ID keeps the stub's own id
        // on the inflated layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View actualView = stub.inflate();

            if (actualView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        final String trackInfoTitle = "TrackInfoTitle";
        final String trackInfoAlbum = "TrackInfoAlbum";
        final String trackInfoArtist = "TrackInfoArtist";
        final String trackInfoYear = "TrackInfoYear";
        final String trackInfoShoutcast = "TrackInfoShoutcast";
        final String trackInfoDescription = "TrackInfoDescription";
        final String trackInfoScrollY = "TrackInfoScrollY";
        final String gettingTrackInfo = "GettingTrackInfo";
        final String showingTrackInfo = "ShowingTrackInfo";
        boolean wasShowingDescription = false;
        boolean wasGettingDescription = false;

        if (savedInstanceState != null) {
            // Restoring the pending permission state lets a permission or settings result that
            // arrives after recreation continue with the same track.
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            wasShowingDescription = savedInstanceState.getBoolean(showingTrackInfo);
            this.showingTrackInfo = wasShowingDescription;
            // Key names must match those written in onSaveInstanceState, including "LastBad7Html".
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(gettingTrackInfo);

            if (pendingTrackItem != null) {
                wasGettingDescription = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(trackInfoTitle);
            this.trackInfoAlbum = savedInstanceState.getString(trackInfoAlbum);
            this.trackInfoArtist = savedInstanceState.getString(trackInfoArtist);
            this.trackInfoYear = savedInstanceState.getString(trackInfoYear);
            this.trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcast);
            this.trackInfoDescription = savedInstanceState.getString(trackInfoDescription);
            this.trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollY, 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The intent's auto-play index is taken only on a fresh start, so recreation such as
            // rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is busy, no second load is started; its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast fills the list.
        if (!Audio461472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461472_track_types,
                    R.array.Audio461472_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is one day normally and 0 when the info dialog was open or being fetched
                // before recreation.
                final long maxAge = (!wasShowingDescription && !wasGettingDescription) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four track arrays with the
                // effective modes; refreshPlaylistAdapter then runs at once, before the player has
                // connected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio461472/" + "playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio461472_track_files, R.array.Audio461472_track_titles,
                        R.array.Audio461472_track_descriptions, R.array.Audio461472_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved playlistExpandable and refreshNeeded values are kept
            // instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461472_track_types,
                        R.array.Audio461472_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion keeps its spinner across recreation.
            if (Audio461472_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO shows trackInfoView, and dismiss or cancel clears showingTrackInfo so it
     * is not restored. DIALOG_FETCHING_TRACK_INFO is only a spinner; the work starts in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                int layout = R.layout.audio_track_info;

                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(layout, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            }
            break;
            case DIALOG_FETCHING_TRACK_INFO: {
                int resource = R.string.getting_track_info;
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(resource));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the running task with interrupt and
                        // removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio461472.DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an action icon, or removes it when shareMenuVisible is false. The refresh
     * item stays only for expandable lists, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // refreshMenuItem is set to null when the item is removed, so showRefreshAction and
        // hideRefreshAction only touch a menu item that exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean visible = super.onCreateOptionsMenu(inflater, menu, true);

        return visible;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and cancels any running info task, then clears the pending item and the
     * player reference.
     */
    @Override
    public void onDestroy() {
        blinkHelper.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options: jump to current track (it only shows the no_current_track toast), refresh, repeat
     * and shuffle choices, share and stop. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, since the expansion replaces the list
            // and refreshPlaylistAdapter scrolls back to the saved row.
            saveListPosition();
            expandPlaylist();

            getEventName();
            String activityTitle = getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Refresh", "Audio461472");
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Prefers the player's now-playing text and URI when it has a track, whichever list
            // that track belongs to; otherwise uses the activity's current item; if still empty, a
            // line naming the app.
            String shareData = "";

            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareData = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (shareData.length() > 0) {
                            shareData += " ";
                        }

                        shareData += currentItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item = playlist.getCurrentItem();

                shareData = getNowPlayingText(item);
            }

            if (shareData.length() == 0) {
                shareData = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            final String extraText = android.content.Intent.EXTRA_TEXT;

            shareIntent.putExtra(extraText, shareData);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The two shuffle items leave handled false, so the superclass receives them as well.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio461472.this,
                        audioService.getClass());

                startService(audioIntent);
            }

            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the title and shows each optional section (artist, album,
     * year, stream statistics, description) only when its text is non-empty, hiding the heading,
     * divider and text together otherwise. For DIALOG_FETCHING_TRACK_INFO it starts the fetch for
     * pendingTrackItem: live streams through StreamInfoTask2, assets through an
     * AssetFileDescriptor, other items through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs only while the dialog is meant to be shown and its view exists; otherwise the
            // dialog is left as it is.
            if ((this.showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title;

                    // An empty or missing title shows track_has_no_title rather than a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, stream and description blocks below follow the same
                // rule: non-empty text shows heading, divider and text; otherwise all three are
                // GONE.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    // Without a description view the method returns before restoring the scroll
                    // position.
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }

                    final ScrollView scrollView
                            = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is restored in a post so it applies after the dialog has laid
                        // out the description; trackInfoScrollY comes from the saved bundle, or 0
                        // from showTrackInfo.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } else {
                return;
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // A null item, e.g. after the fetch was cancelled, posts a removal of the spinner and
            // an unable_to_get_track_info toast instead.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // A live stream whose URI already failed skips the network and shows an empty info
                // dialog; any other stream fetches its status page first.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final StreamInfoTask2 streamInfoTask
                                = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only a missing status page or bad HTML marks the URL as failed;
                                // other error codes let a later attempt try the network again.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastHtml = url;
                                }
                            }
                        });

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoCallback resultHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // The dialog first appears with empty stream data. When tags were
                            // found, the runnable below sets artist, album and year, then removes
                            // and reshows the dialog so onCreateDialog and onPrepareDialog rebuild
                            // it with the new fields.
                            showTrackInfo(item, TrackInfo2.empty());
                            if (metadata != null) {
                                // Runs after showTrackInfo's runnable, which empties these fields
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                        removeDialog(DIALOG_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened here on the calling thread and the descriptor is passed to
                    // the task; other items are read from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask
                                = new AssetInfoTask(resultHandler);

                        trackInfoTask = assetInfoTask;

                        try {
                            String file = item.uri;

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                file = playlist.folder + "/" + file;
                            }

                            AssetFileDescriptor assetDescriptor = getAssets().openFd(file);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-stream items are read from their URI through
                        // StreamInfoTask and reported to the same callback as assets.
                        StreamInfoTask urlInfoTask = new StreamInfoTask(resultHandler);

                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posting keeps the same order as the success paths: the spinner is removed before
                // the toast appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                            Toast.makeText(Audio461472.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio item of the effective shuffle and repeat modes each time the menu opens, so
     * the submenus reflect changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                int radioButtonId = R.id.shuffle_mode_off;

                if (currentMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    radioButtonId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleRadioButton = shuffleModeMenu.findItem(radioButtonId);

                if (shuffleRadioButton != null) {
                    shuffleRadioButton.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                int radioButtonId = R.id.repeat_mode_off;

                switch (currentMode) {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatRadioButton = repeatModeMenu.findItem(radioButtonId);

                if (repeatRadioButton != null) {
                    repeatRadioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups; a grant resumes with the stored track, group 3
     * mapping to alarm code 4. An empty grantResults, which can occur when the request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared for every request code, granted or not, including codes
        // handed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists the manager's saved status decides: EXPANDED re-runs expansion, SAVED
     * reloads the JSON if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461472_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. pendingTrackItem is stored only when set, so a missing
     * key restores as null and no fetch is resumed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putInt("PermissionRequestCode", permissionRequestCode);

        final String trackInfoTitle = "TrackInfoTitle";
        final String trackInfoAlbum = "TrackInfoAlbum";
        final String trackInfoArtist = "TrackInfoArtist";
        final String trackInfoYear = "TrackInfoYear";
        final String trackInfoShoutcast = "TrackInfoShoutcast";
        final String trackInfoDescription = "TrackInfoDescription";
        final String trackInfoScrollY = "TrackInfoScrollY";
        final String gettingTrackInfo = "GettingTrackInfo";
        final String showingTrackInfo = "ShowingTrackInfo";

        if (pendingTrackItem != null) {
            outState.putParcelable(gettingTrackInfo, pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean(showingTrackInfo, this.showingTrackInfo);

        // The scroll position is saved only while the info dialog is shown with its view;
        // otherwise the key is absent and onCreate restores 0.
        if ((this.showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(trackInfoScrollY, this.trackInfoScrollY);
            }
        }

        outState.putString(trackInfoTitle, this.trackInfoTitle);
        outState.putString(trackInfoAlbum, this.trackInfoAlbum);
        outState.putString(trackInfoArtist, this.trackInfoArtist);
        outState.putString(trackInfoYear, this.trackInfoYear);
        outState.putString(trackInfoShoutcast, this.trackInfoShoutcast);
        outState.putString(trackInfoDescription, this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, each once per start, registers
     * the three local receivers, then refreshes the UI with whatever player is still referenced.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.START", null,
                    Audio461472.this, AudioService.class);
            final String extraPlayerType = "com.obvavik.shelat.extra.PLAYER_TYPE";

            audioIntent.putExtra(extraPlayerType, 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBindRequested prevents a second bind while the first has not yet connected.
        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when the field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager works keeps it from writing over an expansion that
        // is still running.
        if (playlistExpandable) {
            if (!Audio461472_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinds any requested binding, connected or not. Resetting bindRequested lets the next
        // onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so setTrackTitleText and refreshPlaybackUi look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * vibrant -1 means no swatch: the controls keep their background, but textColor still goes to
     * applyToolbarTheme, where -1 again means the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with the effective modes and sync
     * it into the player. updateService is computed before playlist is replaced: false without a
     * player, or when the player holds a list that does not match the old one. LOADED also saves
     * and refreshes playback, NOT_LOADED falls back to expansion, and EXPANDED and ERROR_EXPANDING
     * stop the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // A player with no list at all still counts as updatable, so the new list is
                // handed to it.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio461472_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saving right after loading rewrites the JSON with the user's current modes
                    // applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the arrays are expanded from scratch; the
                // spinner starts in expandPlaylist.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio461472_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                // The status names a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                // clearing the spinner.
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast while the player serves another screen's list. STATE_CHANGED sets
     * buttons, title, seek bar and blinking for each state and then redraws the rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check comes before the action is read, so even ERROR messages from another
            // list's playback do not reach this screen.
            if (isPlaylistActive() == false) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.obvavik.shelat.extra.STATE");

                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                // Preparing shows Pause early, before playback begins, and zeroes the bar; Playing
                // runs a full refresh, which restarts the one-second polling.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears the title unless it already reads no_track.
                        if ((statusText != null)
                                && (statusText.equals(getString(R.string.no_track)) != true)) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the player is stopped, new text is blanked
                // unless the title currently reads no_track, so a stopped player does not bring
                // back a track title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && (statusText.equals(getString(R.string.no_track))
                                    != true)) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitleText(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread, while only onPostExecute touches views.
         */
        Audio461472 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;
            final Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                final AudioCacheService cache = activity.audioCacheService;
                // Network flags are read once per run; file checks for cached items also need
                // Wi-Fi, so without Wi-Fi every pinned item is marked not downloaded and unpinned
                // DOWNLOADED items are reset to NONE.
                boolean wifiConnected = NetworkState.isWifi();
                boolean queueConnected = NetworkState.isOnline();

                if (activity.audioService != null) {
                    final boolean samePlaylist
                            = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(serviceItem);

                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                // Pinned items are marked not downloaded when the file is gone;
                                // unpinned DOWNLOADED items are either confirmed or reset to NONE,
                                // and both outcomes count as a change.
                                if (cacheItem.pinned) {
                                    boolean exists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        cache.setDownloaded(url, false);
                                        playlistUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = wifiConnected
                                                && activity.cachedFileExists(cacheItem.fileName);

                                        if (exists) {
                                            cache.setDownloaded(url, true);
                                        } else {
                                            cache.setState(url, CacheItem.CacheState.NONE);
                                        }

                                        playlistUpdated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when online, unless they are live
                                // streams or not downloadable. Items marked PLAYING or STREAMING
                                // that are no longer the player's current track of this list
                                // become STOPPED.
                                if (queueConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (item.type.isLiveStream() == false)) {
                                        cache.download(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                        if ((samePlaylist == false) || (isCurrentItem == false)) {
                                            cache.setState(url,
                                                    CacheItem.CacheState.STOPPED);
                                            playlistUpdated = true;
                                        }
                                    }
                                }
                            }

                            // The current item's state then follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, overriding the cache
                            // checks above.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    playlistUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playback states are left
                    // unchanged.
                    final int count = activity.playlist.size();

                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String url = item.uri;

                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean exists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);

                                    if (exists == false) {
                                        cache.setDownloaded(url, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);

                                    if (exists) {
                                        cache.setDownloaded(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return playlistUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result reports whether any cache state changed; rows are redrawn only then and only
         * if the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            if (!isCancelled()) {
                if (refreshList && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
