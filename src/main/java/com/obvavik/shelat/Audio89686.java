/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by sending it play, pause, stop, previous and
 * next intents. Playback changes come back as local broadcasts to AudioServiceReceiver, which
 * updates the seek bar, time labels, title and play/pause buttons, while a Blinker flashes the
 * current time during a pause. Expandable playlists are loaded, expanded and saved by
 * Audio89686_PlaylistManager through service intents, and the results arrive at
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and mirrored
 * into both the local and the service playlist. The service bindings and the broadcast receivers
 * are set up in onStart and torn down in onStop, so most service-dependent code checks
 * audioService for null first.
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
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and it receives row clicks and context-menu creation from PlaylistAdapter. Row
 * context menus carry the action in the menu item's group id and the track index in its item id;
 * onContextItemSelected decodes both.
 */
public class Audio89686 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

/**
 * Static, so one checker is shared by every instance of this screen; isParentReachable queries it
 * with this activity and the "material" key.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
private static boolean featureEnabled = true;

/**
 * Builds the string "audio_event" by lowercasing "Audio" and appending "_event".
 */
private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
}

// In onToolbarSwatchReady these will be set to the toolbar colors.
private int primaryColor = 0xdfffffff;
/**
 * Set only when onToolbarSwatchReady gets a swatch other than -1, and then used as the background
 * of the music controls bar.
 */
private int toolbarColor;
private int secondaryColor = 0xdfffffff;

/**
 * Stays null until serviceConnection is connected, so every use of the service must check for null
 * first.
 */
private AudioService audioService = null;
/**
 * Set to true when the service connects, and to false on disconnect or in onStop; playTrack binds
 * again only while it is false.
 */
private boolean serviceBound = false;
/**
 * Marks a bindService call that is in flight. onStart uses it to avoid binding twice, and onStop
 * uses it to decide whether to unbind even when no connection has arrived yet.
 */
private boolean serviceStarting = false;
private AudioCacheService audioCacheService = null;
private boolean cacheBound;

/**
 * Cancelled and cleared in onStop so that a background cache pass does not outlive the visible
 * screen.
 */
private CacheSyncTask cacheSyncTask;

/**
 * Names the shared preferences file that holds the shuffle and repeat modes. The scroll position
 * is kept apart, in the activity's own getPreferences store.
 */
private static final String SHARED_PREFERENCES = "com.obvavik.shelat.AudioActivity";
private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
private static final String Audio89686_PLAYLIST_FILENAME = "Audio89686_playlist.json";
/**
 * Request code for the system write-settings screen; onActivityResult checks for it before
 * resuming a pending ringtone request.
 */
private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

/**
 * The screen's working playlist. It can be replaced by the service's copy when the two match, or
 * by a list delivered by the playlist manager.
 */
private Playlist playlist;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Remains null until onCreateOptionsMenu finds the refresh item, and stays null when the refresh
 * action is removed; the spinner methods check it before use.
 */
private MenuItem refreshMenuItem;
/**
 * True when the playlist can be expanded, which is what keeps the refresh action in the options
 * menu; it is saved across recreation.
 */
private boolean needRefreshAction;
private boolean playlistExpandable;
/**
 * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
 * start it later.
 */
private boolean startProgressWhenReady;
private boolean retainingConfig;

@Override
protected boolean getHandleCustomWindowColor() { return false; }
@Override
protected boolean isToolbarEnabled() { return true; }
@Override
protected boolean isDetailActivity() { return false; }
@Override
protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected String getActivityTitleForAnalytics() { return getString(R.string.Audio89686_activity_title); }
@Override
protected String getActivityTypeForAnalytics() { return "Audio"; }

private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView titleView;
private ImageButton playButton;
private ImageButton pauseButton;

/**
 * The value -1 means the app-name resource is not resolved yet; onCreate looks it up once, and the
 * share actions use it for fallback text.
 */
int appNameResId = -1;

/**
 * A value of -1 means no ringtone request is pending. Otherwise it holds a ringtone context group
 * id, which also serves as the permission request code.
 */
private int pendingType = -1;
/**
 * The track index waiting for permission before it can be set as a sound; it is cleared back to -1
 * on every outcome.
 */
private int pendingItemIndex = -1;

/**
 * When true, the first track is played once the service and the playlist are both ready; it is
 * reset after one use.
 */
private boolean resumeFromStart;
/**
 * Index of the track taken from the launch intent to play automatically, or -1 for none; it is
 * cleared after one attempt so the track is not replayed.
 */
private int autoPlayTrack = -1;

/**
 * Refreshed from PodcastPreferences on each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

/**
 * These group ids tag context menu items. Ids 1 to 3 also serve as permission request codes, so
 * onRequestPermissionsResult can tell which sound type to set.
 */
private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
private static final int NOTIFICATION_SOUND_CONTEXT_GROUP_ID = 2;
private static final int ALARM_SOUND_CONTEXT_GROUP_ID = 3;
private static final int SHARE_TRACK_CONTEXT_GROUP_ID = 4;
private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;

/**
 * Switches for which context-menu actions are offered; each one is also checked again when its
 * item is selected.
 */
private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;

/**
 * Flips on every blinker tick, which alternates the current-time label between visible and
 * invisible.
 */
private boolean blinkVisible = false;

/**
 * Created while the activity is constructed, so the runnables posted to it run on the main thread,
 * which the dialog and view updates require.
 */
private final Handler handler = new Handler();

/**
 * Holds the display rotation recorded in onCreate, or -1 before it is read.
 */
private int displayRotation = -1;

/**
 * Ids for managed dialogs: DIALOG_TRACK_INFO shows the details, and DIALOG_TRACK_FETCH is the
 * progress dialog shown while they are fetched.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_TRACK_FETCH = 3;

/**
 * The track-info text fields are filled by showTrackInfo and the info callbacks, written out in
 * onSaveInstanceState, and read back in onCreate so the dialog survives recreation.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The track whose info is being fetched. A non-null value restored in onCreate counts as a
 * track-info dialog to bring back.
 */
AudioItem pendingItem;
/**
 * The running info task, kept so that cancelling the progress dialog or destroying the activity
 * can stop it.
 */
TrackInfoTask currentTask;
/**
 * Holds the last stream URL whose status page failed to parse. It is volatile so that a write made
 * on another thread is visible to later reads on the main thread.
 */
volatile String lastBadHtml;
private View trackInfoView;
/**
 * True while the track-info dialog is up; the dialog's OK and cancel listeners set it back to
 * false.
 */
boolean showingTrackInfo;
/**
 * Vertical scroll of the description in the info dialog, restored with a posted scrollTo after the
 * dialog is prepared.
 */
int trackInfoScrollY;

/**
 * Set to null when the cache service disconnects.
 */
private MetadataTask metadataTask;

/**
 * Reacts to the playback service binding: it refreshes the UI, reconciles the screen's playlist
 * with the service's playlist, and then runs any pending auto-play.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is taken from the binder's serviceRef; later steps test audioService for
            // null instead of assuming the lookup succeeded.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled, so the seek bar and buttons
            // reflect whatever the service was already doing.
            refreshPlaybackUi();

            // A service found paused on this playlist restarts the blinking time display that
            // onStart could not start without the service.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // When the service has a non-empty list that matches, the service's instance is
                // adopted so both sides share the same object. A non-empty list that does not
                // match is left alone, and the service keeps playing it.
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.matches(playingPlaylist)) {
                        // Service has a usable playlist.
                        playlist = playingPlaylist;
                        // The start position is reset and auto-resume is turned off, so the
                        // adopted playlist does not resume on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play; hand it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play track takes priority over resumeFromStart. Both flags are
                // cleared afterwards so that a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            // The icons are refreshed after the playlist may have been replaced, so they match the
            // saved modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            serviceBound = false;
        }
};

/**
 * When the cache service connects, it is stored and then passed the two cache file names, first to
 * switchToCache and then to requestMergeAndDelete.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio89686_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The metadata task is dropped with the connection so that no stale task is reused
            // afterwards.
            metadataTask = null;
        }
    };

/**
 * Each run flips the current-time label's visibility; stopBlinking stops the blinker and forces
 * the label back to visible.
 */
private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                       : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

/**
 * Polls the service position about once a second. It reposts itself only while the service reports
 * that it is playing, so the loop ends on its own after a pause or stop.
 */
private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known, so the label falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

private static boolean isExternalStorageMounted() {
    String s = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(s);
}

/**
 * Maps a RingtoneManager type to its display label; any other type throws
 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm types.
 */
private String getRingtoneTypeLabel(int ringtoneType) {
    int id;
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(id);
}

/**
 * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE; when the manager is
 * unavailable the device is assumed to have a radio.
 */
private boolean hasCellularRadio() {
    boolean hasCellular = true;    // If we can't tell, assume it has one.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
        int type = tm.getPhoneType();
        if (type == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
    }
    return hasCellular;
}

/**
 * Reuses a single Toast, so a new message replaces the one on screen instead of queuing behind it.
 * Null or empty messages are ignored.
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
 * Mirrors the last text put in the title view. Comparing it with the no_track string tells whether
 * a real title or a status message is showing, and it is saved in the instance state.
 */
private String statusText;

/**
 * The view lookup is cached. The text is recorded in statusText even when the view cannot be found
 * yet.
 */
private void setTrackTitleText(String text) {
    statusText = text;
    if (titleView == null) {
        titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
        titleView.setText(text);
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

/**
 * Write-settings permission exists only from API 23 (M) onward, so older devices always return
 * true here.
 */
private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
           Settings.System.canWrite(this);
}

/**
 * Stores the request as pending, then either asks for storage permission (with an explanation
 * first when Android recommends one) or, when the permission is already granted, sets the sound
 * right away and clears the pending state.
 */
private void requestStoragePermissionThenSet(final int type, final int itemIndex) {
    pendingType = type;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
        // With a rationale, the request is only sent after OK. Negative, other buttons and cancel
        // all clear the pending state so a stale request cannot fire later.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before asking for it.
            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is passed as the request code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio89686.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
            );
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
        }
    } else {
        // Permission has already been granted
        switch (type) {
            case RINGTONE_CONTEXT_GROUP_ID:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_CONTEXT_GROUP_ID:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_CONTEXT_GROUP_ID:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }
}

/**
 * Asks the user to grant write-settings access through the system screen. The answer comes back in
 * onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST, which then continues with the
 * storage-permission step using the pending fields saved here.
 */
private void requestSettingsPermissionThenSet(final int type, final int itemIndex) {
    pendingType = type;
    pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
}

/**
 * Builds the share text for a track. Example: title "Intro", album "Live", artist "Band", empty
 * year and a URL item give "Intro (Live, Band) " followed by the uri, wrapped in the listening_to
 * string. With no title, the uri is used instead, or an empty string if there is no uri.
 */
private String buildNowPlayingText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
        String title = audioItem.title;
        if (title == null || title.length() <= 0) {
            // Use the track's URI if there is no title.
            String fileName = audioItem.uri;
            if (fileName != null && fileName.length() > 0) {
                text = audioItem.uri;
            }
        } else {
            // Add album, artist, shoutcast title, if available.
            String album = audioItem.album;
            String artist = audioItem.artist;
            // Note that the third bracketed value is read from audioItem.year.
            String shoutcast = audioItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
            // Parts are joined with ", " in album, artist, year order, and empty parts are
            // skipped; a title with none of them gets no brackets.
            if (hasAlbum || hasArtist || hasShoutcast) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    title += shoutcast;
                }
                title += ")";
            }
            if (audioItem.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            text = title;
        }
    }
    return getString(R.string.listening_to, text);
}

/**
 * Asks Audio89686_PlaylistManager to load the saved playlist file, passing the maximum age in
 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
 */
private void loadPlaylistService(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.obvavik.shelat.Audio89686.PlaylistManager.action.LOAD",
                               null, this, Audio89686_PlaylistManager.class);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        Audio89686_PLAYLIST_FILENAME);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(intent);
}

/**
 * Clears the fetch state right away, on whatever thread the task callback runs, and then builds
 * and shows the info dialog on the main thread through the handler.
 */
private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Show track info on main thread.
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_FETCH);
                String separator = System.getProperty("line.separator");
                // The comparison with TrackInfo2.empty() is by reference, so only that exact
                // instance counts as "no info".
                if (info != null && info != TrackInfo2.empty()) {
                    // Example: item title "Station" and song title "Tune" produce "Station", two
                    // line separators, then "Tune"; an empty song title leaves just the item
                    // title.
                    trackInfoTitle = (info.getSongTitle().length() > 0) ?
                        item.title + separator + separator + info.getSongTitle() : item.title;
                    String status =
                        getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast =
                        status + separator +
                        getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + separator +
                        getString(R.string.metadata_bitrate,
                                  info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked here; onTrackInfo sets a tagged track's
                // afterwards.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll position is reset to the top for each newly shown track.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.uri);
            }
        });
    }
}

/**
 * True only for a non-null source that differs from the last URL recorded as bad; the fetch dialog
 * uses it to skip stream pages that already failed to parse.
 */
private boolean differsFromLastBadHtml(String streamSource) {
    return streamSource != null && !streamSource.equals(lastBadHtml);
}

/**
 * True only when the cache service is bound, the key is non-empty, and the file at the service's
 * path for that key exists.
 */
private boolean isCacheFilePresent(String key) {
    return audioCacheService != null && key != null && key.length() > 0
            && new File(audioCacheService.getPath(key)).exists();
}

/**
 * Both buttons share one click listener, which tells them apart by the which argument; dismissing
 * the dialog without a button goes to the cancel listener instead.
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
 * SEQUENTIAL and unknown modes get the shuffle icon in the secondary color. SHUFFLE only switches
 * to the primary color and keeps whatever drawable is already set.
 */
private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Applies the mode to the local playlist and then to the service's playlist, refreshes the icon,
 * saves the mode and optionally shows a toast. Turning shuffle on reshuffles the local list.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        // If we've changed back to shuffle mode, re-shuffle the list.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        // If we've changed back to shuffle mode, re-shuffle the list.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's copy is reshuffled only when hasSameOrder against the local playlist
            // is false; with no local playlist, sameContents is false and it is always reshuffled.
            boolean sameContents = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
            if (!sameContents) {
                servicePlaylist.shuffle();
            }
        }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
            ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
            // commit writes synchronously, so the saved mode is already in place when
            // getShuffleMode next reads it.
            ed.commit();
        }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
        showToast(toastMessage);
    }
}

/**
 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
 * in the primary and secondary colors respectively.
 */
private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * The mode goes to the service before the local playlist, and is then saved under REPEAT_MODE_KEY
 * so getRepeatMode returns it from now on.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
        playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
            ed.putString(REPEAT_MODE_KEY, repeatMode.name());
            ed.commit();
        }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
        showToast(toastMessage);
    }
}

private Toast toast = null;

@Override
public void onClick(View view) {
    // A null view is ignored, since there is no id to dispatch on.
    if (view == null) {
        return;
    }
    int viewId = view.getId();
    // Play hands the local playlist to the service and starts it at the playlist's current index,
    // or at 0 when there is no playlist. It does nothing until the service is bound.
    if (viewId == R.id.play) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra(
                "com.obvavik.shelat.extra.PLAYER_TYPE",
                0);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio89686");
        }
    } else if (viewId == R.id.pause) {
        if (audioService != null) {
            Intent pausePlayIntent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
            startService(pausePlayIntent);
        }
    } else if (viewId == R.id.stop) {
        if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
            startService(stopIntent);
        }
    } else if (viewId == R.id.prev) {
        // When the service is playing this playlist, the service moves to the previous track;
        // otherwise only the local index moves and the list redraws to show the new current row.
        if (isPlayingThisPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
            startService(prevIntent);
        } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
        }
    } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(nextIntent);
        } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
        }
    } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL, including future
        // ones, switches shuffle off.
        Playlist.ShuffleMode mode = getShuffleMode();
        switch (mode) {
            case SEQUENTIAL:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case SHUFFLE:
            default:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
        }
    } else if (viewId == R.id.indicator_repeat) {
        // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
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
        }
    }
}

/**
 * Builds the menu only for a valid index. The track index goes into each item id and the action
 * into its group id, and onContextItemSelected reads both back.
 */
@Override
public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_CONTEXT_GROUP_ID, itemIndex, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option appears only on devices with a cellular radio; the other sound types
        // need only their own switch.
        if (ringtoneEnabled && hasCellularRadio()) {
            contextMenu.add(RINGTONE_CONTEXT_GROUP_ID, itemIndex, 0,
                            R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_SOUND_CONTEXT_GROUP_ID, itemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_SOUND_CONTEXT_GROUP_ID, itemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(SHARE_TRACK_CONTEXT_GROUP_ID, itemIndex, 0,
                            R.string.audio_context_menu_share);
        }
    }
}

@Override
public void onItemClick(int index) {
    // Negative indexes are ignored, since they cannot name a row.
    if (index < 0) {
        return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio89686");
}

private SharedPreferences getPrefs() {
    return getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
}

/**
 * Returns the saved repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if the
 * stored name is not a RepeatMode constant.
 */
private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null) ?
        Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
}

private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null) ?
        Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
}

/**
 * Reads the saved preference first. Because the preference read already supplies a default, the
 * playlist, service and OFF fallbacks apply only when no preferences object is available.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
    }
    return repeatMode;
}

/**
 * Same lookup order as getRepeatMode: the saved preference, then the playlist, then the service,
 * then SEQUENTIAL.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return shuffleMode;
}

/**
 * Uses the activity's private getPreferences store rather than SHARED_PREFERENCES, and scrolls to
 * the saved first row, or to 0 when none is saved.
 */
private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
}

private void saveScrollPosition() {
    if (layoutManager == null) {
        return;
    }
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
    // an empty list or one tall partial row, and that case is stored as 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
        listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
            String key = "listIndex";
            ed.putInt(key, listIndex);
            // Along with the scroll index, the playlist's player state name and current track
            // index are saved when a playlist exists.
            if (playlist != null) {
                String stateKey = "playerState";
                ed.putString(stateKey, playlist.playerState.name());
                String trackKey = "currentTrack";
                ed.putInt(trackKey, playlist.getCurrentIndex());
            }
            ed.commit();
        }
    }
}

/**
 * True only when both the service and a local playlist exist and the service's playlist matches
 * the local one; most controls use this to decide between commanding the service and moving the
 * local index only.
 */
private boolean isPlayingThisPlaylist() {
    return audioService != null &&
           playlist != null  &&
           playlist.matches(audioService.getPlaylist());
}

/**
 * Sets the current index locally even without a service, then, if the adapter has an item there
 * and the service exists, hands over the playlist and sends a play intent for that index.
 * recyclerView must already be set by onCreate.
 */
private void playTrack(int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(index) : null);
    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(
            audioService.getPlayAction(),
            null,
            this, audioService.getClass());
        playIntent.putExtra(
            "com.obvavik.shelat.extra.TRACK_INDEX",
            index);
        startService(playIntent);
        // Re-retrieve the title view the next time it's needed.
        titleView = null;
        // Wait until the service has been bound to try to update play status.
        if (!serviceBound) {
            // When the service is not bound yet, bindService is called with the same play intent
            // and serviceConnection refreshes the UI on connect; otherwise the UI refreshes at
            // once.
            serviceStarting = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }
}

// Adopts the service's current track position in the new playlist and hands it to the service.
private void mergeWithServicePlaylist(Playlist newPlaylist) {
    // When the service's list equals the current playlist, no index is reconciled and only the
    // player state is copied. When it neither equals the current list nor matches newPlaylist, the
    // method returns without handing anything to the service.
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int playingTrack = servicePlaylist.getCurrentIndex();
                // If the service has no valid index, or its item there is not the one actually
                // playing, the playing item is looked up in the new list, first by item and then
                // by URI. Example: index -1 with the playing item's URI at position 2 of the new
                // list sets the current index to 2.
                if (playingTrack == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(playingTrack),
                                       audioService.getCurrentItem())) {
                    // Try to find playing track in the new playlist.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        playingTrack = newPlaylist.indexOf(playingItem);
                        if (playingTrack == -1) {
                            playingTrack = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    } else {
                        playingTrack = -1;
                    }
                }
                // An index that was not found (-1) or is out of range is skipped, leaving the new
                // playlist's own current index in place.
                if (newPlaylist.isValidIndex(playingTrack)) {
                    newPlaylist.setCurrentIndex(playingTrack);
                }
            }
            // The new playlist takes the service's playback state so the rows can show playing or
            // paused correctly.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
}

@Override
protected void onToolbarSwatchReady(int swatch, int fontColor) {
    // A swatch of -1 means none is available, so the controls keep their background; the font
    // colors are still applied.
    if (swatch != -1) {
        toolbarColor = swatch;
        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
        }
    }
    applyThemeColors(fontColor);
}

/**
 * Resolves the primary color, from the caller or from the toolbar theme's primary text color when
 * -1 is passed, and derives the secondary color from the theme. It then tints the buttons and time
 * labels with the primary color and the shuffle and repeat indicators with the secondary color.
 */
private void applyThemeColors(int fontColor) {
    int themeId;
    if (fontColor == -1) {
        themeId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        // If the theme attribute cannot be resolved, primaryColor keeps its previous value, which
        // starts as 0xdfffffff.
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            fontColor =
                ThemeUtils.getPrimaryTextColor(themedContext);
            primaryColor = fontColor;
        }
    } else {
        primaryColor = fontColor;
    }
    secondaryColor = primaryColor;
    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
    }
    ImageView playButtonImage = (ImageView)findViewById(R.id.play);
    if (playButtonImage != null) {
        playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
    if (pauseButtonImage != null) {
        pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
        trackTitleView.setTextColor(primaryColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
        currentTimeView.setTextColor(primaryColor);
    }
    ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
    if (prevButtonImage != null) {
        prevButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
    if (nextButtonImage != null) {
        nextButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicatorImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorImage != null) {
        shuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicatorImage!= null) {
        repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
        totalTimeView.setTextColor(primaryColor);
    }
}

@Override
public void onCreate(Bundle savedInstanceState) {
    // The order matters: the base setup and the control views come first, then the list, then the
    // restored state, and the playlist load last, because loading can refresh the list view and
    // needs recyclerView to exist.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio89686_activity_title);

    // The controls layout is inflated from a stub. setInflatedId(View.NO_ID) keeps the inflated
    // root's own id, so later lookups of R.id.music_controls find the inflated LinearLayout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
        shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
        repeatIndicator.setOnClickListener(this);
    }

    // recyclerView is dereferenced directly from here on, so the layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
        appNameResId = AppUtils.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // Restores the permission request, track-info dialog and refresh state that
    // onSaveInstanceState wrote.
    if (savedInstanceState != null) {
        pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        pendingType = savedInstanceState.getInt("PendingType", -1);
        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoringTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        // An info fetch that was interrupted by recreation also counts as restoring track info,
        // which affects the playlist age requested below.
        if (pendingItem != null) {
            restoringTrackInfo = true;
        }
        trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);
        String status = savedInstanceState.getString("StatusText");
        if (status != null) {
            setTrackTitleText(status);
        }
        startProgressWhenReady =
            savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
        needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
        restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
        // The auto-play track is taken only on a fresh start; after recreation it stays -1, so a
        // rotation does not restart playback.
        autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        intent.getBooleanExtra("fromNotification", false);
    }
    resumeFromStart = false;
    // While the manager is still loading, no new load is started. On a fresh start the expandable
    // flag is computed here, and the spinner is shown if the manager is expanding.
    if (Audio89686_PlaylistManager.isLoading(this)) {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio89686_track_types, R.array.Audio89686_track_files);
            needRefreshAction = playlistExpandable;
        }
        if (Audio89686_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
        }
    } else {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio89686_track_types, R.array.Audio89686_track_files);
        if (playlistExpandable) {
            needRefreshAction = true;
            // Passes 0 instead of one day when track info is being shown or restored; otherwise
            // loads with a maximum age of one day.
            long playlistAgeMilliseconds =
                (showingTrackInfo || restoringTrackInfo) ? 0L :
                    DateUtils.DAY_IN_MILLIS;
            loadPlaylistService(playlistAgeMilliseconds);
        } else {
            // Build the playlist directly from the track resources.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio89686/playlist_32";
            builder = builder.fromResources(this,
                        R.array.Audio89686_track_files,
                        R.array.Audio89686_track_titles,
                        R.array.Audio89686_track_descriptions,
                        R.array.Audio89686_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
        }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
    if (display != null) {
        displayRotation = display.getRotation();
    }

    // Called with -1 so the toolbar theme's text color is used until onToolbarSwatchReady supplies
    // a real one.
    applyThemeColors(-1);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
}

/**
 * Creates the adapter the first time and later only swaps in the playlist, restores the scroll
 * position, and then runs any pending auto-play or resume.
 */
private void refreshPlaylistView() {
    if (recyclerView == null) {
        return;
    }
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this,
            playlist, R.layout.audio_list_row_audio89686));
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis = playlist.matches(servicePlaylist);
            // Auto-play starts the track only when the service is stopped, or paused on a
            // different playlist; a pause on this list is left alone. The request is cleared
            // whether or not it played.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingThis)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (resumeFromStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play nor resume pending, there is nothing more to do.
                return;
            }
        }
        resumeFromStart = false;
    }
}

private void updatePlayPauseButtons(boolean isPlaying) {
    // Shows pause only when the service is playing this playlist; for any other playlist, play is
    // shown even while audio is running.
    final boolean playing = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        if (playing) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * The seek bar is looked up on each call, since onStop clears it. The controls are enabled and
 * filled from the service only when it is playing this playlist; otherwise everything is reset to
 * the "no track" state.
 */
private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Not necessarily actually playing, e.g., when Paused.
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is missing or shows no_track, so an error or
                // status message already on screen survives a refresh.
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitleText(trackTitle);
                }
                String timeString;
                final int MISSING_TIME = -1;
                int time = audioService.getPosition();
                if (time != MISSING_TIME) {
                    seekBar.setProgress(time);
                    timeString = TimeFormatter.format(time);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                time = audioService.getDuration();
                if (time != MISSING_TIME) {
                    timeString = TimeFormatter.format(time);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);
                // The polling loop starts only while playing; progressUpdater reposts itself from
                // then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only when the service is
                        // playing this playlist; the time label follows the thumb either way.
                        if (fromUser) {
                            // Tell the service, then update the UI.
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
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
            String text = getString(R.string.no_track);
            setTrackTitleText(text);
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

@Override
protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id and reused until removeDialog is called; their
    // contents are filled in onPrepareDialog.
    Dialog dialog = null;
    switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_TRACK_FETCH:
            // The indeterminate progress dialog for a fetch. Cancelling it stops the running task,
            // forgets the pending item and removes the dialog, so the next fetch builds a fresh
            // one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_FETCH);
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
    // Runs on each showDialog, so the track info is rebuilt from the fields every time, and the
    // fetch case starts a new task every time.
    super.onPrepareDialog(id, dialog);
    switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section (title, artist, album, year, status text, description) is shown with
            // its heading and divider only when its text is non-empty; empty sections are hidden
            // with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleTextString =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleTextString);
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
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
                } else {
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

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the fetch that fits the item: stream status for live streams not yet marked bad,
        // asset tags for assets, and stream tags otherwise. Each path eventually calls
        // showTrackInfo, which removes this dialog.
        case DIALOG_TRACK_FETCH:
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL is already recorded as bad skips the network request
                    // and shows the basic info straight away.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener streamInfoHandler =
                            new Downloader.DownloadListener() {
                                @Override
                                public final void onDownloaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                                @Override
                                public final void onError(String url, int code) {
                                    // A missing status page or unparsable HTML records the URL, so
                                    // later requests for that stream skip the fetch.
                                    pendingItem = null;
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                        StreamInfoTask2 streamInfoTask =
                            new StreamInfoTask2(streamInfoHandler);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback trackInfoHandler =
                    new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // The basic dialog is posted first; that runnable blanks artist, album
                            // and year. This second post runs after it on the same handler, so the
                            // tag values it writes are not overwritten, and the dialog is rebuilt
                            // to show them.
                            showTrackInfo(item, TrackInfo2.empty());
                            if (trackInfo != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        removeDialog(DIALOG_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask =
                        new AssetInfoTask(trackInfoHandler);
                    currentTask = assetInfoTask;
                    try {
                        String assetFilePath = item.uri;
                        String folderPath = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when there is one.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folderPath != null && !"".equals(folderPath)) {
                            assetFilePath = folderPath + "/" + assetFilePath;
                        }
                        AssetFileDescriptor afd =
                                getAssets().openFd(assetFilePath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_FETCH);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask =
                    new StreamInfoTask(trackInfoHandler);
                currentTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_FETCH);
                            Toast.makeText(Audio89686.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareMenuItem;
    // When sharing is enabled, the share item is forced onto the action bar with the share icon;
    // otherwise it is removed from the menu.
    if (shareMenuEnabled) {
        shareMenuItem = menu.findItem(R.id.share);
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
    // The refresh item is kept only for expandable playlists. A spinner that was requested before
    // the menu existed is started now that the item can be found.
    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshSpinner();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
}

private SetRingtoneReceiver setRingtoneReceiver;

private LocalBroadcastManager localBroadcastManager;

/**
 * Registered in onStart for the ringtone-set and error broadcasts and unregistered in onStop.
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
 * Handles the playlist manager's results: loaded and expanded playlists replace the local one, a
 * missing saved playlist triggers an expansion, and an expansion error stops the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, because it compares the service's list
            // with the old local playlist. Example: with a bound service whose playlist matches
            // the old one, the new list is handed to the service below.
            boolean reloading = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().matches(playlist));
            // The modes are read from the preferences before the swap and applied to the loaded
            // list, so a reload keeps the user's shuffle and repeat choice.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio89686_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Merging runs before the view refresh so that the list shows the service's
                // playing track as current.
                mergeWithServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // Saves the freshly loaded playlist through the manager, after the modes and the
                // merged index have been applied.
                savePlaylist();
                if (reloading) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                // Update status, including blinking if paused.
                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
        } else if ("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so one is built by expansion; its result arrives as
            // PLAYLIST_EXPANDED.
            expandPlaylist();
        } else if ("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same replacement as for a loaded playlist, except that no save is made here, since
            // expandPlaylist already asks the manager to save after expanding.
            boolean reloading = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio89686_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                mergeWithServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                if (reloading) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
            }
            stopRefreshSpinner();
        } else if ("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra(
                                      "com.obvavik.shelat.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING needs handling, by stopping the
                // spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

private PlaylistManagerReceiver playlistManagerReceiver;

public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are ignored unless the service is playing this screen's playlist, so another
        // list's playback does not change these controls.
        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        if (!isPlayingThisPlaylist) {
            return;
        }
        if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
            intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

            switch (state) {
                // Preparing already shows the pause button and resets the position, so the
                // controls look active before audio starts.
                case Preparing:
                    if (audioService != null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // A pause keeps the position on screen and starts blinking the time instead of
                // resetting it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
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
                    stopBlinking();

                    // On stop, a real title is cleared, while the no_track text is left as it is.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
            }
            // Show current item.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra(
                        "com.obvavik.shelat.extra.SEEK_POSITION",
                        0);
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
            }
        } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra(
                                    "com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
            // Empty text falls back to no_track. While the service is stopped and the title shows
            // something other than no_track, the new text is blanked instead, keeping the title
            // cleared.
            if (title == null || title.length() == 0) {
                title = getString(R.string.no_track);
            } else {
                // While stopped, keep the title cleared if a status message was shown.
                if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
            }
            setTrackTitleText(title);
        } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra(
                                            "com.obvavik.shelat.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                // Error messages are shown in the title area; a broadcast without a message leaves
                // the title unchanged.
                setTrackTitleText(errorMessage);
            }
        }
    }
}

private AudioServiceReceiver audioServiceReceiver;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

// Reconciles the cache service's state with the playlist and the playing track.
final class CacheSyncTask extends AsyncTask {
    Audio89686 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Walks every playlist row and makes the cache service's records agree with what is on
        // disk and what the service is playing. It returns whether any record changed so that
        // onPostExecute can redraw. The loop stops early when the task is cancelled.
        Playlist currentPlaylist = activity.playlist;
        boolean changed = false;
        if (currentPlaylist != null && activity.audioCacheService != null) {
            // Cache files count as readable only when NetworkState.isWifi() is true, and queued
            // downloads start only when NetworkState.isOnline() is true.
            boolean canReadCache = NetworkState.isWifi();
            boolean canDownload = NetworkState.isOnline();
            if (activity.audioService != null) {
                boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is playing another list, AudioItem.empty() stands in as the
                // current item, so no row of this playlist matches it.
                AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry whose file cannot be read or is missing is marked as
                            // not downloaded.
                            if (cacheItem.pinned) {
                                if (!(canReadCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canReadCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading when online, but only for
                            // downloadable items that are not live streams.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED when paused; any other state leaves the
                        // entry untouched.
                        if (playingThis && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setState(uri, newState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service, only the pinned and downloaded reconciliation runs;
                // no row gets a playing or paused state.
                int size = activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (canReadCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canReadCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
        }
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Redraws only when the pass changed something and was not cancelled, and the list still
        // exists.
        if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

@Override
public void onResume() {
    super.onResume();
}

@Override
public void onPause() {
    super.onPause();
    // The scroll position and player state are saved each time the screen leaves the foreground.
    saveScrollPosition();
    retainingConfig = false;
}

@Override
public void onStart() {
    super.onStart();

    // The player type is re-read on each start, so a preference change made elsewhere takes
    // effect.
    playerType = PodcastPreferences.getPlayerType(this);
    // Both services are bound together, and only once: serviceStarting blocks a second bind until
    // the connection arrives or onStop resets it.
    if (!serviceBound) {
        if (!serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra(
                "com.obvavik.shelat.extra.PLAYER_TYPE",
                0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Each receiver is created and registered only when its field is null, so a start without a
    // matching stop does not register it twice; onStop unregisters each one and sets it back to
    // null.
    if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
        filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
        filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
        filter.addAction("com.obvavik.shelat.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }
    if (setRingtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }
    if (playlistManagerReceiver == null) {
        IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.obvavik.shelat.Audio89686.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }
    // Brings the controls up to date with whatever is already known; the full state follows when
    // the service connects.
    refreshPlaybackUi();
}

@Override
public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving.
    if (playlistExpandable) {
        if (!Audio89686_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
    }

    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // Unbinds only when a bind was made, since unbinding a connection that was never bound throws
    // IllegalArgumentException. Both connections are released together because onStart binds them
    // together.
    if (serviceBound || serviceStarting) {
        unbindService(serviceConnection);
        unbindService(cacheConnection);
        cacheBound = false;
        serviceBound = false;
        serviceStarting = false;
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
    // The cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
}

@Override
public void onDestroy() {
    // The blinker and any info fetch are stopped before teardown so that no callbacks reach a
    // destroyed activity.
    blinker.stop();
    if (currentTask != null) {
        currentTask.cancel(true);
        currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
}

/**
 * The playlist is handed to the manager's static holder before the SAVE intent starts, because the
 * manager saves the list from that holder.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.obvavik.shelat.Audio89686.PlaylistManager.action.SAVE",
                               null, this, Audio89686_PlaylistManager.class);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        Audio89686_PLAYLIST_FILENAME);
    Audio89686_PlaylistManager.setPlaylist(playlist);
    startService(intent);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the scroll position first, then starts an expansion that shows the spinner
        // until it finishes.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio89686");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String shareTitle = "";
            // Prefers the service's now-playing text and adds the current item's URL. Example:
            // "Song" with URL item "u" shares the listening_to text for "Song", then a space and
            // "u".
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    shareTitle = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing else to say, the share text names the app.
            if (shareTitle.length() == 0) {
                shareTitle = getString(R.string.listening_to,
                                       AppUtils.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
    }
    return handled || super.onOptionsItemSelected(item);
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Items with id -1 carry no track index, so they go to the base class.
    if (itemId == -1) {
        return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
        case TRACK_INFO_CONTEXT_GROUP_ID:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_FETCH);
                }
            }
            break;
        case RINGTONE_CONTEXT_GROUP_ID:
            if (ringtoneEnabled) {
                // On devices that need it, the write-settings permission is obtained first; the
                // storage permission is requested only after that.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(RINGTONE_CONTEXT_GROUP_ID, itemId);
                } else {
                    requestSettingsPermissionThenSet(RINGTONE_CONTEXT_GROUP_ID, itemId);
                }
            }
            break;
        case NOTIFICATION_SOUND_CONTEXT_GROUP_ID:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(NOTIFICATION_SOUND_CONTEXT_GROUP_ID, itemId);
                } else {
                    requestSettingsPermissionThenSet(NOTIFICATION_SOUND_CONTEXT_GROUP_ID, itemId);
                }
            }
            break;
        case ALARM_SOUND_CONTEXT_GROUP_ID:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(ALARM_SOUND_CONTEXT_GROUP_ID, itemId);
                } else {
                    requestSettingsPermissionThenSet(ALARM_SOUND_CONTEXT_GROUP_ID, itemId);
                }
            }
            break;
        case SHARE_TRACK_CONTEXT_GROUP_ID:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Shares the selected row's description, falling back to the app name if
                        // that text comes out empty.
                        String trackString = buildNowPlayingText(audioItem);
                        if (trackString.length() == 0) {
                            trackString = getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackString);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Downloads a track and plays it when the download completes. A PendingIntent carrying the
        // play intent, with the playlist id, the manager prefix and a load PendingIntent, is
        // passed to the cache service, or sent in a DOWNLOAD intent when the cache service is not
        // bound.
        case 11:
            // Download the track and play it once it is cached.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own IdGenerator request code, so the play and
                    // load PendingIntents are not merged with earlier ones that have the same
                    // intent.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio89686_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio89686_PlaylistManager.buildLoadIntent(this,
                            Audio89686_PLAYLIST_FILENAME);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio89686");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only: the cache service does it directly when bound; otherwise a DOWNLOAD
        // intent with autoplay false is sent.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the selection is still reported as
        // handled.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio89686");
            break;
        // Pause acts only when the selected row is the service's current track of this playlist; a
        // pause request for any other row is ignored.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        // Stop follows the same rule as pause: the selected row must be the service's current
        // track of this playlist.
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            // Rewind the track to its beginning.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the playing track, the service seeks to 0 and the cached progress is
                // cleared; for another track, only the cached progress is cleared, and only when
                // the cache service is bound.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
        // Delete goes to the cache service directly when bound, or is sent as a DELETE intent when
        // it is not.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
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

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
    savedInstanceState.putInt("PendingType", pendingType);
    if (pendingItem != null) {
        savedInstanceState.putParcelable(
            "GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean(
        "ShowingTrackInfo", showingTrackInfo);
    // The info scroll position is read only while the dialog is up; otherwise no scroll key is
    // saved, and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
        final ScrollView scrollView = (ScrollView)
            trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            int y = scrollView.getScrollY();

            trackInfoScrollY = y;

            savedInstanceState.putInt(
                "TrackInfoScrollY", trackInfoScrollY);
        }
    }

    savedInstanceState.putString(
                "TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString(
                "TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString(
                "TrackInfoYear", trackInfoYear);
    savedInstanceState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString(
                "TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction",
                                  needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable",
                                  playlistExpandable);
    // The title text is saved so that onCreate can put back a status or error message after
    // recreation.
    savedInstanceState.putString("StatusText", statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onRestart() {
    super.onRestart();
    // Only expandable playlists depend on the manager's state. An EXPANDED status leads to another
    // expansion, and SAVED leads to a load that accepts files up to a day old.
    if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Audio89686_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylistService(DateUtils.DAY_IN_MILLIS);
        }
    }
}

/**
 * Seeds the manager with a playlist shell carrying the id, modes and owner, then starts an EXPAND
 * with the track resource arrays and a request to save afterwards. The result arrives as
 * PLAYLIST_EXPANDED or ERROR.
 */
private void expandPlaylist() {
    Intent intent = new Intent("com.obvavik.shelat.Audio89686.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(),
                               Audio89686_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio89686/playlist_32";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio89686_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio89686_track_files);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio89686_track_titles);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio89686_track_descriptions);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio89686_track_types);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        Audio89686_PLAYLIST_FILENAME);
    intent.putExtra(
        "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshSpinner();
}

// If the refresh menu item isn't there yet, the spinner starts once the menu is created.
private void startRefreshSpinner() {
    boolean setWhenReady = false;
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    } else {
        setWhenReady = true;
    }
    // The flag is cleared when the action view was set directly, so onCreateOptionsMenu does not
    // start it a second time.
    startProgressWhenReady = setWhenReady;
}

/**
 * Clears both the action view and any deferred start request, so a spinner cannot appear after the
 * refresh has finished.
 */
private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    startProgressWhenReady = false;
}

/**
 * Checks in order that storage is mounted, the index is valid, the item is not a live stream, and
 * that a cellular radio is present when a ringtone is requested. It then passes the item, the
 * playlist folder and the type to SetRingtoneService; each failed check shows a toast.
 */
private void setTrackAsRingtone(int itemIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeLabel(ringtoneType)),
            Toast.LENGTH_LONG)
            .show();
        return;
    }
    String audioFolderPath = null;
    if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
                return;
            } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
                return;
            }
            Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra(
                "com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM",
                audioItem);
            audioFolderPath = playlist.folder;
            setRingtoneIntent.putExtra(
                "com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
                audioFolderPath);
            setRingtoneIntent.putExtra(
                "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG)
                .show();
        }
    } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
    }
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Coming back from the write-settings screen, a granted permission continues with the pending
    // request through the storage check; a refusal drops the request.
    if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
        if (canWriteSettings()) {
            if (pendingType != -1 && pendingItemIndex != -1) {
                requestStoragePermissionThenSet(pendingType,
                                                pendingItemIndex);
            }
        } else {
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Does nothing until the time view has been looked up. After stopping the blinker, the label is
 * forced visible so it does not stay hidden mid-blink.
 */
private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

/**
 * The view lookup is cached; onStop does not clear this one.
 */
private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(s);
    }
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause sets it back
    // to false.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
 * opens, so the checks follow changes made with the indicator buttons.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem =
        menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
        SubMenu shuffleModeSubMenu =
                    shuffleModeItem.getSubMenu();
        if (shuffleModeSubMenu != null) {
            int item;
            Playlist.ShuffleMode shuffleMode =
                                        getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                item = R.id.shuffle_mode_off;
            } else {
                item = R.id.shuffle_mode_on;
            }
            MenuItem menuItem =
                shuffleModeSubMenu.findItem(item);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }
    MenuItem repeatModeItem =
        menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
        SubMenu repeatModeSubMenu =
                    repeatModeItem.getSubMenu();
        if (repeatModeSubMenu != null) {
            int item = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    item = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    item = R.id.repeat_mode_all;
                    break;
                default:
                    item = R.id.repeat_mode_off;
                    break;
            }
            MenuItem menuItem =
                repeatModeSubMenu.findItem(item);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults) {
    // The request code is the ringtone context group id passed when asking. An empty result array
    // means the request was cancelled, and the sound is set only when the first result is granted.
    switch (requestCode) {
        case RINGTONE_CONTEXT_GROUP_ID: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case NOTIFICATION_SOUND_CONTEXT_GROUP_ID: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case ALARM_SOUND_CONTEXT_GROUP_ID: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    // The pending request is cleared for every outcome, including unrelated codes passed to the
    // base class.
    pendingType = -1;
    pendingItemIndex = -1;
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
    // Supplies the screen's layout, audio_main, which must contain the controls stub and the
    // recycler view used in onCreate.
    setContentView(R.layout.audio_main);
}

}
