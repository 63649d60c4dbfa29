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
 * Handles taps on the control bar itself and also serves as the row-tap and row-context-menu
 * listener for PlaylistAdapter, which refreshPlaylistView builds with this activity in all three
 * listener slots.
 */
public class Audio95898 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for the five player actions and
     * unregistered in onStop. Each branch updates one part of the control bar; nothing here talks
     * back to the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while the service is not yet set, so broadcasts
            // that arrive before onServiceConnected, or that concern a list shown by another
            // screen, leave this UI untouched.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState and NullPointerException when the extra is missing, so the sender
                // must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, blinking stops with the time visible, and both the bar and
                    // the time text restart at zero before the new duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopping clears the title to an empty string unless it already shows the
                    // no-track text, which is kept; the bar and time go back to zero and the play
                    // button returns.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi reloads duration and position and, since the service now
                    // reports playing, posts progressUpdater so the bar starts moving once a
                    // second.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // While paused the play button shows and the current-time text blinks; the
                    // next Preparing, Stopped or Playing broadcast stops the blinking through
                    // resetTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the adapter rebinds every visible row. recyclerView is
                // set in onCreate, so it is not null by the time onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The bar and the time text get the same millisecond value, so they stay in
                    // step; a missing extra moves both to 0.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // when the service is stopped and the title currently shows something other than
                // the no-track string, matching what the Stopped branch does.
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the body, so TRACK_CHANGED and any other action end here without
            // an effect. A null error message leaves the current title in place.
            if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the list the manager
     * left in its shared slot, reapply this screen's repeat and shuffle modes, pass it to the
     * player and redraw; NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING only
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean wasPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist sharedPlaylist;
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because matches must compare the service's
                // list against the old instance. It is true when the service has no list at all or
                // holds one matching the current list.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap because their fallback path, used when no
                // preference is available, reads the fields of whatever playlist currently holds.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // A null shared list means nothing usable arrived; the current list, adapter and
                // service state stay as they were.
                sharedPlaylist = Audio95898_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By now this.playlist is already the new list, which is what
                    // syncServicePlaylist compares against. refreshPlaylistView then hands the
                    // same instance to the adapter, restores the scroll position and may start a
                    // pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIcons();
                    // Only the loaded path writes the list back here; the expanded path is not
                    // saved in this receiver because expandPlaylist already sends
                    // SAVE_AFTER_EXPANDING set to true.
                    savePlaylist();

                    // When the service was idle or already on this list it is given the new
                    // instance once more, with start position 0, so it plays from the same objects
                    // the adapter shows.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // A service that is paused on this list keeps the time text blinking, the same
                    // as after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so a fresh expansion from the resource arrays
                // starts; its outcome returns here later as EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                sharedPlaylist = Audio95898_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIcons();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the shared list was null, so a finished expansion
                // never leaves the refresh action spinning.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action and ends here; only ERROR reads the status extra.
            if (!"com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus; a missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the list on a worker thread and reconciles each track's cache entry with the files on
     * disk, the network and the player, then returns whether any entry was changed so
     * onPostExecute can redraw. The activity field must be set before execute, and the loop stops
     * between tracks once the task is cancelled, as onStop does for syncTask.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Back-reference to the screen; doInBackground dereferences it with no null check, so it
         * has to be assigned before the task runs.
         */
        Audio95898 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Network state is sampled once per run, so every track in one pass is judged
                // against the same Wi-Fi and online values even if connectivity changes during the
                // loop.
                boolean onWifi = NetworkState.isWifi();
                boolean onNetwork = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    // When the service plays another list, playingItem is AudioItem.empty();
                    // isCurrentItem is only acted on together with sameAsPlaying below, so no row
                    // of this list is treated as the player's track in that case.
                    boolean sameAsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = sameAsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String streamUrl = item.uri;
                            boolean isCurrentItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(streamUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(streamUrl);
                                // A pinned entry is marked not downloaded unless the device is on
                                // Wi-Fi and the cached file still exists on disk; a pinned entry
                                // that passes both checks is left as it is.
                                if (cacheItem.pinned)
                                {
                                    if (!(onWifi && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(streamUrl, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED entry is confirmed as downloaded when
                                    // on Wi-Fi with its file present, and reset to NONE otherwise;
                                    // either outcome counts as a change that triggers a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (onWifi && activity.isCacheFilePresent(cacheItem.fileName))
                                        {
                                            activity.cacheService.setDownloaded(streamUrl, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
                                        }
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only while online, and only
                                // for downloadable items that are not live streams; queued live
                                // streams stay queued.
                                if (onNetwork && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the track the service is on for this same list,
                                    // so rows that are no longer the player's track stop showing
                                    // as active.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!(sameAsPlaying && isCurrentItem))
                                        {
                                            activity.cacheService.setState(streamUrl, CacheItem.CacheState.STOPPED);
                                            cacheUpdated = true;
                                        }
                                    }
                                }
                            }
                            // This block sits outside the hasItem check, so the player's current
                            // track gets its state even when it had no cache entry yet: STREAMING
                            // or PLAYING while playing, chosen by isStreaming, PAUSED while
                            // paused, and unchanged otherwise.
                            if (sameAsPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(streamUrl, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(streamUrl, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(streamUrl, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the disk and network checks run; there is no
                    // current track, so PLAYING and STREAMING states are not touched in this
                    // branch.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String streamUrl = item.uri;
                            if (activity.cacheService.hasItem(streamUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(streamUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!(onWifi && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(streamUrl, false);
                                        cacheUpdated = true;
                                    }
                                    // Pinned entries skip the DOWNLOADED check, which gives the
                                    // same outcome as the if/else in the player branch above.
                                    continue;
                                }
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(streamUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to a Boolean for onPostExecute; it is also false when there was no list or
            // no cache service.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // result is always the Boolean returned above, so the unboxing cannot meet null. Only
            // a run that is not cancelled and changed at least one entry rebinds the rows.
            Boolean updated = (Boolean) result;
            if ( ! isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Request code for the system write-settings screen; it is different from the storage
     * permission codes 1 to 3, which reuse the menu's sound type and arrive through
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
    private static boolean SHARED_INSTANCE = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy; it is null
     * before the first bind completes, so almost every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound together with the player in onStart. When it is null, download and delete requests
     * fall back to starting AudioCacheService with an explicit intent, while cancel and
     * reset-progress do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask syncTask;
    /**
     * Created in onCreate and used for all three receivers, so they receive only broadcasts sent
     * within this process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view, read in onSaveInstanceState while the
     * dialog shows and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills its views only when it is
     * set, and both the OK button and cancel clear it.
     */
    boolean trackInfoShowing;
    /**
     * Texts shown by dialog 2. They are filled by fillTrackInfo or by the TrackInfoCallback, read
     * by onPrepareDialog, and saved and restored across recreation; an empty or null artist,
     * album, year, stats or description hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable so a recreated screen knows a fetch was under way, and it is cleared when a
     * result arrives or the spinner is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the screen can
     * cancel it; every result path sets it back to null.
     */
    TrackInfoTask metadataLoader;
    /**
     * URI of the last live stream whose status page failed with NO_STATUS_PAGE or BAD_HTML; that
     * URI is not fetched again and shows empty info instead. Declared volatile so a write from any
     * thread is seen by later reads.
     */
    volatile String lastBadPageHtml;
    /**
     * Decides whether the list goes through the playlist manager: it controls loading in onCreate,
     * the refresh action, saving in onStop and reloading in onRestart; it is restored from saved
     * state on recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; the spinner methods test it before changing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner that was requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is found, and it survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It can be replaced by the manager's shared list or by the
     * service's matching instance, so every replacement is followed by handing the new instance to
     * the adapter.
     */
    private Playlist playlist;
    private MetadataTask cacheTask;
    /**
     * Views looked up lazily by id and cached. onStop clears titleView and seekBar, and playTrack
     * clears titleView, so the next use looks them up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appNameResId;
    /**
     * Last text put in the track title, kept even when the view is missing, so it can be compared
     * with the no-track string and restored after recreation.
     */
    private String statusText;

    /**
     * Parks a ringtone, notification or alarm request while the user passes the write-settings
     * screen or the storage permission prompt; the type uses the menu numbering 1, 2, 3, not
     * RingtoneManager values.
     */
    private int pendingSoundType;
    private int pendingTrackIndex;

    private PlayerType playerType;

    /**
     * Created on first use by showToast and then reused, so each new mode message replaces the
     * text of the same toast.
     */
    private Toast toast;

    /**
     * primaryColor tints play, pause, previous, next and the time and title texts; tintColor tints
     * the shuffle and repeat icons when their mode is off, while an active mode switches them to
     * primaryColor.
     */
    private int primaryColor;
    private int tintColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind that has not completed is also undone.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Polls the player position while playing, rescheduling itself on the seek bar one second
     * later; created in the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Drives the blinking of the current-time text view while paused; titleBlinkOn holds the
     * visibility the next tick applies.
     */
    private Blinker titleBlinker;
    private boolean titleBlinkOn;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; metadata callbacks use it to reach dialog code.
     */
    private final Handler handler;

    private int displayRotation;

    /**
     * Filled from the AutoPlayTrack extra only on a fresh start and consumed by whichever of
     * onServiceConnected or refreshPlaylistView first finds both a list and a service.
     */
    private int autoPlayTrack;
    /**
     * All five start true in the constructor; they gate which context-menu entries are added and
     * whether share is shown as a toolbar action.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * -1 means unset. appNameResId stays -1 until onCreate fills it. pendingSoundType and
     * pendingTrackIndex are -1 while no ringtone request is waiting. displayRotation is -1 until
     * read. autoPlayTrack is -1 when no track was requested.
     */
    public Audio95898()
    {
        this.appNameResId = -1;
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at the same fixed value and are replaced by applyThemeColors at the
        // end of onCreate and again when the toolbar swatch is ready.
        this.primaryColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the player binds. audioService and serviceBound are set first so that
        // updatePlayerUi and isPlayingThisPlaylist can see the service; the list reconciliation,
        // any requested auto-play and the mode icons follow in that order.
        this.playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The service instance comes from the binder's serviceRef and may be null;
                // updatePlayerUi, isPlayingThisPlaylist and the block below each check for that.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlayerUi();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTitleBlink();
                }
                if (Audio95898.this.playlist != null && Audio95898.this.audioService != null)
                {
                    Playlist servicePlaylist = Audio95898.this.audioService.getPlaylist();
                    // A service list that matches this one replaces the local instance, so the
                    // rows follow the service's copy. A different non-empty service list is left
                    // alone. An empty or missing one is replaced by this screen's list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (Audio95898.this.playlist.matches(servicePlaylist))
                        {
                            Audio95898.this.playlist = servicePlaylist;
                            Audio95898.this.audioService.startPosition = 0;
                            Audio95898.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio95898.this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        Audio95898.this.audioService.setPlaylist(Audio95898.this.playlist);
                        Audio95898.this.audioService.startPosition = 0;
                        Audio95898.this.audioService.setAutoResume(false);
                    }
                    // A track index from the launching intent takes priority over the generic
                    // pending flag. Both are cleared after one attempt, and playTrack plays only
                    // if the adapter already holds that row.
                    if (Audio95898.this.autoPlayTrack >= 0)
                    {
                        Audio95898.this.playTrack(Audio95898.this.autoPlayTrack);
                        Audio95898.this.autoPlayTrack = -1;
                        Audio95898.this.autoPlayPending = false;
                    }
                    else if (Audio95898.this.autoPlayPending)
                    {
                        Audio95898.this.playTrack(0);
                        Audio95898.this.autoPlayPending = false;
                    }
                }
                Audio95898.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // On every bind the cache service is pointed at audio_cache.dat and asked to merge
                // in and delete Audio95898_cache.dat, using the file names exactly as given.
                cacheService.switchToCache("audio_cache.dat");
                cacheService.requestMergeAndDelete("Audio95898_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheTask = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible; before that view
        // has been looked up a tick does nothing.
        titleBlinker = new Blinker(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Reads the player position once per run. A position of -1 is still passed to the bar
        // while the text shows 0:00. The runnable reposts itself only while the service reports
        // playing, so the loop ends by itself after pause or stop.
        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Dispatches the control bar by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the service this list and then asks it to play the list's current
                // index, or 0 without a list, using a start intent built from the service's own
                // play action and class.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio95898");
                }
            }
            else
            {
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else
                    {
                        if (id == R.id.prev)
                        {
                            // When the service is on this list, previous and next go to the
                            // service; otherwise only the local cursor moves and the rows redraw,
                            // so the next Play starts from the moved position. Without any list a
                            // toast says so.
                            if (isPlayingThisPlaylist())
                            {
                                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            if (id == R.id.next)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                else if (playlist != null)
                                {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                // Only SEQUENTIAL switches shuffle on; SHUFFLE, or any other mode,
                                // switches it back to SEQUENTIAL.
                                if (id == R.id.indicator_shuffle)
                                {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                {
                                    if (id == R.id.indicator_repeat)
                                    {
                                        // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS,
                                        // then back to OFF; each step saves the mode and shows its
                                        // own toast.
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode)
                                        {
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
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the lowercase of Audio followed by _event, so it always returns audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * type is a RingtoneManager constant, so 1 is ringtone, 2 notification and 4 alarm, not the 1
     * to 3 menu numbering; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * The share item is shown as a toolbar action or removed, depending on shareActionEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now; the three-argument super call belongs to AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets the mode on both this list and the service's list, shuffling each when turning shuffle
     * on. The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, so
     * getShuffleMode reads the new value right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service list has the same order as this one, it is not shuffled a second time.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Passing null or an empty message, as the options menu does, saves the mode without
        // showing a toast.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches the tint to primaryColor; SEQUENTIAL, and
     * any other value, resets the shuffle drawable and tints it with tintColor. A missing button
     * is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton selectedButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (selectedButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            selectedButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode instead of by editing its
     * list. The mode is stored under REPEAT_MODE, which loadSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ by tint, tintColor for OFF and primaryColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView selectedButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (selectedButton != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    selectedButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            selectedButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Returns true for the ids this screen acts on and otherwise defers to the base class; the
     * three repeat items count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so that refreshPlaylistView can
            // restore it once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio95898");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text, followed by the stream URI for
            // remote items. Without a service track it comes from the list's current item, and if
            // it is still empty the app name is shared in the listening_to string.
            case R.id.share:
                {
                    String trackInfo = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (trackInfo.length() > 0)
                            {
                                trackInfo += " ";
                            }
                            trackInfo += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (trackInfo.length() == 0)
                    {
                        trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    startActivity(sendIntent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text for one item. Example: title Song, album Best, empty artist, year 1999
     * gives Song (Best, 1999); a remote item then gets a space and its URI. With no title only the
     * URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                // The variable named genre holds audioItem.year. Parentheses are added only when
                // at least one of album, artist or year is non-empty, and separators go only
                // between present parts.
                if (haveAlbum || haveArtist || haveGenre)
                {
                    String separator = "";
                    title = title + " (";
                    if (haveAlbum)
                    {
                        title = title + album;
                        separator = ", ";
                    }
                    if (haveArtist)
                    {
                        title = title + separator + artist;
                        separator = ", ";
                    }
                    if (haveGenre)
                    {
                        title = title + separator + genre;
                    }
                    title = title + ")";
                }
                nowPlaying = title;
                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            }
            else
            {
                // A title-less item contributes just its URI, with no remote check and no
                // parenthesised details.
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress shown while
     * fetching it. Dialog 2's view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its children; OK and cancel both clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch, forgets the pending item and
                // removes dialog 3, so the next show builds a fresh instance and starts a new
                // fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio95898.this.metadataLoader != null) {
                            Audio95898.this.metadataLoader.cancel(true);
                            Audio95898.this.metadataLoader = null;
                            Audio95898.this.pendingItem = null;
                            Audio95898.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework reshows it after
     * recreation. For dialog 2 it copies the trackInfo fields into the views; for dialog 3 it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (trackInfoShowing)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = "";
                        // An empty or missing title still shows a placeholder, while each later
                        // section hides its heading, divider line and text together when its field
                        // is empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling before layout would find no content height to
                            // scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else
        {
            if (id == 3)
            {
                // Live streams go through StreamInfoTask2 and report through showTrackInfo; files
                // and assets go through a task that reports to the TrackInfoCallback. The
                // successful and failing paths shown here end by removing dialog 3 on the handler.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A URI that last failed with a bad status page is not fetched again, and
                        // its dialog opens straight away with empty info.
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask2 newTask = new StreamInfoTask2(new Downloader.DownloadListener()
                            {
                                @Override
                                public void onDownloaded(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only these two page errors are remembered in
                                    // lastBadPageHtml; other error codes are not recorded.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                        lastBadPageHtml = url;
                                }
                            });
                            metadataLoader = newTask;
                            newTask.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // info may be null; then the title falls back to the item's own title,
                            // while album, artist and year stay null and their sections are
                            // hidden.
                            final String title = (info != null) ? info.title : null;
                            final String album = (info != null) ? info.album : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String year = (info != null) ? info.year : null;
                            metadataLoader = null;
                            pendingItem = null;
                            // The dialog changes are posted to handler, so they run on the thread
                            // that created the activity whatever thread delivers the callback.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the app's assets, under the list's folder when
                    // one is set: folder music with URI a.mp3 gives music/a.mp3, and an empty
                    // folder gives a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask newTask = new AssetInfoTask(listener);
                        metadataLoader = newTask;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            newTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the dialog then opens with empty info instead of hanging
                            // on the spinner.
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by its URI with StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    metadataLoader = streamInfoTask;
                    streamInfoTask.execute(new String[] {item.uri});
                    return;
                }
                // With no pending item, the spinner closes with a toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio95898.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With a song title, the title becomes the item
     * title, a blank line and the song title. The stats list status, current and unique, peak and
     * max listeners and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so only that shared instance, or null,
        // takes the plain path.
        if (info != null && info != TrackInfo2.empty())
        {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A status of 0 shows offline and any other value shows online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shared end of the live-stream path: the loader and pending item are cleared at once, then on
     * the handler dialog 3 is swapped for dialog 2 filled by fillTrackInfo.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    Audio95898.this.removeDialog(3);
                    Audio95898.this.fillTrackInfo(item, info);
                    Audio95898.this.trackInfoScrollY = 0;
                    Audio95898.this.trackInfoShowing = true;
                    Audio95898.this.showDialog(2);
                    Audio95898.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id carries the track index and the group id the action, as added in
     * onCreateItemContextMenu; group 6 opens track info and the others go through the switch. An
     * id of -1 or an unknown group defers to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            int groupId = menuItem.getGroupId();
            if (groupId != 6)
            {
                boolean changed = false;
                switch (groupId)
                {
                    case 1:
                        // Groups 1 to 3 first need WRITE_SETTINGS; without it the request is
                        // parked and resumed from onActivityResult, and with it the storage
                        // permission step comes next.
                        if (ringtoneMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkStoragePermissionAndSet(1, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkStoragePermissionAndSet(2, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkStoragePermissionAndSet(3, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        // Share uses the same text builder as the toolbar share action, but for
                        // the long-pressed row instead of the current track.
                        if (shareMenuEnabled)
                        {
                            Intent intent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null)
                                {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    if (nowPlaying.length() == 0)
                                    {
                                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track, then play it once the download finishes
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own IdGenerator request code;
                                // PendingIntents that differ only in extras but share a request
                                // code would be treated as the same one.
                                int pendingIntentId = IdGenerator.next();
                                String title = item.title;
                                Intent autoPlayIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                                autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio95898_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    autoPlayIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                }
                                // The play intent carries the list id, the manager's action
                                // prefix, an optional title and a PendingIntent that starts a load
                                // of the saved list file.
                                Intent loadIntent = Audio95898_PlaylistManager.createLoadIntent(this, "Audio95898_playlist.json");
                                autoPlayIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingIntentId, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null)
                                {
                                    // With the cache bound the download is requested directly with
                                    // the auto-play PendingIntent; otherwise a DOWNLOAD intent
                                    // carrying the same data starts AudioCacheService.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio95898");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // Plain download: direct call when the cache is bound, otherwise a
                                // DOWNLOAD intent with AUTOPLAY false; live streams and
                                // non-downloadable items are skipped.
                                if (cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; unlike download and delete
                        // there is no intent fallback.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both play the track, exactly like tapping the row.
                    case 15:
                        playTrack(trackIndex);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio95898");
                        break;
                    case 16:
                        // Pause and stop reach the service only when it plays this list and the
                        // row is its current track.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            // Resets saved progress to zero. For the player's current track it
                            // also seeks to 0; for any other track only the cache's stored
                            // progress is reset, which needs the cache service. Rows redraw only
                            // when something changed.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete goes directly to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                                else
                                {
                                    cacheService.deleteDownload(item.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            else if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Any real track id counts as handled, even when there was no list to act on.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position plays
     * that row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio95898");
    }

    /**
     * Adds entries only for a valid index. The index becomes the item id and the group encodes the
     * action that onContextItemSelected switches on; the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService())
            {
                contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled)
            {
                contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled)
            {
                contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled)
            {
                contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * with no phone radio, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime check for WRITE_SETTINGS, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Parks the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50; Cancel, any other button or dismissing the dialog drops
     * the parked request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                Audio95898.this.startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Last gate before setAsSound: WRITE_EXTERNAL_STORAGE must be held. The menu type doubles as
     * the permission request code, so onRequestPermissionsResult maps 1, 2, 3 back to ringtone,
     * notification and alarm.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog appears only when the system says a rationale should be
            // shown; OK then requests the permission with pendingSoundType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95898.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // With the permission held, the menu type is turned into the matching RingtoneManager
        // type, and the parked request is cleared whatever the outcome.
        switch (type)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Codes 1 to 3 are this screen's storage requests; a grant resumes the parked track with the
     * matching sound type, and a denial just ends it.
     */
    @Override
    public void onRequestPermissionsResult(int permRequestCode, String[] permissions, int[] grantResults)
    {
        switch (permRequestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permRequestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, so a later grant cannot act on a stale
        // track index.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid and the item is
     * not a live stream; a ringtone additionally needs a phone. The item, list folder and
     * RingtoneManager type then go to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        // type is a RingtoneManager value here, so getSoundTypeName receives 1, 2
                        // or 4 and finds a name for each.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The grant is re-checked directly instead of through resultCode. If granted and a request is
     * parked, it resumes at the storage permission step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermissionAndSet(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls, wires the listeners, sets up the list view, restores saved state and
     * reads the auto-play extra; then it loads or expands through the manager, builds the list
     * from resources, or, while the manager is already busy, only restores the refresh flags and
     * spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95898_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout,
            // which onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found through the lazy lookups, so each is fetched
        // only when still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource is resolved once and reused by both share paths.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when a track info dialog was showing or being fetched before recreation
        boolean retrievingTrackInfo;
        // Restores parked ringtone requests, track-info state, the last title text and the refresh
        // flags; a saved pending item marks a fetch in progress even if the dialog was not
        // showing.
        if (savedInstanceState != null) {
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            retrievingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = retrievingTrackInfo;
            this.lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                retrievingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back before the service connects, so the bar does not flash
            // empty while binding.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retrievingTrackInfo = false;
        }
        Intent filterIntent = getIntent();
        if (filterIntent != null) {
            // The auto-play extra is used only on a fresh start, so recreating the screen does not
            // start the same track again.
            this.autoPlayTrack = savedInstanceState == null ? filterIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            filterIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its JSON file, otherwise the
        // list is built right here from the resource arrays.
        if (!Audio95898_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95898_track_types, R.array.Audio95898_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally passes a one-day maximum age; while track info is showing or being
                // fetched it passes 0 instead.
                loadPlaylist(!this.trackInfoShowing && !retrievingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed id Audio95898/playlist_56 is the same one expandPlaylist uses, so both
                // ways of building the list produce lists with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio95898/playlist_56";
                builder = builder.fromResources(this, R.array.Audio95898_track_files, R.array.Audio95898_track_titles, R.array.Audio95898_track_descriptions, R.array.Audio95898_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working and its result will arrive through
            // PlaylistManagerReceiver. The flags are recomputed only on a fresh start, since saved
            // state restored them otherwise.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95898_track_types, R.array.Audio95898_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio95898_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON list; PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED results.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio95898.PlaylistManager.action.LOAD", null, this, Audio95898_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95898_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * -1 means derive primaryColor from the toolbar theme's primary text color; any other value is
     * used as given. If there is no toolbar theme and color is -1, primaryColor keeps its previous
     * value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // tintColor equals primaryColor unless a toolbar theme exists, in which case it becomes
        // that theme's secondary text color derived from primaryColor.
        this.tintColor = this.primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), this.primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95898_activity_title);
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
     * statusText is updated even when the view is missing, so the text is not lost and
     * onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Plays one row: the list cursor moves first so the service receives the chosen index.
     * Playback starts only if the adapter has that row and the service is set; without a list the
     * service is handed null.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // titleView is dropped so the next setTrackTitle looks up the view again.
            titleView = null;
            // When the connection was lost, the screen rebinds with the same play intent and
            // returns; onServiceConnected then refreshes the UI.
            if ( ! serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Seeds the manager's shared slot with a list carrying only id, source, modes and owner,
     * passes the four resource ids and the file name, and asks for a save after expanding; the
     * spinner runs until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio95898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95898_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95898/playlist_56";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio95898_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95898_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95898_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95898_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95898_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95898_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current list, then restores the
     * scroll position. Auto-play only starts when the service is stopped, or paused on a different
     * list, so a playing service is never interrupted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95898));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is never tried
                // a second time.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameAsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place in the list. At both call sites in
     * PlaylistManagerReceiver, this.playlist has already been set to newPlaylist. When the service
     * holds a list that does not equal this.playlist but matches the new one, the service's
     * current index is carried over. A service list that is neither is left untouched by the early
     * return below. In every other case the service ends up with newPlaylist and playIndex 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // The carry-over applies only when the service's list is a different instance from
                // this.playlist but matches the new one.
                if (!current.isEqualTo(this.playlist))
                {
                    if (!current.matches(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The stored index is trusted only while it still points at the player's
                    // current item. Otherwise the item is searched in the new list by identity and
                    // then by URI; example: stored index 3 while the player is on the item now at
                    // 5 gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own cursor
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list records the player's current state for its rows.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Back from the background, the manager's stored status decides the next step for an
     * expandable list: EXPANDED starts a fresh expansion, SAVED reloads with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio95898_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A named preferences file holds the modes, while the scroll position uses the activity's own
     * file from getPreferences.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string names no RepeatMode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins; the list, then the service, then OFF are used only when no
     * preference value is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same order as getRepeatMode, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0. The player state name and the current track index are stored alongside it.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Looks up the seek bar when needed, then puts bar and time text back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The file name is resolved to a path by the cache service; a missing service, or a null or
     * empty name, returns false.
     */
    private boolean isCacheFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * The central test for whether player events and controls apply to this screen: a service is
     * set, a list exists and the service's list matches it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Saves everything onCreate restores. The dialog scroll offset is saved only while dialog 2 is
     * showing, so otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingSoundType", pendingSoundType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll view is read live here because the offset is only known to the view.
        if (this.trackInfoShowing && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stops the blinking and cancels any metadata fetch. audioService is cleared so later
     * callbacks find no service; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        titleBlinker.stop();
        if (this.metadataLoader != null)
        {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each time the menu opens, the submenu entry that matches the current shuffle and repeat
     * modes is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu offOnMenu = shuffleItem.getSubMenu();
            if (offOnMenu != null)
            {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = offOnMenu.findItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF, and any mode not listed, checks the Off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the player type, binds player and cache once per start, registers the receivers, then
     * refreshes the bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound in the same step, which is why onStop unbinds both when the
        // player flags are set.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so every start registers each one once.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio95898.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // If the service is not set yet this shows the idle no-track state; onServiceConnected
        // refreshes the bar again once the bind completes.
        updatePlayerUi();
    }

    /**
     * Does nothing until the current-time view has been looked up; afterwards it stops the blinker
     * and leaves the time visible.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this list; in every
     * other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean paused = true;
        if (playing && isPlayingThisPlaylist())
        {
            paused = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (paused)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (paused)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when the title view is not
                    // cached yet, nothing was shown, or it shows the no-track string, so a text
                    // set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser separates drags from the setProgress calls made by the poller
                        // and broadcasts, so only user drags seek the player; a drag while another
                        // list plays only moves the text.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: bar disabled at zero, play button shown, both times at 0:00,
                // no-track title, no blinking, rows rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio95898_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The cache connection is unbound together with the player, since onStart always binds
        // both in the same step.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The list travels to the manager through its static shared slot, not inside the intent, so
     * the slot must be set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio95898.PlaylistManager.action.SAVE", null, this, Audio95898_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95898_playlist.json");
        Audio95898_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Replaces the refresh action with the progress layout; before the menu exists, the request is
     * remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the action view if the item exists and always drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * A body color of -1 leaves the control bar background unchanged; iconColor goes straight to
     * applyThemeColors, where -1 again means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBodyColor, int iconColor) {
        if (toolbarBodyColor != -1) {
            this.toolbarColor = toolbarBodyColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * The scroll position is saved on every pause, so it is current when the screen returns or the
     * list is refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        this.retainedForConfigChange = false;
    }

    /**
     * Called after onPause during a configuration change, so the flag stays true only when the
     * activity is being recreated for such a change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Callers pass a track URI. A null argument returns false, and a URI equal to the last failed
     * one returns false.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(this.lastBadPageHtml);
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument;
     * dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
