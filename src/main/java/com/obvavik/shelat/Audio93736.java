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
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar buttons and as the adapter's item click and
 * context menu listener, so row taps and long-press menus arrive here carrying the adapter
 * position of the row.
 */
public class Audio93736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the info fetch, and DIALOG_TRACK_INFO is the result dialog that
     * showTrackInfo opens once the data is in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request, one per sound type; each goes out through
     * requestPermissions and comes back in onRequestPermissionsResult, and is also parked in
     * pendingRequestCode while the write-settings screen is open.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, which answers through onActivityResult
     * rather than onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The menu item id carries the row position, so onContextItemSelected
     * takes the action from getGroupId and the row from getItemId; each value must stay distinct
     * from the others.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_WITH_DOWNLOAD = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLOSE = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Connection to the player service; besides storing the service it reconciles the activity's
     * playlist with the one the service already holds and starts any track that was waiting for
     * the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be a ServiceBinder; the service it refers to is
            // still null-checked below before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist work below so they show the service's
            // current state right after binding.
            updatePlaybackUi();

            if (audioService != null) {
                // A service that is paused on this playlist gets the blinking time label, the same
                // one the Paused broadcast starts, so returning to a paused track looks the same
                // as pausing it.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty service receives this playlist; a service already holding a matching
            // playlist keeps its own instance, and the activity and adapter switch to that
            // instance so both share one current index and order; a service on a different
            // playlist is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.matches(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // autoPlayTrack comes from the launching intent and is played once, then reset
                    // to -1 so refreshPlaylistView does not start it a second time;
                    // startPlayPending falls back to the first track.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayPending = false;
                    } else if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed after the playlist handoff because getShuffleMode and
            // getRepeatMode can fall back to the playlist or service modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onServiceConnected replaces it or onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service used for downloads, download state and saved playback
     * progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file name is
            // handed to requestMergeAndDelete, so that request is made against the already
            // selected cache.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio93736_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnecting also drops setupTask, so a later connection starts without it.
            cacheBound = false;
            setupTask = null;
        }
    };

    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop; a null
     * field means not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Replaced in onStart from PodcastPreferences; the service intents built here pass a player
     * type of 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBinding is true from a bindService call until onStop, and serviceBound from
     * onServiceConnected until a disconnect or onStop; onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Pending start requests consumed by onServiceConnected or refreshPlaylistView: autoPlayTrack
     * holds a row index or -1 for none, and startPlayPending asks for the first track.
     */
    private boolean startPlayPending;
    private int autoPlayTrack = -1;
    /**
     * The sound-setting request waiting on a permission step, as a MY_PERMISSIONS_REQUEST_* code
     * and a row index, or -1 for none. Both are saved in the instance state so the answer can
     * still be matched after the activity is recreated while a system screen is open.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Created with the activity on the main thread, so its posts run there; background callbacks
     * use it to reach the dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showToast, which only replaces its text, so a quick series of mode changes shows
     * one toast with the latest message instead of a queue.
     */
    private Toast toast = null;
    /**
     * The list shown by the adapter. It can be replaced by the service's matching instance in
     * onServiceConnected or by a loaded or expanded playlist from the playlist manager.
     */
    private Playlist playlist;

    /**
     * Each flag gates both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry becomes an always-shown toolbar action; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Next visibility for the current time label; the blinker flips it on every tick.
     */
    private boolean trackLabelVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resources need expanding by the playlist manager, as decided by
     * Playlist.isExpandable; it selects the load path in onCreate and enables reloading in
     * onRestart and saving in onStop. Saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * needRefreshAction keeps the refresh entry in the options menu. startProgressWhenReady
     * records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can attach it later; both survive recreation through the instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * URI of the last live stream whose info fetch failed, so the next request for it skips the
     * network. volatile makes a write from a listener callback visible to the main thread.
     */
    volatile String lastBadHtml;
    private MetadataTask setupTask;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it, and every
     * callback clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved while the dialog shows and restored by
     * a post in onPrepareDialog. showingTrackInfo is true from showTrackInfo until the dialog's OK
     * button or cancel.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Snapshot of the texts the info dialog shows, kept in fields rather than only in views so
     * onSaveInstanceState can store them and onPrepareDialog can rebuild the dialog after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched, or null. A non-null value in the saved state marks an
     * interrupted fetch, and onCreate then passes a max age of 0 if it loads the playlist.
     */
    AudioItem trackInfoItem;

    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * -1 until onCreate resolves it; used to name the app in share text when no track can be
     * described.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. Comparing it with
     * the no_track string decides whether now-playing or stop events may overwrite the title; it
     * is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Starting values only; applyToolbarColor, called at the end of onCreate and again when the
     * toolbar swatch is ready, replaces both.
     */
    private int highlightColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row that is no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // The Play event is logged under fixed category, action and label strings after the start
        // request has gone out.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93736");
    }

    /**
     * Lower-cases the fixed type name and appends a suffix, giving "audio_event" on every call.
     */
    private static String getAnalyticsEventName() {
        String activityTypeName = "Audio";
        return activityTypeName.toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name for messages; the cases are the RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values that startSetRingtone receives.
     */
    private String getSoundTypeName(int soundType) {
        int soundNameResId;
        switch (soundType) {
            case 1:
                soundNameResId = R.string.ringtone;
                break;

            case 2:
                soundNameResId = R.string.notification_sound;
                break;

            case 4:
                soundNameResId = R.string.alarm_sound;
                break;

            default:
                // Any other value is a caller error and throws instead of yielding a name.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(soundNameResId);
    }

    /**
     * Marks position as current on the local playlist, then asks the service to play it. The item
     * lookup goes through the adapter, so position is an adapter row; without an item or without a
     * service only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                // The service is handed the activity's playlist every time, with startPosition
                // reset to 0 and auto-resume turned off, so values left from an earlier request do
                // not carry over.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The play action string comes from the service itself and the track index travels
                // as an extra; startService keeps the service running independently of the
                // binding.
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the title view reference forces updatePlaybackUi to take the service's
                // now-playing text, because it replaces the title whenever titleView is null.
                titleView = null;

                // After onStop the service reference can outlive the binding, so the play intent
                // is also used to bind again; onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Checks storage, playlist and item in turn, and each failure ends with a toast. Live streams
     * are refused for every type; otherwise SetRingtoneService does the work from the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String name = getSoundTypeName(soundType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are still allowed on a device without
                        // telephony; only the ringtone type depends on hasPhoneService.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String name = getSoundTypeName(soundType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Before API 23 (M) the settings permission is granted at install time, so the answer is true;
     * from M on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean enabled = Settings.System.canWrite(this);
            success = enabled;
        }

        return success;
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. The outcome returns to onActivityResult with
     * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;

                    // Also reached by the dialog's cancel button, since showConfirmDialog gives
                    // both buttons this listener.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelL = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, l, cancelL);
    }

    /**
     * Second permission step after write settings: with storage permission the sound is set at
     * once and the pending values cleared; without it the request goes to the system, optionally
     * after a rationale dialog, and onRequestPermissionsResult finishes it with the pending values
     * stored here.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // Stored before the check so the asynchronous branches below find them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale is shown when the system asks for one, typically after an earlier
            // denial; only its OK button continues to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which holds the same code as
                                // requestCode from the enclosing call.
                                ActivityCompat.requestPermissions(Audio93736.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelL = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, l, cancelL);
            } else {
                // No rationale needed, so the system request goes out directly with the same
                // request code.
                ActivityCompat.requestPermissions(Audio93736.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Builds the long-press menu for a row, passing the row position as every item id. Invalid
     * positions get no entries, a null item gets a generic header and no info entry, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time once per second and reposts itself only while the
     * service is playing; updatePlaybackUi starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService != null) {
                int delay = 1000;
                if (seekBar != null) {

                    int currentTime = audioService.getPosition();
                    // -1 is treated as no position yet and shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentTimeString = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeString);
                    } else {
                        seekBar.setProgress(currentTime);
                        String currentTimeString = "0:00";
                        setCurrentTimeText(currentTimeString);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    // Toggles the current time label on each tick so it blinks while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Shows the label when the flag is set and then flips it, so successive ticks
                // alternate hidden and shown; starting from false, the first tick hides it.
                int visibility = View.INVISIBLE;
                if (trackLabelVisible) {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                trackLabelVisible = !trackLabelVisible;
            }
        }
    });

    /**
     * Brings the control bar in line with the service. With the service on this playlist it
     * enables seeking, sets range, title, times and play/pause buttons and starts the progress
     * updater; otherwise it resets everything to the empty state.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar range equals the track duration, so progress and seekTo use the
                    // same units as getPosition and getDuration.
                    seekBar.setMax(duration);

                    // The title is only replaced when the view reference was dropped, nothing was
                    // shown yet, or the no_track placeholder is showing; an error or status
                    // message set by a broadcast otherwise stays. playTrack nulls titleView, so a
                    // newly chosen track gets its now-playing text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int currentTime = audioService.getPosition();
                    String currentTimeString;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    int totalTime = audioService.getDuration();
                    currentTimeString = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(currentTimeString);

                    // Progress polling only runs while playing; a paused or preparing track keeps
                    // the values set above.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only drags by the user seek, and only while the
                // service is still on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String currentTimeString = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTimeString);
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Service missing or on another playlist: seeking is disabled and the controls
                // show no track, with the blink cleared.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean playing = false;
                updatePlayPauseButtons(playing);

                String currentTimeString = "0:00";
                setCurrentTimeText(currentTimeString);
                setTotalTimeText(currentTimeString);

                String trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);

                resetTimeBlink();

                // Rows are redrawn so none of them keeps showing an earlier playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lazily finds the view and keeps it; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    private void setTotalTimeText(String trackTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * True only when both a service and a playlist exist and Playlist.matches accepts the
     * service's playlist; the controls use it to decide between driving the service and only
     * moving the local selection.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources and save it
     * afterwards. The playlist built here carries only id, modes and owner and reaches the manager
     * through its static setCurrentPlaylist, while the track arrays travel as resource ids in the
     * intent; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93736.PlaylistManager.action.EXPAND",
           null, getApplicationContext(), Audio93736_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93736/playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio93736_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Audio93736_track_files;
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int titlesResId = R.array.Audio93736_track_titles;
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Audio93736_track_descriptions;
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int trackTypesResId = R.array.Audio93736_track_types;
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93736_playlist.json");

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until stopRefreshProgress, called from the PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast or from onStop.
        startRefreshProgress();
    }

    /**
     * Puts a progress view on the refresh item when it exists; before the options menu is created
     * only startProgressWhenReady is set, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshProgress() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needStart = false;
        }

        startProgressWhenReady = needStart;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Binds the playlist to the list and then settles a pending start request. The adapter is
     * created on the first call and only given the new playlist afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93736);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, which onPause and the refresh action
        // write.
        restoreListPosition();

        if (playlist != null) {
            // Without a service the request stays for onServiceConnected to handle.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(audioServicePlaylist);
                    // A request only starts playback when the service is stopped or paused on
                    // another playlist, so opening the activity never interrupts a playing track
                    // or resumes a paused one of this playlist. Example: service paused on a
                    // different playlist and autoPlayTrack 2 plays row 2.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    // Cleared whether or not it played, so a later call does not act on it again.
                    autoPlayTrack = -1;
                } else if (startPlayPending) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(audioServicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // No request pending: return early; startPlayPending is already false here.
                    return;
                }

                startPlayPending = false;
            }
        }
    }

    /**
     * Fills the info fields from the item and any stream statistics and opens the result dialog.
     * The work is posted to handler because the fetch listeners call this from their own
     * callbacks, and dialogs must be handled on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once so onSaveInstanceState no longer reports a fetch in progress and a
        // cancel of the progress dialog finds no task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutCastData = "";
                    // Null info or the empty() value gives just the title, with no statistics
                    // section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Radio One" with song "Track A" becomes "Radio One",
                            // two line separators, then "Track A".
                            trackInfoTitle += separator + separator + info.getSongTitle();
                        }

                        // A non-zero status shows the online text and zero the offline text; the
                        // listener, peak, max and bitrate lines follow, each ended by the line
                        // separator except the last.
                        String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastData = status + separator;

                        shoutCastData += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;

                        shoutCastData += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;

                        shoutCastData += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;

                        shoutCastData += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutCastData;
                    // Artist, album and year are cleared; onTrackInfo sets a tagged track's
                    // afterwards.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog created earlier; onPrepareDialog then copies
                    // these fields into its views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one. Example: after a stream
     * fails, lastBadHtml holds its URI and this returns false for it, so onPrepareDialog shows the
     * dialog without fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path from
     * cacheService.getPath exists on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Carries the current track and playback state of the service over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The index is only carried over when the service holds something other than the
                // current playlist; a service playlist that does not match the new one at all
                // keeps its own list, and nothing is handed over.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the playing item is found in the new playlist, first as
                    // the same item and then by URI, giving -1 when nothing is playing or found.
                    // Example: service index 3 while the playing item sits at row 5 of the new
                    // list gives 5.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The player state is copied so the new playlist records the service's current
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so it gets the new one in every case
            // that does not return early.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode under PLAYLIST_MODE and shows the message when it is non-empty. Switching
     * to sequential only changes the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled only when its order differs from the local one, so
        // when both fields hold the same instance the shuffle above is not repeated on it.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = true;
                if (playlist != null) {
                    different = !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (different) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes the file before returning; getShuffleMode reads this key first, so the
        // stored mode wins over playlist and service values from now on.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then updates the indicator and
     * stores it under REPEAT_MODE, the key getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon dimmed and SHUFFLE keeps the current icon tinted
     * with highlightColor; any other mode is drawn dimmed and returns before the shared tint
     * below.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = dimColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = highlightColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF ends dimmed, ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat icon, both
     * ending with highlightColor from the tint below; any other value is drawn dimmed and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = dimColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorId = R.attr.colorPrimary;
                    int colorValue = ThemeUtils.resolveColor(this, colorId);
                    imageView.setColorFilter(colorValue);
                    color = highlightColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing a maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand from the resources instead.
     */
    private void loadPlaylist(long millis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio93736.PlaylistManager.action.LOAD", null, this, Audio93736_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93736_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * The playlist is set on the manager through its static setCurrentPlaylist before the SAVE
     * intent goes out; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93736.PlaylistManager.action.SAVE", null, this, Audio93736_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93736_playlist.json");
        Audio93736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year are
     * present in parentheses, then the URI for a remote item; with no title the URI alone is used.
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)", wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = title;
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", ";
                            description += album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                boolean isRemote = item.isRemote();
                if (isRemote) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        String messageString = getString(R.string.listening_to, description);
        return messageString;
    }

    /**
     * Ignores null or empty text; the first call creates the toast, later calls only swap its text
     * and show it again.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Preferences file named after the audio activity type rather than this class, holding the
     * PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference comes first; the playlist, then the service, then SEQUENTIAL are only
     * reached when no preferences object is available, because loadShuffleMode otherwise returns
     * SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Same order as getShuffleMode, with OFF as the last fallback; a stored or default preference
     * value normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException if the
     * file holds a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String typeName = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", typeName);
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored name outside ShuffleMode makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String typeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", typeName);
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index in this activity's own preferences; restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example when one row is taller than the
            // list; row 0 is saved then.
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }

        // getPreferences uses the activity's own file, separate from the
        // "com.obvavik.shelat.AudioActivity" file that holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    String playerStateName = playlist.playerState.name();
                    editor.putString("playerState", playerStateName);
                    int index = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when none was saved; without a layout manager nothing
     * happens.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sets highlightColor and dimColor and tints the controls with them. color -1 takes the
     * primary text colour of the toolbar theme and any other value is used as given; dimColor is
     * derived from highlightColor through the theme's secondary text colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            highlightColor = color;
        }

        // Copying first gives dimColor a value equal to highlightColor when no toolbar theme
        // resolves below.
        dimColor = highlightColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }

        View playButtonView = findViewById(R.id.play);
        ImageView playView = (ImageView)playButtonView;
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        View pauseButtonView = findViewById(R.id.pause);
        ImageView pauseView = (ImageView)pauseButtonView;
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        View titleView = findViewById(R.id.track_title);
        TextView textView = (TextView)titleView;
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        View currentTimeView = findViewById(R.id.time_current);
        TextView currentTimeTextView = (TextView)currentTimeView;
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(highlightColor);
        }

        View prevButtonView = findViewById(R.id.prev);
        ImageView prevButtonImageView = (ImageView)prevButtonView;
        if (prevButtonImageView != null) {
            prevButtonImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        View nextButtonView = findViewById(R.id.next);
        ImageView nextButtonImageView = (ImageView)nextButtonView;
        if (nextButtonImageView != null) {
            nextButtonImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        View indicatorShuffleView = findViewById(R.id.indicator_shuffle);
        ImageView indicatorShuffleImageView = (ImageView)indicatorShuffleView;
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        View indicatorRepeatView = findViewById(R.id.indicator_repeat);
        ImageView indicatorRepeatImageView = (ImageView)indicatorRepeatView;
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        View timeTotalView = findViewById(R.id.time_total);
        TextView timeTotalTextView = (TextView)timeTotalView;
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(highlightColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio93736_activity_title);
        return activityTitle;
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
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    /**
     * Asks the shared static checker, with the "material" key, whether a parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean isEnabled = true;
        return isEnabled;
    }

    /**
     * Handles the return from the write-settings screen. The permission is checked again with
     * canWriteSettings instead of relying on resultCode; when granted and a request is pending,
     * the storage-permission step runs next, otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop need a service reference; prev and
     * next drive the service when it is on this playlist and otherwise move the local selection;
     * the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first, so the index sent
                    // next refers to that list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Defaults to track 0 without a playlist; with one, the playlist's current
                    // index is sent.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio93736");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
                String toastMessage = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;

                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;

                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * Runs the action of the group for the row given as item id; items with id -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Each sound type first needs write-settings access; without it the request
                    // detours through requestWriteSettings, which resumes later in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;

            // Cancels the cache download of the row's URI; without a bound cache service nothing
            // is sent.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            // Downloads a non-live, downloadable track and has the cache service start playback
            // when the download ends. The play request is a PendingIntent for AudioService
            // carrying the row, playlist id, manager prefix, title and a second PendingIntent that
            // reloads the saved playlist file.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    boolean started = false;
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator;
                                // with flags 0, a second request using the same code and an equal
                                // intent would get back the first PendingIntent with its extras.
                                int requestCode = IdGenerator.next();

                                String title = selectedItem.title;

                                Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio93736_PlaylistManager.prefName());

                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                    }
                                }

                                Intent loadPlaylistIntent = Audio93736_PlaylistManager.newLoadIntent(this, "Audio93736_playlist.json");
                                PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                        started = true;
                                    } else {
                                        Intent startIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                                        startIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(startIntent);
                                        started = true;
                                    }
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }

                    // Logged only when a download request actually went out.
                    if (started) {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio93736");
                    }
                }

                break;

            // Deletes the downloaded file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            // Queues a plain download without autoplay; live streams and items that are not
            // downloadable are skipped.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                }

                break;

            // Stores the row item before showDialog, because the progress dialog's onPrepareDialog
            // reads trackInfoItem to start the fetch.
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;

            // Shares a text description of the row; when describeTrack gives an empty string, a
            // listening_to message with the app name is used.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String messageString = describeTrack(selectedItem);
                            if (messageString.length() == 0) {
                                String appLabel = AppUtils.getAppName(this, appNameResId);
                                messageString = getString(R.string.listening_to, appLabel);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageString);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Both play entries start the row through playTrack, which hands the playlist to the
            // service.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_WITH_DOWNLOAD:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio93736");
                break;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows are ignored.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                String action = audioService.getPauseAction();
                                Intent intent = new Intent(action, null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }

                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                String action = audioService.getStopAction();
                                Intent intent = new Intent(action, null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Resets the row's progress: the current track of the playing playlist is also rewound
            // in the service, while any other row only has its saved cache progress set to 0. The
            // rows are redrawn when something was reset.
            case CONTEXT_MENU_CLOSE:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean reset = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its checks let it do nothing.
        return true;
    }

    /**
     * Wires the control bar and list, restores the saved state, takes an autoplay request from the
     * launch intent and then starts building the playlist: an expandable one is loaded through the
     * playlist manager unless it is already loading, otherwise it is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93736_activity_title);

        // The control bar is inflated from a stub into this layout before any of its buttons are
        // looked up.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // NO_ID leaves the id of the inflated root as its layout defines it instead of
            // overriding it.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View prevButtonView = findViewById(R.id.prev);
        ImageButton prevButton = (ImageButton)prevButtonView;
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        View nextButtonView = findViewById(R.id.next);
        ImageButton nextButton = (ImageButton)nextButtonView;
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        ImageButton shuffleIndicator = (ImageButton)shuffleIndicatorView;
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicatorView = findViewById(R.id.indicator_repeat);
        ImageButton repeatIndicator = (ImageButton)repeatIndicatorView;
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this view; the list setup below does not check for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean unavailable = false;
        // Restores pending permission state, the info dialog texts, the title text and the refresh
        // flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was running when the activity went away.
            unavailable = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service binds and updatePlaybackUi
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            unavailable = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so recreating the activity
            // after a rotation does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // While the manager is still loading, its broadcast will deliver the playlist, so nothing
        // new is requested; otherwise the resources decide between loading a saved playlist and
        // building one directly.
        if (!Audio93736_PlaylistManager.isLoading(this)) {
            int trackTypesResId = R.array.Audio93736_track_types;
            int filesResId = R.array.Audio93736_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, filesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the info dialog showing or a fetch interrupted, maxAge is 0;
                // otherwise one day in milliseconds is passed as the limit.
                long maxAge = (showingTrackInfo || unavailable) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio93736/playlist_46";
                filesResId = R.array.Audio93736_track_files;
                int titlesResId = R.array.Audio93736_track_titles;
                int descriptionsResId = R.array.Audio93736_track_descriptions;
                trackTypesResId = R.array.Audio93736_track_types;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                int trackTypesResId = R.array.Audio93736_track_types;
                int filesResId = R.array.Audio93736_track_files;
                playlistExpandable = Playlist.isExpandable(this, trackTypesResId, filesResId);
                needRefreshAction = playlistExpandable;
            }

            if (Audio93736_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAdView = findViewById(R.id.contentAdLayout);
        LinearLayout contentAdLayout = (LinearLayout)contentAdView;
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // Theme-based colours apply until onToolbarSwatchReady passes a colour.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs on first use; the info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next info request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * Inflates the options menu, makes share a toolbar action or removes it, and keeps or removes
     * the refresh entry based on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int menuResId;
        menuResId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

        if (shareActionVisible) {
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

        // The refresh item is kept in a field so the spinner can be attached; a start requested
        // earlier is carried out now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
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
        View contentAdView = findViewById(R.id.contentAdLayout);
        LinearLayout contentAdLayout = (LinearLayout)contentAdView;
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops the blink and any info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle entries change the mode without setting handled, so
     * the base class also sees them; the repeat entries only count as handled with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            // Saves the scroll position first so the rebuilt list can return to it through
            // refreshPlaylistView, then expands the playlist from the resources.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio93736");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent audioIntent = new Intent(action, null, this, audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;

            // Shares what is playing: the service's now-playing text plus the URI of a remote
            // item; without a service track, the local current item's description; and the app
            // name as a last resort.
            case R.id.share:
                String messageString = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as nothing to share and leaves the message
                    // empty.
                    if (nowPlaying != null && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageString = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        boolean isRemote = selectedItem.isRemote();
                        if (isRemote) {
                            if (messageString.length() > 0) {
                                messageString += " ";
                            }

                            messageString += selectedItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        messageString = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (messageString.length() == 0) {
                    messageString = AppUtils.getAppName(this, appNameResId);
                    messageString = getString(R.string.listening_to, messageString);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageString);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so refreshPlaylistView
     * can scroll back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the saved fields each time it is shown, and for the
     * progress dialog starts the fetch that later opens it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    // Each section's heading, divider and text are shown together when its text is
                    // non-empty and hidden together otherwise; an empty title falls back to
                    // track_has_no_title.
                    if (trackInfoView != null) {

                        int viewId = R.id.title_text;
                        View titleView = trackInfoView.findViewById(viewId);
                        TextView titleTextView = (TextView)titleView;
                        if (titleTextView != null) {
                            String text = null;
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    text = trackInfoTitle;
                                }
                            }

                            if (text == null) {
                                text = getString(R.string.track_has_no_title);
                            }

                            titleTextView.setText(text);
                        }

                        viewId = R.id.artist_heading;
                        View artistHeader = trackInfoView.findViewById(viewId);
                        viewId = R.id.artist_line;
                        View artistLine = trackInfoView.findViewById(viewId);
                        viewId = R.id.artist_text;
                        View artistText = trackInfoView.findViewById(viewId);
                        TextView artistTextView = (TextView)artistText;

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        viewId = R.id.album_heading;
                        View albumHeader = trackInfoView.findViewById(viewId);
                        viewId = R.id.album_line;
                        View albumLine = trackInfoView.findViewById(viewId);
                        viewId = R.id.album_text;
                        View albumText = trackInfoView.findViewById(viewId);
                        TextView albumTextView = (TextView)albumText;

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        viewId = R.id.year_heading;
                        View yearHeader = trackInfoView.findViewById(viewId);
                        viewId = R.id.year_line;
                        View yearLine = trackInfoView.findViewById(viewId);
                        viewId = R.id.year_text;
                        View yearText = trackInfoView.findViewById(viewId);
                        TextView yearTextView = (TextView)yearText;

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        viewId = R.id.shoutcast_heading;
                        View shoutCastHeader = trackInfoView.findViewById(viewId);
                        viewId = R.id.shoutcast_line;
                        View shoutCastLine = trackInfoView.findViewById(viewId);
                        viewId = R.id.shoutcast_text;
                        View shoutCastText = trackInfoView.findViewById(viewId);
                        TextView shoutCastTextView = (TextView)shoutCastText;

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutCastHeader != null) {
                                shoutCastHeader.setVisibility(View.VISIBLE);
                            }

                            if (shoutCastLine != null) {
                                shoutCastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutCastTextView != null) {
                                shoutCastTextView.setText(trackInfoShoutcast);
                                shoutCastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutCastHeader != null) {
                                shoutCastHeader.setVisibility(View.GONE);
                            }

                            if (shoutCastLine != null) {
                                shoutCastLine.setVisibility(View.GONE);
                            }

                            if (shoutCastTextView != null) {
                                shoutCastTextView.setVisibility(View.GONE);
                            }
                        }

                        viewId = R.id.description_heading;
                        View descriptionHeader = trackInfoView.findViewById(viewId);
                        viewId = R.id.description_line;
                        View descriptionLine = trackInfoView.findViewById(viewId);
                        viewId = R.id.description_text;
                        View descriptionText = trackInfoView.findViewById(viewId);
                        TextView descriptionTextView = (TextView)descriptionText;

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the dialog has laid out the
                                // new text; ScrollView clamps an earlier scroll to the old content
                                // height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the info fetch for trackInfoItem. Live streams use StreamInfoTask2 for server
            // statistics, assets use AssetInfoTask on an asset descriptor, and other URIs use
            // StreamInfoTask; each callback either opens the result dialog through showTrackInfo
            // or removes the progress dialog and toasts an error.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that failed before is not fetched again; it gets the result
                        // dialog with title and description only.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onError(final String message, int code) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // The failing URI is remembered so the next request for it
                                    // skips the network.
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);

                                                String errorMessage = item.title;
                                                if (message != null) {
                                                    if (message.length() > 0) {
                                                        errorMessage += " (" + message + ")";
                                                    }
                                                }
                                                Toast.makeText(Audio93736.this, errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onDownloaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                item.uri
                            });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onError(final String message) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            String errorMessage = item.title;
                                            if (message != null) {
                                                if (message.length() > 0) {
                                                    errorMessage += " (" + message + ")";
                                                }
                                            }
                                            Toast.makeText(Audio93736.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The title and description dialog opens first, then the tag
                                // fields are filled and the dialog recreated with them.
                                showTrackInfo(item, TrackInfo2.empty());
                                if (trackInfo != null) {
                                    // removeDialog followed by showDialog recreates the dialog so
                                    // onPrepareDialog runs with the artist, album and year just
                                    // set.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;

                                // Assets are looked up under the playlist folder when it is
                                // non-empty. Example: folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3"; an empty folder opens "a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null) {
                                    if (!"".equals(audioFolder)) {
                                        filename = audioFolder + "/" + filename;
                                    }
                                }

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor desc = assetManager.openFd(filename);
                                task.execute(new AssetFileDescriptor[] {
                                    desc
                                });
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            String errorMessage = item.title;
                                            Toast.makeText(Audio93736.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{
                                    item.uri
                            });
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog is removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio93736.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem childItem = subMenu.findItem(resId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode outside the two cases below checks the off
                // entry.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem childItem = subMenu.findItem(resId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request by setting the sound for the row kept in
     * pendingTrackIndex when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;

            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including denials and codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed as the manager's status
     * suggests: expanded again after an expansion, or reloaded from the saved file with a one-day
     * limit; other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean hasPlaylist = playlistExpandable;
        if (hasPlaylist) {
            AdManager.refresh();

            PlaylistStatus status = Audio93736_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: pending permission state, the info dialog texts and scroll,
     * the refresh flags and the title text. trackInfoItem is only written while a fetch is in
     * progress, and the scroll offset only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                int viewId = R.id.scrollview;
                View scrollView = trackInfoView.findViewById(viewId);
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
     * Binds the player and cache services once, registers the three receivers, and refreshes the
     * controls from whatever is known so far.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and a player type of 0.
                Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound under the same guard, so it follows the player
                // binding and is unbound with it in onStop.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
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
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any binding completes, so the controls show the empty state unless a service
        // reference survives from before.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the control bar keeps its background. textColor goes
        // through applyToolbarColor, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            View controlsView = findViewById(R.id.music_controls);
            LinearLayout controls = (LinearLayout)controlsView;
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * unbinds both services, unregisters the receivers and drops view references that the next
     * refresh looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio93736_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while the bind is still pending also cancels it; all flags are reset so
        // onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelL) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancelL).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
     * the service is on this playlist, so playback of another playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying;
        if (isPlaying) {
            showPlaying = isPlayingPlaylist();
        }

        if (playButton == null) {
            int resId = R.id.play;
            playButton = (ImageButton)findViewById(resId);
        }

        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (showPlaying) {
                visibility = View.GONE;
            }

            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            int resId = R.id.pause;
            pauseButton = (ImageButton)findViewById(resId);
        }

        if (pauseButton != null) {
            int visibility = View.VISIBLE;
            if (!showPlaying) {
                visibility = View.GONE;
            }

            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Cached on first lookup in onCreate or updatePlayPauseButtons and, unlike titleView and
     * seekBar, kept through onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stops blinking and leaves the time label visible; skipped when the label was never found.
     */
    private void resetTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reacts to the player service's state, position, now-playing and error broadcasts, but only
     * while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button and a zeroed time while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        boolean playing = true;
                        updatePlayPauseButtons(playing);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String trackTime = "0:00";
                        setCurrentTimeText(trackTime);
                        break;
                    }
                    // Playing reloads the full control state, including duration and the progress
                    // updater.
                    case Playing: {
                        updatePlaybackUi();

                        boolean playing = true;
                        updatePlayPauseButtons(playing);
                        resetTimeBlink();
                        break;
                    }
                    // Paused keeps the position and starts blinking the time label.
                    case Paused: {
                        boolean playing = false;
                        updatePlayPauseButtons(playing);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped zeroes the position and blanks the title, except that the no_track
                    // placeholder is left in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String trackTime = "0:00";
                        setCurrentTimeText(trackTime);

                        boolean playing = false;
                        updatePlayPauseButtons(playing);
                        resetTimeBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String emptyText = "";
                                setTrackTitle(emptyText);
                            }
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String trackTime = TimeFormatter.format(position);
                    setCurrentTimeText(trackTime);
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder; while the service is stopped, a
                // non-empty text is blanked unless the placeholder is showing. Example: stopped
                // with the title blank, an incoming "Song" becomes "", so the title stays blank.
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, since TRACK_CHANGED is excluded by its
                // condition; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered between onStart and onStop for the RINGTONE_SET and ERROR broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists delivered by the playlist manager, starts expansion when loading failed and
     * stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or is on the current one, so the new playlist is also handed to the service
                // below.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio93736_PlaylistManager.getCurrentPlaylist();

                // A null current playlist from the manager leaves everything as it was.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synchronised before the view refresh, because
                    // refreshPlaylistView may start a track on it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);

                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // playingPlaylist is only true with a service, so audioService is non-null
                    // here.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for a loaded playlist, without the save and the pause blink.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio93736_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);

                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio93736.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; a status of ERROR_EXPANDING stops the
                // spinner and other statuses are ignored, while an unknown status name makes
                // valueOf throw.
                String stateExtra = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (stateExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateExtra);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * cache from the background thread.
         */
        Audio93736 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... callers) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // networkAvailable comes from NetworkState.isWifi and gates whether a cached file
                // counts as present; allowDownload comes from NetworkState.isOnline and gates
                // restarting queued downloads.
                boolean networkAvailable = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so no row is treated as the playing one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // A pinned entry loses its downloaded flag unless networkAvailable
                                // is true and its file exists.
                                if (cachedItem.pinned) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // A queued entry is downloaded when allowDownload is true,
                                // skipping live streams and items that cannot be downloaded.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The playing row gets PLAYING, STREAMING or PAUSED from the service;
                            // when the service is neither playing nor paused, the row keeps its
                            // state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setState(uri, state);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded entries are checked; no row
                    // is marked as playing.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                if (cachedItem.pinned) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (networkAvailable && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;

            // The list is redrawn only when some cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
