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
import android.graphics.Color;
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
 * The activity serves as the click listener for the transport and mode buttons and as
 * PlaylistAdapter's item-click and context-menu listener, so taps and long presses on rows call
 * back into onItemClick and onCreateItemContextMenu here.
 */
public class Audio102380 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance through this static field. isParentReachable asks
     * it, with the "material" key, whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The list the adapter displays, null until one is available. onCreate can build it from array
     * resources. On connect it can be swapped for the service's own Playlist object when the two
     * match, and after a load or expand broadcast it is replaced by the manager's loaded playlist.
     */
    private Playlist playlist;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested becomes true as
     * soon as bindService is called. This stops onStart from binding a second time while a
     * connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Starts at -1 and is resolved once in onCreate. It is used when share text falls back to the
     * app name.
     */
    int appNameResId = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * permissionRequestCode is 1, 2 or 3 for ringtone, notification sound or alarm while a
     * permission step is pending, and -1 otherwise. pendingTrackIndex holds the chosen list
     * position, or -1. Both survive recreation through the saved-state bundle and are cleared
     * after each permission result.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences in every onStart. The intents built in this class carry
     * player type 0 as their own extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Switches for the context-menu and options-menu entries. A false value hides the entry and
     * also makes onContextItemSelected ignore that group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    private TextView titleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blinker tick applies to the current-time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * A Handler built with the no-argument constructor posts to the looper of the thread that
     * constructs the activity, which is the main thread. The track-info callbacks use it to touch
     * dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * These fields hold the text of dialog 2 and its scroll offset. onSaveInstanceState stores
     * them so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog's task runs,
     * and it is saved as a Parcelable so onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running AsyncTask for track info, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * The uri of the last live stream whose info came back empty. While an item's uri equals it,
     * onPrepareDialog skips the network fetch and shows the dialog with empty stream info. It is
     * written inside the Downloader callback and read from the dialog code, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist manager can expand the track resources. It selects the load/expand
     * path over the resource-built list and decides whether the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF, 223 of 255.
     * applyColorTheme, called from onCreate on, replaces both colors.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int indicatorColor = Color.WHITE & 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Null when the refresh item was removed from the menu or the menu has not been created yet.
     * Both spinner methods check it before swapping the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. It is -1 when absent or after
     * recreation, and it is consumed once, by the service connection or by refreshList, whichever
     * handles it first.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, track 0 is played once the service connects or the list is refreshed. onCreate
     * resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataTask pendingCacheJob;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds, replays any pending auto-play request and redraws the controls and mode
     * icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // The service comes out of the ServiceBinder's serviceRef and may be null, so each
            // later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder)
                    .serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this list starts the blinking of the time text, so the
            // paused state is visible right after reconnecting.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState()
                    == AudioService.PlaybackState.Paused) &&
                    (titleBlinker != null))
                titleBlinker.start();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists match, the activity switches to the service's instance.
                    // Index and player-state changes made by either side then land on one object,
                    // and the adapter is pointed at it too.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no list, or an empty one, so it receives this activity's
                    // list. Setting startPosition to 0 and auto-resume off keeps it from playing
                    // until asked.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The auto-play index from the launch intent takes priority over
                // pendingPlaylistRefresh. Both are cleared after one play, so a later reconnect
                // does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The icons are redrawn after the sync, because getShuffleMode and getRepeatMode fall
            // back on the playlist and the service when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset. audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }

    };
    /**
     * Connection to AudioCacheService, used by the context-menu download actions and by
     * CacheSyncTask through the cacheService field.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder)
                    .serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared "audio_cache.dat" before the per-activity
            // "Audio102380_cache.dat" name is passed to requestMergeAndDelete. The two calls keep
            // this order.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio102380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheJob = null;
        }

    };
    /**
     * Each tick flips the current-time view between visible and invisible. The blinker is started
     * when this list's playback is paused, and it is stopped by stopTitleBlink, which also
     * restores the view to visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Reads the position from the service once and reposts itself 1000 ms later only while
     * isPlaying is true, so the loop ends on its own after a pause or stop. It also ends when
     * onStop has cleared seekBar or audioService is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            } else if (seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position. The bar then gets -1 and the
                // text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update the seek bar after one second
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                return;
            }
        }
    };
    /**
     * Negative indexes are ignored. Otherwise the track plays through playTrackAt, and an
     * analytics event is logged with category Audio, action Play and the activity id as label.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio102380");
    }
    /**
     * Each menu entry carries its action in the group id and the list position in the item id, and
     * onContextItemSelected decodes them the same way: 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. Nothing is added for an invalid position, and an item that
     * can't be read gets the generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item == null)
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            else {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            // The ringtone entry is added only on devices that isCellularPhone reports as phones.
            if (ringtoneMenuEnabled && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * right is now granted and a context action is still pending, the flow continues to the
     * storage-permission step with the same code and position. If not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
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
     * Handles the control-bar buttons. Play, pause and stop act only with a connected service, and
     * each command is sent as a started-service intent built from the action string the service
     * reports.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // The playlist is handed to the service again before playing, so pressing play after
            // the service has moved to another list brings it back to this one. The track index is
            // the list's current index, or 0 with no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio102380");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local current index moves, and the rows redraw to show the
                // new selection.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle. setPlaylistMode stores the choice and
                // shows the toast text.
                Playlist.ShuffleMode sMode = getShuffleMode();
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, saving the mode and showing a toast for it.
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Dispatches a context-menu choice by group id, with the item id holding the list position.
     * Groups 1 to 3 must pass the write-settings step and then the storage-permission step before
     * startSetRingtone runs. An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return (super.onContextItemSelected(item));
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // With write-settings already allowed, the storage step starts at once. Otherwise
                // requestWriteSettings first sends the user to the system settings, and
                // onActivityResult resumes the flow.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            // Share builds a plain-text ACTION_SEND from the row's item. A missing list or item is
            // reported by a toast, and no activity is started then.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(itemId);
                        if (aItem != null) {
                            String shareText = getNowPlayingText(aItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Track info stores the item and shows progress dialog 3. The fetch itself is started
            // by onPrepareDialog when that dialog appears.
            case 6:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(itemId);
                    if (aItem != null) {
                        trackInfoItem = aItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play for a downloadable, non-live item. A play intent carries the
            // index, playlist id, manager key prefix, title and a PendingIntent that reloads the
            // saved playlist. It is wrapped in a service PendingIntent and passed to the cache
            // download as its autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(itemId);
                    if (aItem != null && aItem.isDownloadable()) {
                        if (!aItem.type.isLiveStream()) {
                            // The platform treats PendingIntents that differ only in their extras
                            // as the same. Both PendingIntents therefore get fresh request codes
                            // from IdGenerator to keep them apart.
                            int cacheId = IdGenerator.next();
                            String title = aItem.title;
                            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio102380_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                            Intent loadIntent = Audio102380_PlaylistManager.createLoadIntent(this,
                                    "Audio102380_playlist.json");
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            String fromUri = aItem.uri;
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request goes as a DOWNLOAD intent
                                // to AudioCacheService, with the uri, autoplay flag and autoplay
                                // intent as extras.
                                if (cacheService != null)
                                    cacheService.download(
                                            fromUri, false, true, autoPlayIntent);
                                else {
                                    Intent serviceIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                                            fromUri);
                                    serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio102380");
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for downloadable non-live items, through the bound service or a
            // DOWNLOAD intent with autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(itemId);
                    if (aItem != null && aItem.isDownloadable()) {
                        if (!aItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(aItem.uri);
                            else {
                                Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", aItem.uri);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it, this choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem aItem = playlist.getItem(itemId);
                    if (aItem != null)
                        cacheService.cancelDownload(aItem.uri);
                }
                break;
            // Groups 14 and 15 both play the row's track and log the same analytics event as a row
            // click.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio102380");
                break;
            // Pause and stop apply only when the row is the current track of a service list that
            // matches this one. Choices on other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart from the beginning. For the row the service is playing, playback seeks to 0
            // and the cached progress resets. For any other row only the cached progress resets,
            // which needs the cache service. The rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the downloaded copy through the bound service, or through a DELETE intent
            // with the uri when the service isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(itemId);
                    if (aItem != null) {
                        if (cacheService != null)
                            cacheService.deleteDownload(aItem.uri);
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", aItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }
        return (true);
    }
    /**
     * Builds the screen, restores saved state and decides how the playlist is obtained. It is
     * either built from array resources, loaded from the saved file through the playlist manager,
     * or left to arrive from a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(R.string.Audio102380_activity_title);
        // Inflates the control bar into the stub. View.NO_ID as the inflated id keeps the id given
        // in the layout, and the stub is hidden if inflation returns nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields for updatePlayPauseButtons, while the
        // other buttons only need this activity as their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes don't alter the RecyclerView's own size, so it need not
        // remeasure itself on every update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);
        boolean gettingTrackInfo = false;
        // Restores pending-permission, track-info and refresh state. A saved trackInfoItem marks a
        // fetch that recreation interrupted.
        if (savedInstanceState != null) {
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must stay identical to the ones written in onSaveInstanceState, including
            // "PendingRingtoneType" for the track index and "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back into the title view straight away.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreation after rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable list is loaded from its saved file. The max age
        // passed is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, except 0 while track info is shown or
        // being fetched.
        if (!Audio102380_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102380_track_types, R.array.Audio102380_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(
                        (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built straight from the four parallel resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The id must match the one used in expandPlaylist, so matches treats both
                // builds as the same list.
                playlistBuilder.id = "Audio102380/playlist_72";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio102380_track_files, R.array.Audio102380_track_titles, R.array.Audio102380_track_descriptions, R.array.Audio102380_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its result arrives later by broadcast. The flags are
            // recomputed only on a fresh start because recreation restored them from the bundle,
            // and the spinner shows while an expand runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102380_track_types, R.array.Audio102380_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102380_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // lastRotation keeps -1 when no display is returned.
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyColorTheme take the color from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a real color.
        applyColorTheme(-1);
    }
    /**
     * Dialog 2 shows track info and dialog 3 a cancelable spinner while the info is fetched.
     * onPrepareDialog fills or starts them each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The OK button and cancel both clear showingTrackInfo, so onPrepareDialog stops
                // filling the dialog and onSaveInstanceState no longer records it as shown.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs: the task is interrupted, the pending
                        // item dropped, and dialog 3 removed so the next showDialog creates it
                        // fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (progressDialog);
        }
        return (super.onCreateDialog(id));
    }
    /**
     * Adds share as an always-visible action when enabled, keeps refresh only when
     * needRefreshAction is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // refreshMenuItem is captured here so startRefreshAnimation and stopRefreshAnimation can
        // swap its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menuInflater, menu, true));
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // The blinker and any track-info task are stopped here, so their posted work does not run
        // against a destroyed activity.
        titleBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * goto_current_track only shows a toast. The two shuffle items change the mode but leave
     * handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio102380");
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
            // The share text prefers the service's now-playing text with the current item's uri
            // appended. If the service has no track, the local current item is used, and an empty
            // result falls back to a line naming the app.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's "no track" placeholder is left out of the share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.hasUrl()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + aItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem aItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(aItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
            return (super.onOptionsItemSelected(item));
        return (true);
    }
    /**
     * The scroll position, player state and current index are stored on each pause so
     * restoreListPosition can bring the position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Fills dialog 2 from the track-info fields or, for dialog 3, starts the background fetch that
     * produces those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section of dialog 2 (artist, album, year, stream status, description) hides its
            // heading, divider and text together when its value is null or empty, and shows all
            // three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so the layout pass
                        // for the new text runs before scrollTo.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for dialog 3. Each path ends by removing dialog 3 on the handler,
            // either with a toast or through showTrackInfo, which opens dialog 2.
            final AudioItem aItem = trackInfoItem;
            if (aItem == null) {
                // With no item to fetch, the dialog is closed and a toast reports that info is
                // unavailable.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio102380.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            } else {
                // For a live stream whose uri equals lastBadHtml, the network is skipped and
                // dialog 2 shows with empty stream info.
                if (aItem.type.isLiveStream()) {
                    if (isNewBadHtml(aItem.uri)) {
                        trackInfoItem = aItem;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(TrackInfo2 info) {
                                // An empty result is detected by identity with TrackInfo2.empty().
                                // The uri is then remembered so the next request for the same
                                // stream skips the fetch.
                                if (info == TrackInfo2.empty()) {
                                    lastBadHtml = aItem.uri;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio102380.this,
                                                        R.string.cannot_get_audio_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                } else {
                                    showTrackInfo(aItem, info);
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{aItem.uri});
                    } else
                        showTrackInfo(aItem, TrackInfo2.empty());
                } else {
                    // Non-live items read their tags through AssetInfoTask for bundled assets or
                    // StreamInfoTask for other uris, both reporting to the same callback.
                    trackInfoItem = aItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio102380.this,
                                                    R.string.cannot_get_audio_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            } else {
                                // showTrackInfo posts a runnable that blanks artist, album and
                                // year and opens dialog 2. The runnable posted right after it runs
                                // next on the same handler, fills those three fields and rebuilds
                                // dialog 2 so the tags show.
                                showTrackInfo(aItem, TrackInfo2.empty());
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                });
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };
                    if (aItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String file = aItem.uri;
                            // An item inside the playlist's folder is opened as folder + "/" +
                            // uri; folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3". A null or empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio102380.this,
                                                R.string.cannot_get_audio_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{aItem.uri});
                    }
                }
            }
        }
    }
    /**
     * Checks the radio items of the shuffle and repeat submenus to match the current modes each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMode = shuffleMenu.getSubMenu();
            if (shuffleMode != null) {
                Playlist.ShuffleMode sMode = getShuffleMode();
                int selectedModeId = (sMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = shuffleMode.findItem(selectedModeId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMode = repeatMenu.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                // repeat_mode_off stays selected for any mode the switch doesn't name.
                int selectedModeId = R.id.repeat_mode_off;
                switch (rMode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = repeatMode.findItem(selectedModeId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 match the ones passed from onContextItemSelected.
                // pendingTrackIndex holds the list position chosen there and is passed as the
                // item index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result or request code, so a denied
        // permission drops the action.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * When an expandable list returns to the foreground, the manager's stored status decides what
     * happens. EXPANDED starts a new expand, SAVED reloads the saved file with a one-day max age,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Audio102380_PlaylistManager.readStatus(
                    this);
            if (ps == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (ps == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        // retainingInstance is cleared again in onPause.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }
    /**
     * Writes the keys that onCreate reads back. The track-info scroll offset is read from the live
     * ScrollView, so a reopened dialog scrolls to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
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
     * Binds both services once per start, registers the three local receivers and redraws the
     * controls. onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The PLAYER_TYPE extra rides on the bind intent. playTrackAt reuses its own start intent
        // for a later bind in the same way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain explicit intent that has no action.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this app's process reach them. A null field means not registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds, unregisters the receivers and drops the cached title and seek bar
     * so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio102380_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding runs even if the connection never arrived, because bindRequested is true only
        // after bindService was called.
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * A toolbar color of -1 keeps the current control-bar background. The title color goes to
     * applyColorTheme in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyColorTheme(titleColor);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * A value of -1 takes the primary text color of the toolbar theme as the active color, and any
     * other value is used as given. The indicator color is the theme's secondary text color
     * derived from the active one. Both are applied as SRC_IN tints and text colors to the
     * control-bar views.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute doesn't resolve (id 0), activeColor keeps its previous
            // value.
            if (themeResId != 0)
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            this.activeColor = toolbarColor;
        }
        this.indicatorColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }
    /**
     * Starts the manager's EXPAND job for the resource arrays. An empty Playlist with the same id,
     * modes and owner class is set as the manager's loaded playlist before the intent goes out.
     * The result comes back as a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks for it
     * to be written to the JSON file.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio102380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102380_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio102380/playlist_72";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = playlistBuilder.build();
        Audio102380_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102380_track_files);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102380_track_titles);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102380_track_descriptions);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102380_track_types);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102380_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }
    /**
     * Clears the fetch state immediately, then on the handler closes dialog 3, builds the title
     * and stream block and opens dialog 2. With stream info, a station titled "Radio" playing
     * "Song" gets the title "Radio", two line separators, then "Song".
     */
    private void showTrackInfo(final AudioItem aItem, TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = aItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = aItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = aItem.title;
                        // A non-zero status counts as online. The listener counts, peak, maximum
                        // and bitrate each follow on their own line.
                        String connectedText = getString((info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast = connectedText + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(aItem.uri);
                }
            });
    }
    /**
     * SEQUENTIAL, and any mode the switch doesn't name, shows the shuffle icon in the dimmer
     * indicator color. SHUFFLE only changes the tint to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local list and to the service's list, reshuffling for SHUFFLE. The
     * service's list is not shuffled a second time when hasSameOrder reports it already follows
     * the local order, as when both references point at one object. The mode is stored under
     * PLAYLIST_MODE with commit, which writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (serPlaylist != null) {
            serPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serPlaylist.hasSameOrder(playlist))
                    serPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((modeMsg != null) && (modeMsg.length() > 0))
            showToast(modeMsg);
    }
    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain icon and differ only
     * in tint, active for ALL_TRACKS and indicator for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Updates the service first, then the local list, the icon and the stored REPEAT_MODE value.
     * Later reads in getRepeatMode use that stored value ahead of both lists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((modeMsg != null) && (modeMsg.length() > 0))
            showToast(modeMsg);
    }
    /**
     * Both buttons report to okListener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = alertBuilder.setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create();
        alert.show();
    }
    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when the caller reports
     * playing and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean playButtonsState) {
        boolean isPlaying = playButtonsState && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * True for any non-null uri other than the one last marked as giving no info. null gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }
    /**
     * Records the pending request, then asks whether to open the system write-settings page. OK
     * opens it for this package with request code 50, and onActivityResult continues from there.
     * Any other outcome clears the pending request.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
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
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * The ringtoneType argument holds the list position chosen in the menu. It is stored in
     * pendingTrackIndex and passed to startSetRingtone as the item index.
     */
    private void requestStoragePermission(int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = ringtoneType;
        // Without WRITE_EXTERNAL_STORAGE, the system request is made, first passing through a
        // confirm dialog when the platform says a rationale should be shown. The answer arrives in
        // onRequestPermissionsResult. With the permission held, the action runs at once and the
        // pending state is cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102380.this,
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
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device is a phone. Each failure
     * ends in a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted())
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        else {
            if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {
                AudioItem aItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (aItem == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    if (aItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", aItem);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * Sets the list's current index, then plays through the service only when both the adapter
     * item and the service exist; with no service only the index moves. The title view is dropped
     * so setTrackTitle looks it up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem aItem = (adapter == null) ? null : ((PlaylistAdapter) adapter).getItem(index);
        if (aItem != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(startIntent);
            titleView = null;
            // If the connection has dropped, the start intent is reused for a new bind, and
            // updatePlaybackUi then runs from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return (getString(labelId));
    }
    /**
     * WRITE_SETTINGS is checked only from API 23 (Marshmallow) on. Earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }
        return (canWrite);
    }
    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE gives false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE));
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
    /**
     * The modes live in the "com.obvavik.shelat.AudioActivity" preferences, apart from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.obvavik.shelat.AudioActivity",
                android.content.Context.MODE_PRIVATE));
    }
    /**
     * The stored preference wins whenever a preferences object is returned. The playlist, then the
     * service, then SEQUENTIAL are used only when it isn't.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (shuffleMode);
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return (repeatMode);
    }
    /**
     * The stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode constant. A missing key yields OFF.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return (repeatMode);
    }
    /**
     * Same lookup as readSavedRepeatMode, with SEQUENTIAL for a missing key.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return (shuffleMode);
    }
    /**
     * Reads "listIndex" from getPreferences, so the position is kept per activity class. It
     * defaults to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). It also stores the
     * playlist's player-state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == -1) lastVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service holds a list matching this one, whether it is playing, paused or
     * stopped. Callers check the actual state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            isPlaying = true;
        return isPlaying;
    }
    /**
     * Looks up the seek bar again, then either connects it to the service or resets the whole
     * control bar. The connected path sets max and progress from the service, restarts the
     * one-second progress loop while playing and installs the seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is not set yet or still shows the "no
                    // track" placeholder, so error or stream text set by broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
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
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A user drag always updates the time text, but the service seeks only
                        // when it holds this list.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service, or another list in the service, the bar is disabled, all texts are
            // reset, blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    /**
     * The playlist is passed through the static setLoadedPlaylist before the SAVE intent starts.
     * The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio102380.PlaylistManager.action.SAVE",
                null, this, Audio102380_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102380_playlist.json");
        Audio102380_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }
    /**
     * Also makes the time text visible, because the stop can land on the invisible phase of the
     * blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Creates the adapter on first use, or points it at the new list, then restores the scroll and
     * handles pending auto-play. Playback starts only when the service is stopped, or paused on a
     * different list. For example, with the service paused on this same list, autoPlayTrack is
     * cleared without playing.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio102380));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            } else
                return;
            // Reached only after an auto-play or refresh request was handled. With neither
            // pending, the early return leaves the flag unchanged.
            pendingPlaylistRefresh = false;
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio102380_activity_title); }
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
    /**
     * Asks the manager to LOAD the saved JSON file with the given max age in milliseconds. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio102380.PlaylistManager.action.LOAD",
                null, this, Audio102380_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102380_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }
    /**
     * Replaces the refresh icon with a progress view. Without the menu item yet,
     * startProgressWhenReady defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean refreshAnimationStarted = false;
        if (refreshMenuItem != null) {
            refreshAnimationStarted = true;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = !refreshAnimationStarted;
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }
    /**
     * Builds "title (artist, album, year)" from the parts present, appends the uri when the item
     * has a url, and wraps the result in the listening_to string. Title "Song", artist "A", year
     * "1999" and no album give "Song (A, 1999)", followed by a space and the uri. With no title,
     * only the uri is used.
     */
    private String getNowPlayingText(AudioItem aItem) {
        String playerText = "";
        if (aItem != null) {
            String title = aItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = aItem.artist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                String album = aItem.album;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                String year = aItem.year;
                if (year != null && year.length() > 0)
                    hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    playerText = playerText + title + " (";
                    if (hasArtist) {
                        playerText = playerText + artist;
                        if (hasAlbum)
                            playerText = playerText + ", " + album;
                        if (hasYear)
                            playerText = playerText + ", " + year;
                    } else if (hasAlbum) {
                        playerText = playerText + album;
                        if (hasYear)
                            playerText = playerText + ", " + year;
                    } else if (hasYear) {
                        playerText = playerText + year;
                    }
                    playerText = playerText + ")";
                } else {
                    playerText = playerText + title;
                }
                if (aItem.hasUrl()) {
                    if (playerText.length() > 0)
                       playerText = playerText + ' ';
                    playerText = playerText + aItem.uri;
                }
            } else {
                String source = aItem.uri;
                if (source != null && source.length() > 0)
                    playerText = playerText + aItem.uri;
            }
        }
        return (getString(R.string.listening_to, playerText));
    }


    /**
     * Listens for SetRingtoneService's success and error broadcasts. Neither branch does any work.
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
     * Applies the playlist manager's results. samePlaylist is computed before the field is
     * replaced: it is true when the service has no list, or its list matches the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio102380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is taken over with the repeat and shuffle modes read before
                    // the replacement.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            // When the service's list differs from the loaded one but still
                            // matches it, the service's current track is looked up in the loaded
                            // list so the position carries over. A service list that doesn't match
                            // is left alone.
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.matches(loadedPlaylist)) {
                                    int cPos = servicePlaylist.getCurrentIndex();
                                    // The service's own index is trusted only if it points at the
                                    // item the service is playing. Otherwise the item is searched,
                                    // first as an item and then by uri, and cPos stays -1 when it
                                    // is not found, which isValidIndex rejects.
                                    if ((cPos == -1) || !AudioItem.areSame(servicePlaylist.getItem(cPos), audioService.getCurrentItem())) {
                                        cPos = -1;
                                        AudioItem aItem = audioService.getCurrentItem();
                                        if (aItem != null) {
                                            cPos = loadedPlaylist.indexOf(aItem);
                                            if (cPos == -1)
                                                cPos = loadedPlaylist.indexOfUri(aItem.uri);
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(cPos))
                                        loadedPlaylist.setCurrentIndex(cPos);
                                } else
                                    updateService = false;
                            }
                            // The loaded list takes over the service's playback state before the
                            // service switches to it.
                            if (updateService)
                                loadedPlaylist.playerState = audioService.getState();
                        }
                        if (updateService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After adoption, the list with its applied modes is written back through
                    // savePlaylist.
                    savePlaylist();
                    // When the service had no list or the matching old one, it is moved to the new
                    // list here, even if updateService was false.
                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls redraw afterwards, and a paused service on this list restarts
                    // the blinking time text, as on connect.
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState()
                            == AudioService.PlaybackState.Paused) &&
                            (titleBlinker != null))
                        titleBlinker.start();
                }
            } else if ("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the resource list is expanded instead.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same reconciliation as for a loaded list, without a save here because
                // expandPlaylist already asked for one after expanding. The spinner stops whether
                // or not a list came back.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio102380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        boolean updateService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.matches(loadedPlaylist)) {
                                    int cPos = servicePlaylist.getCurrentIndex();
                                    if ((cPos == -1) || !AudioItem.areSame(servicePlaylist.getItem(cPos), audioService.getCurrentItem())) {
                                        cPos = -1;
                                        AudioItem aItem = audioService.getCurrentItem();
                                        if (aItem != null) {
                                            cPos = loadedPlaylist.indexOf(aItem);
                                            if (cPos == -1)
                                                cPos = loadedPlaylist.indexOfUri(aItem.uri);
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(cPos))
                                        loadedPlaylist.setCurrentIndex(cPos);
                                } else
                                    updateService = false;
                            }
                            if (updateService)
                                loadedPlaylist.playerState = audioService.getState();
                        }
                        if (updateService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obvavik.shelat.Audio102380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf. Only ERROR_EXPANDING leads
                // to an action, which stops the spinner.
                String playlistStatus = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * activity's list. Every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.obvavik.shelat.extra.STATE"));
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (serviceState) {
                    // Playing redraws the full control state and stops any blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text and the pause button, with
                    // the time reset while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // The rows redraw after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is still held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Text that arrives while the
                // service is stopped is blanked, unless the title already shows the placeholder.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title text.
                if (errorString != null)
                    setTrackTitle(errorString);
            }
        }
    }
    /**
     * A background pass that brings the cache service's per-item state in line with the files on
     * disk and with what the audio service is playing, then redraws the rows if anything changed.
     * The activity field must be set before execute, because doInBackground reaches the playlist
     * and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio102380 activity;
        @Override
        protected final void onCancelled() {

        }
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. Nothing redraws after a cancel.
            boolean resultsChanged = (Boolean) result;
            if (!isCancelled() && resultsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean resultsChanged = false;
            // Runs only with a playlist and a bound cache service. Both loops stop early once the
            // task is cancelled.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // onWifi gates the cached-file checks. online gates resuming queued downloads.
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();
                AudioItem cItem = null;
                boolean isCurrentPlaylistPlaying = false;
                if ((activity.audioService != null)) {
                    isCurrentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against the empty
                    // item, so no row counts as current.
                    cItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = activity.playlist.size();
                    for (int i = 0; (i < listCount) && !isCancelled(); ++i) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null) continue;
                        String fromUri = aItem.uri;
                        boolean isCurrentTrack = aItem.isSameTrack(cItem);
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A pinned entry keeps its downloaded mark only if the cached file
                            // exists and the device is on Wi-Fi. Off Wi-Fi the file check is
                            // skipped, valid stays false and the mark is cleared.
                            if (cacheItem.pinned) {
                                boolean valid = false;
                                if (onWifi) {
                                    if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cachedFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                                        if (cachedFile.exists())
                                            valid = true;
                                    }
                                }
                                if (!valid) {
                                    resultsChanged = true;
                                    activity.cacheService.setDownloaded(fromUri, false);
                                }
                            } else {
                                // An unpinned DOWNLOADED entry is marked downloaded again when its
                                // file is found, and reset to NONE otherwise. Either way the rows
                                // redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (onWifi) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                                valid = true;
                                        }
                                    }
                                    if (valid) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    resultsChanged = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted when online, for downloadable
                            // non-live items.
                            if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                    activity.cacheService.download(aItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track of this list is reset to STOPPED.
                                if (!isCurrentPlaylistPlaying || !isCurrentTrack) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    resultsChanged = true;
                                }
                            }
                        }
                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. Any other service state
                        // leaves it unchanged.
                        if (isCurrentPlaylistPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                resultsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                resultsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file checks run, and play
                    // states are left as they are.
                    int listCount = activity.playlist.size();
                    for (int i = 0; (i < listCount) && !isCancelled(); ++i) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null) continue;
                        String fromUri = aItem.uri;
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean valid = false;
                                if (onWifi) {
                                    if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File cachedFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                                        if (cachedFile.exists())
                                            valid = true;
                                    }
                                }
                                if (!valid) {
                                    resultsChanged = true;
                                    activity.cacheService.setDownloaded(fromUri, false);
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (onWifi) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                                valid = true;
                                        }
                                    }
                                    if (valid) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    resultsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (resultsChanged);
        }
    }
}
