/*
 * Shows a playlist in a RecyclerView with footer music controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService handles downloads. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * unbinds and unregisters them. The playlist is either built from resource arrays in onCreate or
 * delivered by Audio77652_PlaylistManager broadcasts after a load or expand request. It is then
 * shared with the service when the service holds none or a matching one. Service broadcasts drive
 * the seek bar, time labels, play and pause buttons and a blinking indicator while paused. Shuffle
 * and repeat modes are stored in SharedPreferences and mirrored onto the playlist and the service.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.shelat.AudioService.PlaybackState;
import com.obvavik.shelat.CacheItem.CacheState;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons. It is also the item-click and
 * context-menu listener for PlaylistAdapter, which refreshPlaylistView creates with this activity
 * in all three roles.
 */
public class Audio77652 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Footer background color, stored by onToolbarSwatchReady whenever the swatch supplies a
     * background other than -1.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it through AppUtils. The share actions pass it to
     * AppUtils.getAppName to build fallback text when no track text exists.
     */
    int appNameResId;
    /**
     * Copy of the text last written by setTrackTitle, kept even while the title view is absent. It
     * is saved in instance state and compared with the no_track string to decide whether incoming
     * now-playing text should replace or blank the title.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected from the binder and cleared in onDestroy.
     * onServiceDisconnected leaves it in place, so code guards on null rather than on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps one receiver from being registered twice. The ringtone and playlist
     * receivers follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the context-menu cache actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation task. onStop cancels it, which ends its loop early and makes
     * its onPostExecute skip the list refresh.
     */
    private CacheSyncTask syncTask;
    /**
     * Layout inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is saved across recreation,
     * reapplied after layout, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled before DIALOG_TRACK_INFO is shown; onPrepareDialog hides
     * any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set by the track info context action before the
     * loading dialog opens, and cleared when results arrive, on cancel, on an asset error or in
     * onDestroy. It is parcelled into instance state so onCreate can tell that a lookup was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; the loading dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose status lookup failed with NO_STATUS_PAGE or BAD_HTML.
     * isNewStatus compares against it, so that stream is not queried again. volatile makes a write
     * from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the resource arrays. The playlist then comes from
     * Audio77652_PlaylistManager by load or expand, and onStop saves it back to PLAYLIST_FILENAME.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 if no
     * autoPlayTrack is waiting; each consumer clears it after acting.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having found the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while refreshNeeded is true. showRefreshItem puts a progress
     * view on it and hideRefreshItem removes that view.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a progress request made before the menu existed, so
     * onCreateOptionsMenu can apply it. refreshNeeded decides whether the menu keeps its Refresh
     * item. Both survive recreation through instance state.
     */
    private boolean progressWhenReady, refreshNeeded;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Sound request waiting on a permission step, where -1 means none. The request code is one of
     * the WRITE_SETTINGS_* codes 1 to 3, and the item id is a playlist index. Both are saved in
     * instance state and cleared once the request completes or is refused.
     */
    private int pendingRequestCode;
    private int pendingItemId;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Playlist shown in the list. It can be replaced by the service's instance or by one from
     * Audio77652_PlaylistManager, and stays null until one of those or the resource builder
     * supplies it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask cacheTask;

    /**
     * Views are looked up lazily; onStop nulls titleView and seekBar so they are looked up again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another.
     */
    private Toast toast;
    /**
     * Both start at the same constant until applyThemeColors replaces them. primaryColor tints the
     * transport controls and time labels; iconColor tints the inactive mode indicators.
     */
    private int primaryColor, iconColor;

    /**
     * bindRequested is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound, bindRequested;
    /**
     * Feature switches, all true from the initializer; they gate the context-menu sound and share
     * entries and the toolbar share action.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    /**
     * Visibility the blinker applies on its next run; flipped after each run.
     */
    private boolean blinkVisible;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity.
     * Task callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler handler;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
     * The first of onServiceConnected or refreshPlaylistView to reach it with a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack;

    {
        // Instance initializer: -1 marks "no value" for the resource id, the pending sound request
        // and the auto-play index.
        appNameResId = -1;
        pendingRequestCode = -1;
        pendingItemId = -1;
        playerType = PlayerType.STREAM;

        toast = null;
        // Initial tint constant, kept until applyThemeColors replaces it.
        primaryColor = -536870913;
        iconColor = -536870913;

        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;

        blinkVisible = false;
        handler = new Handler();

        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Off the main thread, reconciles the cache entry of every playlist item with the files on
     * disk and with the service's playback state. The activity field must be set before execute,
     * since doInBackground dereferences it directly. The result says whether any cache entry was
     * written.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio77652 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Becomes true after any cache write, so the adapter is redrawn only when something
            // may have changed.
            boolean modified = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
                // Both network flags are read once per run. The isWifi result gates the local file
                // checks below: when it is false, every pinned or DOWNLOADED entry is treated as
                // having no file. The isOnline result gates resuming QUEUED downloads.
                boolean downloadAllowed = NetworkState.isWifi();
                boolean wifiRequired = NetworkState.isOnline();

                if(activity.audioService != null)
                {
                    // Service state applies only to the service's own playlist. For any other
                    // playlist, currentTrackItem is AudioItem.empty(), a non-null placeholder that
                    // isSameTrack can compare against.
                    boolean currentTrackPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = currentTrackPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    // Checking isCancelled on each pass lets the cancel from onStop end the loop
                    // before the next item.
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        // Null entries are skipped, not counted as changes.
                        if(audioItem == null)
                            continue;

                        String uriString = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentTrackItem);

                        if(activity.cacheService.hasItem(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            // Pinned entry: its file must exist at the path the cache service
                            // builds from fileName. Otherwise setDownloaded(false) returns the
                            // entry to streaming.
                            if(cacheItem.pinned)
                            {
                                // Resource is local.
                                boolean isAvailable = false;
                                if(downloadAllowed && activity.cacheService != null)
                                {
                                    String pathname = cacheItem.fileName;
                                    if(pathname != null && pathname.length() > 0)
                                    {
                                        String filename = activity.cacheService.getPath(pathname);
                                        File localFile = new File(filename);
                                        if(localFile.exists())
                                            isAvailable = true;
                                    }
                                }

                                if(!isAvailable)
                                {
                                    // Local file doesn't exist, revert to Streaming.
                                    activity.cacheService.setDownloaded(uriString, false);
                                    modified = true;
                                }
                            }
                            else
                            {
                                CacheState cacheState = cacheItem.state;
                                // Unpinned DOWNLOADED entry: setDownloaded(true) when the file
                                // exists, state NONE when it does not. modified is set in both
                                // cases, so any DOWNLOADED entry triggers a redraw.
                                if(cacheState == CacheState.DOWNLOADED)
                                {
                                    // Confirm that the file is available, and fall
                                    //  back to NONE if not.
                                    boolean isAvailable = false;
                                    if(downloadAllowed && activity.cacheService != null)
                                    {
                                        String pathname = cacheItem.fileName;
                                        if(pathname != null && pathname.length() > 0)
                                        {
                                            String filename =
                                                    activity.cacheService.getPath(pathname);
                                            File localFile = new File(filename);
                                            if(localFile.exists())
                                                isAvailable = true;
                                        }
                                    }

                                    if(isAvailable)
                                        activity.cacheService.setDownloaded(uriString, true);
                                    else
                                        activity.cacheService.setState(uriString, CacheState.NONE);
                                    modified = true;
                                }
                            }

                            // State is read again from the same CacheItem object after the writes
                            // above.
                            CacheState itemCacheState = cacheItem.state;
                            // Queued entries restart only when online, downloadable and not a live
                            // stream.
                            if(wifiRequired && itemCacheState == CacheState.QUEUED)
                            {
                                // Can we resume downloading?
                                if(audioItem.isDownloadable())
                                {
                                    if(!audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if(itemCacheState == CacheState.PLAYING ||
                                    itemCacheState == CacheState.STREAMING)
                            {
                                // Was this item playing, and is it now stopped?
                                if(!currentTrackPlaylist || !isCurrentTrack)
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track becomes STOPPED. Example: the
                                    // service moved from item 2 to item 3, so item 2's PLAYING
                                    // entry becomes STOPPED here and item 3 gets its new state
                                    // below.
                                    activity.cacheService.setState(
                                            uriString, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // Current track: playing from a stream gives STREAMING, playing from the
                        // cache gives PLAYING, and paused gives PAUSED. A stopped service leaves
                        // the entry unchanged because newState stays null. This runs even when the
                        // cache has no entry for the URI.
                        if(currentTrackPlaylist && isCurrentTrack)
                        {
                            // Is the cache item playing now?
                            CacheState newState = null;
                            if(activity.audioService.isPlaying())
                            {
                                // Is the audio streaming or playing from the cache?
                                if(activity.audioService.isStreaming())
                                    newState = CacheState.STREAMING;
                                else
                                    newState = CacheState.PLAYING;
                            }
                            else if(activity.audioService.isPaused())
                                newState = CacheState.PAUSED;

                            if(newState != null)
                            {
                                activity.cacheService.setState(uriString, newState);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Working with just the playlist and cache, not the service.
                    final int trackCount = activity.playlist.size();

                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String uriString = audioItem.uri;
                        if(activity.cacheService.hasItem(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            if(cacheItem.pinned)
                            {
                                // Resource is local.
                                boolean isAvailable = false;
                                if(downloadAllowed && activity.cacheService != null)
                                {
                                    String pathname = cacheItem.fileName;
                                    if(pathname != null && pathname.length() > 0)
                                    {
                                        String filename = activity.cacheService.getPath(pathname);
                                        File localFile = new File(filename);
                                        if(localFile.exists())
                                            isAvailable = true;
                                    }
                                }

                                if(!isAvailable)
                                {
                                    // Local file doesn't exist, revert to Streaming.
                                    activity.cacheService.setDownloaded(uriString, false);
                                    modified = true;
                                }
                            }
                            else
                            {
                                CacheState cacheState = cacheItem.state;
                                if(cacheState == CacheState.DOWNLOADED)
                                {
                                    // Confirm that the file is available, and fall
                                    //  back to NONE if not.
                                    boolean isAvailable = false;
                                    if(downloadAllowed && activity.cacheService != null)
                                    {
                                        String pathname = cacheItem.fileName;
                                        if(pathname != null && pathname.length() > 0)
                                        {
                                            String filename =
                                                    activity.cacheService.getPath(pathname);
                                            File localFile = new File(filename);
                                            if(localFile.exists())
                                                isAvailable = true;
                                        }
                                    }

                                    if(isAvailable)
                                        activity.cacheService.setDownloaded(uriString, true);
                                    else
                                        activity.cacheService.setState(uriString, CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean modified)
        {
            // A cancelled task makes no UI change; cache writes made before the cancel are kept.
            if(!isCancelled())
            {
                if(modified && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Playback service connection: adopts the service, reconciles playlists in either direction,
     * then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder. audioService may still be null after get(),
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation, against whatever playlist
            // the service held at that moment.
            updatePlaybackUi();

            if(audioService != null)
            {
                // Blinking applies only when the service holds this activity's playlist and is
                // paused.
                if(isPlayingThisPlaylist())
                {
                    if(audioService.getState() == PlaybackState.Paused)
                    {
                        // Start blinking the time indicator.
                        if(blinker != null)
                            blinker.start();
                    }
                }
            }

            // Capture the Playlist from the service, if it has one.
            if(playlist != null && audioService != null)
            {
                // Three cases. A non-empty matching service playlist replaces this one, so both
                // sides share one object. An empty or absent one receives this playlist. A
                // non-empty, non-matching one is left alone, and this screen keeps its own list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Is the service's Playlist the same as this Activity's?
                    if(playlist.matches(servicePlaylist))
                    {
                        // Use the service's version of the Playlist.
                        playlist = servicePlaylist;

                        // Both branches reset startPosition to 0 and turn auto-resume off before
                        // any play request is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the RecyclerView's adapter.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if(playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set this Activity's Playlist on the Service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Is a pending autoPlayTrack needed?
                if(autoPlayTrack >= 0)
                {
                    // A pending auto-play index takes precedence over a pending refresh. Either
                    // way pendingPlaylistRefresh is cleared, so at most one track is started here.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if(pendingPlaylistRefresh)
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Refresh the mode indicators.
            updateShuffleIcon(getShuffleMode());
            // Icons are refreshed even when audioService is null, since the getters read the
            // stored preferences first.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. The service is used without a null check after get(), and the two
     * cache file calls run in this order on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio77652_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the current time indicator while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // visible and invisible. Before the time view has been looked up, nothing changes.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Finishes a sound request once system settings are writable. It stores the request and checks
     * the storage permission. It then either asks for the permission, first showing a rationale
     * when the system says one is due, or sets the sound right away. The type doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back.
     */
    void setSoundWithPermission(int type, int itemId)
    {
        pendingRequestCode = type;
        pendingItemId = itemId;

        boolean granted = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if(!granted)
        {
            // When a rationale is due, the permission is requested only after the user confirms;
            // any other outcome drops the pending request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(showRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode, not the captured type, is sent, so the
                                    // answer arrives with the code that was stored.
                                    ActivityCompat.requestPermissions(Audio77652.this,
                                            new String[]{
                                                    android.Manifest.
                                                            permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog without a button also drops the request.
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
                return;
            }

            // No rationale needed: ask directly, keeping the pending values for the result
            // callback.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission is already granted, so set the sound now.
        switch(type)
        {
        // Example: type 2 (WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE) sets the item as the
        // notification sound. An unknown type sets nothing but still clears the pending request.
        case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE:
            setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case WRITE_SETTINGS_FOR_ALARM_REQUEST_CODE:
            setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Receiver whose onReceive takes no action on any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service holds this activity's playlist, so playback of a different playlist leaves these
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Accept broadcasts only if this Activity's Playlist is on the service.
            if(!isPlayingThisPlaylist())
                return;

            // Is it a state change?
            if("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact constant name; a null or unknown state string throws.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch(playbackState)
                {
                // Preparing shows the pause button, stops blinking and rewinds the shown progress
                // to 0:00 while the service loads.
                case Preparing:
                    // The audio service is buffering and loading media.
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update the UI to pause.
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    // Update the progress indicator.
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    // The audio service is paused.
                    updatePlayPauseButtons(false);
                    if(blinker != null)
                        blinker.start();    // Begin blinking the time indicator.
                    break;

                // Playing refreshes duration, position and title through updatePlaybackUi before
                // showing the pause button.
                case Playing:
                    // Playback has started.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // onStop nulls seekBar, so it is looked up again here. The title is blanked unless
                // it already shows the no_track text.
                case Stopped:
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);    // Reset the progress display.
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                default:
                    break;
                }

                // Any state change redraws the list; recyclerView is used without a null check
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position in the file has changed.
                if(seekBar != null)
                {
                    // The position shares units with the seek bar, whose maximum updatePlaybackUi
                    // sets from the service duration; TimeFormatter turns it into the time label.
                    int seekPosition = intent.getIntExtra(
                            "com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Stream track title changed.
                String newText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, if the service has stopped
                // and the title is not the no_track text, the title is blanked instead of showing
                // the new text.
                if(newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else
                {
                    // Have we stopped playing?
                    // If so, the track title should be set to empty.
                    if(audioService != null && audioService.getState() == PlaybackState.Stopped)
                    {
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            newText = "";
                    }
                }

                // Now update the UI.
                setTrackTitle(newText);
            }
            else if("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // There was an error, so update the title text.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // Error messages replace the title only when the extra is present.
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Matches both SetRingtoneService outcomes without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlists produced by Audio77652_PlaylistManager. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED take the same handover path: LOADED also saves the result, and EXPANDED
     * also hides the refresh progress. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR
     * carrying ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // On PLAYLIST_LOADED, isPlayingThisPlaylist is first computed against the old
            // playlist. It is true when the service exists and holds either no playlist or one
            // matching the old list. This local shadows the method of the same name, which later
            // in the branch checks the new playlist.
            if("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new Playlist to the service only if it holds this Activity's Playlist.
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap, so the new playlist takes the user's current
                // modes rather than whatever it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is handed over through the manager's static current playlist; null
                // means there is nothing to apply.
                Playlist servicePlaylist = Audio77652_PlaylistManager.getCurrentPlaylist();
                if(servicePlaylist != null)
                {
                    // Update the Activity's Playlist with this one.
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if(audioService != null)
                    {
                        // updateService stays true when the service has no playlist, holds one
                        // equal to the new list, or holds a matching one whose current track can
                        // be carried over. It becomes false only when the service holds a
                        // different, non-matching playlist.
                        boolean updateService = true;
                        Playlist serviceVersion = audioService.getPlaylist();
                        if(serviceVersion != null)
                        {
                            Playlist.prepare();
                            if(!serviceVersion.isEqualTo(playlist))
                            {
                                if(serviceVersion.matches(servicePlaylist))
                                {
                                    // Carry the service's current track over to the
                                    //  new Playlist.
                                    int mediaItemCurrentTrack = serviceVersion.getCurrentIndex();
                                    // The old index is reused when the service's version holds the
                                    // service's current item at that index. Example: index 3
                                    // holding that item gives the new playlist current index 3,
                                    // provided 3 is valid in it.
                                    boolean isPlaying = false;
                                    if(mediaItemCurrentTrack != -1)
                                    {
                                        // Check to see that the item at the
                                        //  current track matches that of the service.
                                        AudioItem mediaItem =
                                                serviceVersion.getItem(mediaItemCurrentTrack);
                                        if(AudioItem.areSame(mediaItem, audioService.getCurrentItem()))
                                            isPlaying = true;
                                    }

                                    // Otherwise the service's current item is searched in the new
                                    // playlist, first as an item and then by URI. A result of -1
                                    // fails isValidIndex and leaves the new playlist's index
                                    // untouched.
                                    if(!isPlaying)
                                    {
                                        // Look up the service's current item in the
                                        //  new Playlist.
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if(audioItem != null)
                                        {
                                            mediaItemCurrentTrack =
                                                    servicePlaylist.indexOf(audioItem);
                                            if(mediaItemCurrentTrack == -1)
                                            {
                                                mediaItemCurrentTrack =
                                                        servicePlaylist.
                                                                indexOfUri(audioItem.uri);
                                            }
                                        }
                                        else
                                            mediaItemCurrentTrack = -1;
                                    }

                                    // Figure out which track of the new Playlist to use.
                                    if(servicePlaylist.isValidIndex(mediaItemCurrentTrack))
                                        servicePlaylist.setCurrentIndex(mediaItemCurrentTrack);
                                }
                                else
                                    updateService = false;
                            }

                            // Update the new Playlist's player state.
                            if(updateService)
                                servicePlaylist.playerState = audioService.getState();
                        }

                        // Set the new Playlist on the audio service.
                        if(updateService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // The view, icons and saved file are updated even when the service was not.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // When the service held no playlist or the old one, it is handed the new one
                    // again with a zero start position, even if updateService was false above.
                    if(isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls follow the service once the new playlist is in place, and blinking
                    // resumes if the service is paused on this list.
                    updatePlaybackUi();

                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            if(audioService.getState() == PlaybackState.Paused)
                            {
                                // Start blinking the time indicator.
                                if(blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new Playlist to the service only if it holds this Activity's Playlist.
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // PLAYLIST_EXPANDED repeats the PLAYLIST_LOADED handover without the save.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist servicePlaylist = Audio77652_PlaylistManager.getCurrentPlaylist();
                if(servicePlaylist != null)
                {
                    // Update the Activity's Playlist with this one.
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if(audioService != null)
                    {
                        boolean updateService = true;
                        Playlist serviceVersion = audioService.getPlaylist();
                        if(serviceVersion != null)
                        {
                            Playlist.prepare();
                            if(!serviceVersion.isEqualTo(playlist))
                            {
                                if(serviceVersion.matches(servicePlaylist))
                                {
                                    // Carry the service's current track over to the
                                    //  new Playlist.
                                    int mediaItemCurrentTrack = serviceVersion.getCurrentIndex();
                                    boolean isPlaying = false;
                                    if(mediaItemCurrentTrack != -1)
                                    {
                                        // Check to see that the item at the
                                        //  current track matches that of the service.
                                        AudioItem mediaItem =
                                                serviceVersion.getItem(mediaItemCurrentTrack);
                                        if(AudioItem.areSame(mediaItem, audioService.getCurrentItem()))
                                            isPlaying = true;
                                    }

                                    if(!isPlaying)
                                    {
                                        // Look up the service's current item in the
                                        //  new Playlist.
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if(audioItem != null)
                                        {
                                            mediaItemCurrentTrack =
                                                    servicePlaylist.indexOf(audioItem);
                                            if(mediaItemCurrentTrack == -1)
                                            {
                                                mediaItemCurrentTrack =
                                                        servicePlaylist.
                                                                indexOfUri(audioItem.uri);
                                            }
                                        }
                                        else
                                            mediaItemCurrentTrack = -1;
                                    }

                                    // Figure out which track of the new Playlist to use.
                                    if(servicePlaylist.isValidIndex(mediaItemCurrentTrack))
                                        servicePlaylist.setCurrentIndex(mediaItemCurrentTrack);
                                }
                                else
                                    updateService = false;
                            }

                            // Update the new Playlist's player state.
                            if(updateService)
                                servicePlaylist.playerState = audioService.getState();
                        }

                        // Set the new Playlist on the audio service.
                        if(updateService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshItem();
            }
            else if("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must hold an exact PlaylistStatus name or valueOf throws; only
                // ERROR_EXPANDING changes the UI.
                String statusString =
                        intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Track Info
    private String buildNowPlayingText(AudioItem resource)
    {
        // Builds share text from the title, followed by whichever of album, artist and year are
        // present, comma separated in brackets. For remote items the URI is appended; without a
        // title the text is just the URI. Example: title Song, album A, artist B and an empty year
        // give Song (A, B). The result always goes through the listening_to string.
        String nowPlayingText = "";
        if(resource != null)
        {
            String title = resource.title;
            if(title != null && title.length() > 0)
            {
                String album = resource.album;
                String artist = resource.artist;
                String year = resource.year;
                boolean haveAlbum, haveArtist, haveYear;
                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if(haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if(haveAlbum)
                    {
                        title += album;
                        if(haveArtist)
                        {
                            title += ", ";
                            title += artist;
                        }

                        if(haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if(haveArtist)
                    {
                        title += artist;
                        if(haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if(haveYear)
                        title += year;

                    title += ")";
                }

                nowPlayingText = title;
                if(resource.isRemote())
                {
                    if(nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += resource.uri;
                }
            }
            else
            {
                // Use the URI, if present.
                String uri = resource.uri;
                if(uri != null && uri.length() > 0)
                    nowPlayingText = resource.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Clears the pending lookup at once. Then, on the handler's thread, it dismisses the loading
     * dialog, fills the track info fields and shows DIALOG_TRACK_INFO. Artist, album and year are
     * blanked here; for non-stream items the lookup callback fills them afterwards and shows the
     * dialog again.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Reset track info reference members.
        pendingItem = null;
        metadataTask = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // Once the UI is available, dismiss the "Loading..." dialog.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Build the heading text and the stream info text.
                    String trackInfoString;
                    // TrackInfo2.empty() is compared by reference here. A non-empty result has its
                    // server title added below the track title, separated by a blank line.
                    if(trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // The platform line separator joins the title lines and the stream info
                        // lines.
                        String newLine = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title +
                                    newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // A non-zero status selects the online text. Listener counts, peak,
                        // maximum and bitrate from trackInfo go into their string resources, one
                        // per line.
                        trackInfoString =
                                (trackInfo.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoString = "";
                    }

                    trackInfoShoutcast = trackInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the lookup.
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(audioItem.uri);
                }
            });
        }

    }

    // Shuffle
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
        // stores the mode, and shows the message when one is given.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            // Only SHUFFLE reorders; SEQUENTIAL just sets the mode field here.
            if(mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also, update the service's Playlist to change its shuffle state.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Does this shuffle mode match that of the Activity's Playlist, if shuffle?
            // If so, don't reshuffle the list, to ensure that they both use the same order.
            if(mode == ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when this activity has no playlist or the
                // two orders differ. A shared or identically ordered list therefore keeps a single
                // order.
                boolean reshuffle = false;
                if(playlist == null)
                    reshuffle = true;
                else if(!servicePlaylist.hasSameOrder(playlist))
                    reshuffle = true;

                if(reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        // Now update the indicator.
        updateShuffleIcon(mode);

        // Now save the results.
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit writes the preference file before returning, so the new mode is stored
                // before getShuffleMode next reads it.
                editor.putString(PrefsKey_PlaylistMode, mode.name());
                editor.commit();
            }
        }

        // Show the user a toast message, if one was given.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to primaryColor; every other
     * mode resets the drawable and uses iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button == null)
            return;

        switch(mode)
        {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    // Repeat
    private void updateRepeatIcon(RepeatMode mode)
    {
        // OFF and unknown modes use the plain icon in iconColor, and ONE_TRACK swaps in the
        // single-track icon. For ALL_TRACKS the second setColorFilter call replaces the first,
        // leaving primaryColor in SRC_IN mode.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view == null)
            return;

        switch(mode)
        {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Order: service when bound, then this playlist, icon, stored preference and the optional
     * toast. The stored value is what getRepeatMode reads back first.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PrefsKey_RepeatMode, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service holds this playlist; for example, true with a non-matching service playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playButtonState)
    {
        boolean playing = (playButtonState && isPlayingThisPlaylist());
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the string is non-null and differs from lastBadHtml; null gives false.
     * Example: with lastBadHtml null, any stream URL gives true, so that stream is queried.
     */
    private boolean isNewStatus(String status)
    {
        boolean newStatus = false;
        if(status != null)
        {
            String oldStatus = lastBadHtml;
            return !status.equals(oldStatus);
        }

        return newStatus;
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays and an analytics event is
     * logged.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Check that this position is on the list.
        if(position < 0)
            return;

        playTrack(position);

        // Track Analytics event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio77652");
    }

    /**
     * statusText is updated even while no title view exists yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() +
                "_event";
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Each entry's group id names its action and its item id is the row position;
     * onContextItemSelected reads both back. A null item still gets the enabled sound and share
     * entries, under the generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(FCM_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs both ringtoneEnabled and a true result from
            // hasNoCellularPhone.
            if(ringtoneEnabled)
            {
                // Only offer the option to set the ringtone if this device has a phone.
                if(hasNoCellularPhone())
                {
                    menu.add(FCM_ITEM_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationEnabled)
            {
                menu.add(FCM_ITEM_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(FCM_ITEM_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(FCM_ITEM_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With -1, primaryColor comes from the toolbar theme's primary text color when that theme
     * attribute resolves; otherwise the current value stays. Any other argument is used directly.
     */
    private void applyThemeColors(int primaryColor)
    {
        // Pull the colors from the system attributes.
        if(primaryColor == -1)
        {
            int toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbar != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbar));
                this.primaryColor = primaryColor;
            }
        }
        else
            this.primaryColor = primaryColor;

        // The iconColor starts from the primary color and is adjusted for the toolbar theme.
        iconColor = this.primaryColor;
        // iconColor starts as primaryColor and, with a toolbar theme, becomes that theme's
        // secondary text color computed by ThemeUtils.getSecondaryTextColor.
        int toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbar != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar), this.primaryColor);
        }

        // Apply color filters to various system assets to match theme.
        ImageView image = (ImageView)findViewById(R.id.play);
        // Transport buttons and time labels take primaryColor; the two mode indicators take
        // iconColor until updateShuffleIcon or updateRepeatIcon tints them again.
        if(image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(this.primaryColor);

        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(this.primaryColor);

        image = (ImageView)findViewById(R.id.prev);
        if(image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);
        if(image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if(image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if(image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(this.primaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio77652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent screens, from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the system write-settings screen, a pending sound request continues through
     * setSoundWithPermission only if writing settings is now allowed; otherwise it is dropped.
     * Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST_CODE)
        {
            if(canWriteSettings())
            {
                // If the ringtone was pending, then we should set it.
                if(pendingRequestCode != -1 && pendingItemId != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
            }
            else
            {
                // Reset the pending ringtone storage.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as startService commands. Previous and next go to the
     * service only when it holds this playlist; otherwise they move this playlist's own cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The playlist is handed over first so the index sent below refers to it;
                    // without a playlist the index defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Track Analytics event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio77652");
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    // Update the UI to indicate that the track has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the UI to indicate that the track has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode.
                ShuffleMode mode = getShuffleMode();
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if(mode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes.
                RepeatMode mode = getRepeatMode();
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch(mode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * An item id of -1 goes to the superclass. Otherwise the group id picks the action and the
     * item id is the playlist index. Unknown groups also go to the superclass, and handled ones
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);

        boolean sendEvent = false;

        boolean fallThrough = false;
        switch(item.getGroupId())
        {
        // Only records the item and opens the loading dialog; onPrepareDialog starts the lookup
        // for pendingItem.
        case FCM_ITEM_TRACK_INFO:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    // Get info about the selected track.
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            break;

        // Sound actions first need permission to write system settings. If it is already granted,
        // the request moves on to the storage permission check. If not, the user is asked to open
        // the settings screen, and onActivityResult resumes the request.
        case FCM_ITEM_SET_RINGTONE:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    setSoundWithPermission(WRITE_SETTINGS_PERMISSION_REQUEST_CODE, itemId);
                else
                    requestWriteSettingsPermission(WRITE_SETTINGS_PERMISSION_REQUEST_CODE, itemId);
            }
            break;

        case FCM_ITEM_SET_NOTIFICATION:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    setSoundWithPermission(
                            WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(
                            WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE, itemId);
                }
            }
            break;

        case FCM_ITEM_SET_ALARM:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    setSoundWithPermission(WRITE_SETTINGS_FOR_ALARM_REQUEST_CODE, itemId);
                else
                    requestWriteSettingsPermission(WRITE_SETTINGS_FOR_ALARM_REQUEST_CODE, itemId);
            }
            break;

        // Shares the item's now-playing text as plain text, falling back to the app name when that
        // text is empty.
        case FCM_ITEM_SHARE:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        String text = buildNowPlayingText(audioItem);
                        if(text.length() == 0)
                        {
                            text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameResId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();

                if(intent != null)
                    startActivity(intent);
            }
            break;

        // Downloads the item and then plays it. The success PendingIntent targets AudioService's
        // PLAY action and carries the index, playlist id, manager prefix and title, plus a nested
        // PendingIntent that reloads the saved playlist.
        case FCM_ITEM_CACHE_PLAY:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    if(audioItem.isDownloadable())
                    {
                        if(!audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code. Extras are
                            // not part of intent equality, so distinct codes stop the system from
                            // treating them as one PendingIntent.
                            int successRequestCode = IdGenerator.next();
                            PendingIntent successIntent;
                            String trackUriString = audioItem.uri;
                            String trackTitle = audioItem.title;
                            Intent successServiceIntent = new Intent(
                                    "com.obvavik.shelat.audio.action.PLAY",
                                    null, this, AudioService.class);
                            successServiceIntent.putExtra(
                                    "com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                            successServiceIntent.putExtra(
                                    "com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                            Playlist currentPlaylist = playlist;
                            if(currentPlaylist != null)
                            {
                                successServiceIntent.putExtra(
                                        "com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            successServiceIntent.putExtra(
                                    "com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio77652_PlaylistManager.getPrefix());

                            if(trackTitle != null && !trackTitle.isEmpty())
                            {
                                successServiceIntent.putExtra(
                                        "com.obvavik.shelat.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio77652_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            successServiceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            successIntent = PendingIntent.getService(this,
                                    successRequestCode,
                                    successServiceIntent, 0);
                            if(successIntent != null)
                            {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same success intent.
                                if(cacheService != null)
                                {
                                    cacheService.download(trackUriString,
                                            false, true, successIntent);
                                }
                                else
                                {
                                    Intent playIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    playIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackUriString);
                                    playIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    playIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", successIntent);
                                    startService(playIntent);
                                }
                                sendEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;

        // Plain download without autoplay, through the bound service or a DOWNLOAD intent; live
        // streams and non-downloadable items are ignored.
        case FCM_ITEM_CACHE_DOWNLOAD:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    if(audioItem.isDownloadable())
                    {
                        if(!audioItem.type.isLiveStream())
                        {
                            Intent downloadIntent;
                            if(cacheService == null)
                            {
                                downloadIntent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                            else
                                cacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

        // Cancel needs a bound cache service; without one nothing happens.
        case FCM_ITEM_CACHE_CANCEL:
            if(playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Both entries play the item at that index and log an analytics event.
        case FCM_ITEM_PLAY_TRACK:
        case FCM_ITEM_PLAY_FOLDER:
            playTrack(itemId);
            sendEvent = true;
            break;

        // Pause and stop act only when the item is the service's current track within this
        // playlist.
        case FCM_ITEM_PAUSE:
            if(audioService != null && playlist != null)
            {
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Pause the file.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            break;

        case FCM_ITEM_STOP:
            if(audioService != null && playlist != null)
            {
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Stop the file.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            break;

        // Resetting the current track rewinds the service and clears its cached progress. For any
        // other item only the stored cache progress is cleared, and only with a bound cache
        // service.
        case FCM_ITEM_RESET:
            if(audioService != null && playlist != null)
            {
                // Are we resetting the currently-playing item?
                boolean refresh = false;
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Set the track's progress to zero.
                    audioService.seekTo(0);

                    if(cacheService != null)
                    {
                        cacheService.setProgress(
                                playlist.getUri(itemId), 0);
                    }
                    refresh = true;
                }
                else if(cacheService != null)
                {
                    // Set the track's progress to zero.
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    refresh = true;
                }

                if(refresh)
                {
                    // Update the UI to indicate that the track has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Delete goes through the bound cache service or, without one, a DELETE intent.
        case FCM_ITEM_CACHE_DELETE:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    Intent deleteIntent;
                    if(cacheService == null)
                    {
                        deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    else
                        cacheService.deleteDownload(audioItem.uri);
                }
            }
            break;

        default:
            fallThrough = true;
            break;
        }

        // Track Analytics event.
        if(sendEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio77652");
        }

        if(!fallThrough)
            return true;

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and picks the playlist source. The music controls stub is inflated and
     * wired before the RecyclerView is set up, and saved state is restored. Then the playlist is
     * either requested from Audio77652_PlaylistManager or built from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio77652_activity_title);

        // Inflate the Music Controls into the footer.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // INVALID_POSITION is -1, the same value as View.NO_ID, so the inflated view keeps the
            // id from its own layout.
            stub.setInflatedId(AdapterView.INVALID_POSITION);
            // If inflation yields nothing, the stub is hidden.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up the Play and Pause buttons.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Hook up the Previous and Next buttons.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        // Hook up the shuffle and repeat indicators.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Locate the RecyclerView for the track list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is required: it is used without a null check here and in several other
        // methods.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean expandThisPlaylist;
        // expandThisPlaylist starts as whether the track info dialog was showing, and becomes true
        // when a lookup was pending. It only decides the max age passed to loadPlaylist.
        if(savedInstanceState != null)
        {
            pendingItemId = savedInstanceState.getInt("PendingItemId", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // Restore internal state.
            expandThisPlaylist = savedInstanceState.getBoolean(
                    InstanceStateKey_ShowingTrackInfo);
            showingTrackInfo = expandThisPlaylist;
            lastBadHtml =
                    savedInstanceState.getString(InstanceStateKey_LastBad7Html);
            pendingItem = savedInstanceState.getParcelable(InstanceStateKey_GettingTrackInfo);

            // Was the last track info still loading?
            if(pendingItem != null)
                expandThisPlaylist = true;
            trackInfoTitle = savedInstanceState.getString(InstanceStateKey_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(InstanceStateKey_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(InstanceStateKey_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(InstanceStateKey_TrackInfoYear);
            trackInfoShoutcast =
                    savedInstanceState.getString(InstanceStateKey_TrackInfoShoutcast);
            trackInfoDescription =
                    savedInstanceState.getString(InstanceStateKey_TrackInfoDescription);
            trackInfoScrollY =
                    savedInstanceState.getInt(InstanceStateKey_TrackInfoScrollY, 0);
            // A restored title is written straight to the title view.
            statusText = savedInstanceState.getString(InstanceStateKey_StatusText);
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(
                    InstanceStateKey_ProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(InstanceStateKey_RefreshNeeded);
            playlistExpandable = savedInstanceState.getBoolean(
                    InstanceStateKey_PlaylistIsExpandable);
        }
        else
            expandThisPlaylist = false;

        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is read only when there is no saved state, so recreation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; nothing later in onCreate sets it.
        pendingPlaylistRefresh = false;

        // Locate the playlist to use.
        if(!Audio77652_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is idle, an expandable playlist is requested through loadPlaylist
            // and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A plain
            // playlist is built right away from the four resource arrays under a fixed id.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio77652_track_types,
                    R.array.Audio77652_track_files);
            if(playlistExpandable)
            {
                // Load the saved Playlist.
                refreshNeeded = true;
                // Example: a fresh launch with no dialog state passes DateUtils.DAY_IN_MILLIS; a
                // restore with the track info dialog open or a lookup pending passes 0.
                loadPlaylist(!showingTrackInfo && !expandThisPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the Playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its builder this same fixed id.
                builder.id = "Audio77652/playlist_29";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio77652_track_files,
                        R.array.Audio77652_track_titles,
                        R.array.Audio77652_track_descriptions,
                        R.array.Audio77652_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh launch
            // still works out the expandable and refresh flags, which saved state supplies
            // otherwise.
            if(savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio77652_track_types,
                        R.array.Audio77652_track_files);
            }

            // An expansion already in progress shows the refresh progress again.
            if(Audio77652_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
        // may later call it with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Cancelling the loading dialog stops the running lookup and removes the dialog, so the next
     * showDialog builds a fresh one. The track info dialog inflates a new trackInfoView each time
     * it is created, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case DIALOG_LOADING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    // Acts only when a task exists; a cancel before any task starts leaves
                    // pendingItem set.
                    if(metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;

                        // Hide this dialog.
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;

        case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items according to their flags, and applies a refresh
     * progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu, and add items to the action bar, if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Does the Playlist need a Refresh button?
        if(refreshNeeded)
        {
            // refreshMenuItem is kept only while the refresh item stays in the menu. Otherwise it
            // is nulled, and showRefreshItem falls back to setting progressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops blinking and cancels any lookup before the superclass teardown; audioService is
     * dropped here rather than at disconnect.
     */
    @Override
    public void onDestroy()
    {
        blinker.stop();
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so they also reach the superclass; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
        // Always shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Share text comes from the service when it has a track, with the URI appended for remote
        // items. Without one it comes from this playlist's current item, and as a last resort from
        // the app name.
        case R.id.share:
        {
            String text = "";
            if(audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null)
                {
                    if(currentItem.isRemote())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
            }
            else
            {
                // Is there a current track?
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Yes, so use that track for the share text.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if(text.length() == 0)
            {
                text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(intent);
            handled = true;
            break;
        }

        // The list position is saved before expanding, so restoreListPosition can return to it
        // when the expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            // Track Analytics event.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio77652");
            handled = true;
            break;

        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * List position, player state and current track are stored on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each display of a managed dialog. For track info it fills the view while
     * showingTrackInfo is set; for the loading dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_TRACK_INFO:
            if(showingTrackInfo)
            {
                if(trackInfoView != null)
                {
                    TextView textView;

                    // A null or empty title shows track_has_no_title.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        String trackTitle = trackInfoTitle;
                        if(trackTitle == null || trackTitle.length() == 0)
                            trackTitle = getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    // Each section's heading, divider and text are shown together when its string
                    // has content and hidden together otherwise. Album, year, stream info and
                    // description repeat the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        // Display the heading and horizontal line above the description.
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the text has been laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        // Position this scroller to match the stored value.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_LOADING_TRACK_INFO:
            // Live streams use StreamInfoTask2 for server statistics. Other items use
            // AssetInfoTask for bundled assets or StreamInfoTask otherwise, through a callback
            // that shows the dialog first and adds tag fields afterwards.
            if(pendingItem != null)
            {
                final AudioItem trackResource = pendingItem;
                if(trackResource.type.isLiveStream())
                {
                    // Only query the stream if its URI isn't the last bad one.
                    if(isNewStatus(trackResource.uri))
                    {
                        pendingItem = trackResource;

                        // onDownloaded turns a null result into the empty TrackInfo2, which
                        // showTrackInfo treats as having no stream info.
                        StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener()
                        {
                            public final void onDownloaded(TrackInfo2 trackInfo)
                            {
                                // Fill in the relevant metadata information.
                                if(trackInfo == null)
                                    trackInfo = TrackInfo2.empty();
                                showTrackInfo(trackResource, trackInfo);
                            }

                            // Only these two error codes record the URL; other failures leave
                            // lastBadHtml unchanged.
                            public final void onError(String url, int code)
                            {
                                if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                    lastBadHtml = url;
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[]{trackResource.uri});
                    }
                    else
                    {
                        // Display only the stream info.
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(trackResource, trackInfo);
                    }
                }
                else
                {
                    pendingItem = trackResource;
                    // The dialog is shown once with empty tags. If tags arrived, a posted runnable
                    // stores artist, album and year and recreates the dialog, so onPrepareDialog
                    // runs again with them.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            // Fill in the relevant metadata information.
                            showTrackInfo(trackResource, TrackInfo2.empty());
                            if(trackInfo != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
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

                    if(trackResource.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try
                        {
                            // Get the name of the asset file to open.
                            String trackPathname = trackResource.uri;
                            // Asset paths are relative to the playlist's folder when it has one.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                trackPathname = folder + "/" + trackPathname;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the handler below then shows the title alone.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPathname)});
                        }
                        catch(IOException e)
                        {
                            // On failure the lookup is dropped, and the dialog shows just the
                            // title with every other section empty.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);

                                        trackInfoTitle = trackResource.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{trackResource.uri});
                    }
                }
            }
            else
            {
                // With no pending item, the loading dialog is closed and an error toast is shown.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            // Once the UI is available, dismiss the "Loading..."
                            //  dialog.
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                            Toast.makeText(Audio77652.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes; an unmatched
     * repeat mode falls back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the indicator on the shuffle items to reflect the current mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                MenuItem submenuItem;
                ShuffleMode mode = getShuffleMode();
                if(mode == ShuffleMode.SEQUENTIAL)
                    submenuItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    submenuItem = submenu.findItem(R.id.shuffle_mode_on);

                if(submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        // Update the indicator on the repeat items to reflect the current mode.
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                MenuItem submenuItem;
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                submenuItem = submenu.findItem(itemId);
                if(submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode carries the sound type stored by setSoundWithPermission, and the item comes from
     * pendingItemId. The pending request is cleared afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch(requestCode)
        {
        case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            // If the request was cancelled, then the values will be zero length.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE:
            // If the request was cancelled, then the values will be zero length.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case WRITE_SETTINGS_FOR_ALARM_REQUEST_CODE:
            // If the request was cancelled, then the values will be zero length.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the pending ringtone storage.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * When a stopped screen returns, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED expands again, SAVED reloads with a one-day max age, and
     * any other status changes nothing; the ad is refreshed first.
     */
    @Override
    protected void onRestart()
    {
        // Perform a Playlist reload if needed.
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();

            // Re-expand or reload the playlist depending on its status.
            PlaylistStatus status = Audio77652_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. pendingItem is stored only when present, so onCreate
     * reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemId", pendingItemId);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        if(pendingItem != null)
            outState.putParcelable(InstanceStateKey_GettingTrackInfo, pendingItem);
        outState.putString(InstanceStateKey_LastBad7Html, lastBadHtml);
        outState.putBoolean(InstanceStateKey_ShowingTrackInfo, showingTrackInfo);

        // Store the position of the ScrollView.
        if(showingTrackInfo && trackInfoView != null)
        {
            // The live scroll position is taken only while the dialog is showing; otherwise the
            // key is not written and onCreate's default of 0 applies.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                // Get the current scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(InstanceStateKey_TrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(InstanceStateKey_TrackInfoTitle, trackInfoTitle);
        outState.putString(InstanceStateKey_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(InstanceStateKey_TrackInfoArtist, trackInfoArtist);
        outState.putString(InstanceStateKey_TrackInfoYear, trackInfoYear);
        outState.putString(InstanceStateKey_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(InstanceStateKey_TrackInfoDescription, trackInfoDescription);

        outState.putBoolean(InstanceStateKey_ProgressWhenActionReady, progressWhenReady);
        outState.putBoolean(InstanceStateKey_RefreshNeeded, refreshNeeded);
        outState.putBoolean(InstanceStateKey_PlaylistIsExpandable, playlistExpandable);
        outState.putString(InstanceStateKey_StatusText, statusText);
    }

    /**
     * Binds both services together once, registers each of the three local receivers if not
     * already registered, and syncs the controls with the service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The binding intent uses the START action with PLAYER_TYPE 0, the same player type
            // the play commands send.
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside, so the two flags cover both bindings.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive status update change broadcasts.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the local broadcast receiver.
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Receive SetRingtoneService broadcasts.
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the local broadcast receiver.
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receive playlist manager broadcasts.
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio77652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the local broadcast receiver.
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the play state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // If a Playlist can be expanded, then save it to a file.
        if(playlistExpandable && !Audio77652_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from the AudioService.
        if(serviceBound || bindRequested)
        {
            // Both connections are unbound together, matching the paired bind in onStart.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for status update change broadcasts.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop receiving SetRingtoneService status broadcasts.
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving playlist manager status broadcasts.
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset these references now that they no longer are valid.
        titleView = null;
        seekBar = null;

        // Remove the refresh indicator.
        hideRefreshItem();
    }

    /**
     * A swatch background other than -1 becomes the footer color. primaryColor always goes to
     * applyThemeColors, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // Set footer background here.
            LinearLayout footerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(footerLayout != null)
                footerLayout.setBackgroundColor(toolbarColor);
        }

        // Use this color for UI elements.
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then starts a pending
     * auto-play or refresh track. Since && binds tighter than ||, a track starts when the service
     * is stopped, or paused on a different playlist. Example: paused on this same playlist plays
     * nothing, yet autoPlayTrack is still reset.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        // Assign the adapter, or hand the current Playlist to the existing one.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio77652));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh it returns here, leaving pendingPlaylistRefresh as it
                // is.
                if(!pendingPlaylistRefresh)
                    return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, the seek
     * bar is enabled, scaled to the duration and set to the position; the title is filled if unset
     * or showing no_track; and progressRunnable is scheduled while playing. Otherwise every
     * control goes back to its idle state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if(audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if(titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String positionText;
                // A position of -1 is shown as progress 0 and 0:00.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Progress ticks start only while playing; progressRunnable keeps rescheduling
                // itself every 1000 ms while that holds.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            // Each call installs a new listener in place of the old one. User drags update the
            // label, and seek the service only while it still holds this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Nothing from this Playlist is playing, so reset the controls.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity-private
     * file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(Name_Module_Audio, MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadShuffleMode defaults to SEQUENTIAL when the key is
     * absent, so the playlist and service fallbacks run only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * True only with a bound service and a playlist that matches the service's; most UI updates
     * and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String modeString = prefs.getString(PrefsKey_RepeatMode,
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String modeString = prefs.getString(PrefsKey_PlaylistMode,
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Below API 23 system settings are always treated as writable; from 23 on, the user grants
     * this on a system settings screen.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Codes 1 to 3 name the sound type and also serve as runtime permission request codes; 50
     * marks the result from the write-settings screen.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 1;
    static final int WRITE_SETTINGS_FOR_NOTIFICATION_REQUEST_CODE = 2;
    static final int WRITE_SETTINGS_FOR_ALARM_REQUEST_CODE = 3;
    static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Keys in the getPrefs file; their values are enum constant names.
     */
    private static final String PrefsKey_RepeatMode = "REPEAT_MODE";
    private static final String PrefsKey_PlaylistMode = "PLAYLIST_MODE";
    /**
     * File the manager loads, saves and expands into; the reload intent in the CACHE_PLAY action
     * uses it too.
     */
    private static final String PLAYLIST_FILENAME = "Audio77652_playlist.json";

    /**
     * Keys shared by onSaveInstanceState and onCreate; both sides must use the same constant.
     */
    private static final String InstanceStateKey_GettingTrackInfo =
            "GettingTrackInfo";
    private static final String InstanceStateKey_LastBad7Html =
            "LastBad7Html";
    private static final String InstanceStateKey_ShowingTrackInfo =
            "ShowingTrackInfo";
    private static final String InstanceStateKey_TrackInfoScrollY =
            "TrackInfoScrollY";
    private static final String InstanceStateKey_TrackInfoTitle =
            "TrackInfoTitle";
    private static final String InstanceStateKey_TrackInfoAlbum =
            "TrackInfoAlbum";
    private static final String InstanceStateKey_TrackInfoArtist =
            "TrackInfoArtist";
    private static final String InstanceStateKey_TrackInfoYear =
            "TrackInfoYear";
    private static final String InstanceStateKey_TrackInfoShoutcast =
            "TrackInfoShoutcast";
    private static final String InstanceStateKey_TrackInfoDescription =
            "TrackInfoDescription";
    private static final String InstanceStateKey_ProgressWhenActionReady =
            "StartProgressWhenActionReady";
    private static final String InstanceStateKey_RefreshNeeded =
            "NeedRefreshAction";
    private static final String InstanceStateKey_PlaylistIsExpandable =
            "PlaylistIsExpandable";
    private static final String InstanceStateKey_StatusText =
            "StatusText";

    private static final String Name_Module_Audio = "com.obvavik.shelat.AudioActivity";

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so they must stay distinct.
     */
    static final int FCM_ITEM_SET_RINGTONE = 1;
    static final int FCM_ITEM_SET_NOTIFICATION = 2;
    static final int FCM_ITEM_SET_ALARM = 3;
    static final int FCM_ITEM_SHARE = 4;
    static final int FCM_ITEM_TRACK_INFO = 6;

    static final int FCM_ITEM_CACHE_PLAY = 11;
    static final int FCM_ITEM_CACHE_DOWNLOAD = 12;
    static final int FCM_ITEM_CACHE_CANCEL = 13;
    static final int FCM_ITEM_PLAY_TRACK = 14;
    static final int FCM_ITEM_PLAY_FOLDER = 15;
    static final int FCM_ITEM_PAUSE = 16;
    static final int FCM_ITEM_STOP = 17;
    static final int FCM_ITEM_RESET = 18;
    static final int FCM_ITEM_CACHE_DELETE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Periodic progress updater, built in an instance initializer. It reschedules itself every
     * 1000 ms while the service plays, and stops once playback stops or onStop has nulled seekBar.
     */
    private final Runnable progressRunnable;

    {
        progressRunnable = new Runnable()
        {
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int progress;
                        // When getPosition returns -1, the bar is set to -1 and the label to 0:00.
                        if((progress = audioService.getPosition()) != -1)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                        else
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }

    /**
     * Stores the first fully visible row (0 when none), plus this playlist's player state and
     * current index, in the activity-private preferences.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 if none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int topVisibleIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(topVisibleIndex);
        }
    }

    /**
     * Leaves the indicator visible after stopping, so a blink cannot leave it hidden. Before the
     * time view has been looked up, nothing is stopped.
     */
    private void stopBlinking()
    {
        // Stop the time indicator blinking.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Requests a fresh expansion. The manager's static current playlist is first seeded with a
     * builder-made playlist carrying the fixed id, source, modes and owner. The intent then names
     * the four resource arrays and the target file, and asks for a save after expanding. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Expand the raw playlist again.
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio77652.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio77652_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio77652/playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio77652_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio77652_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio77652_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio77652_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio77652_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio77652.PlaylistManager.action.LOAD",
                null, this, Audio77652_PlaylistManager.class);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static current playlist, so it is set before the
     * SAVE request starts.
     */
    private void savePlaylist()
    {
        // Hand the playlist to the manager service to save it to a file.
        String filename = PLAYLIST_FILENAME;
        Intent saveIntent = new Intent("com.obvavik.shelat.Audio77652.PlaylistManager.action.SAVE",
                null, this, Audio77652_PlaylistManager.class);
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        Audio77652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Empty or null messages are dropped.
     */
    private void showToast(String message)
    {
        if(message == null || message.length() == 0)
            return;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * With the refresh item present, its action view becomes a progress layout; otherwise
     * progressWhenReady is set so onCreateOptionsMenu applies it later.
     */
    private void showRefreshItem()
    {
        boolean showProgress = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        }
        progressWhenReady = showProgress;
    }

    private void hideRefreshItem()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        progressWhenReady = false;
    }

    /**
     * Checks storage, the index and the item type before handing the item, its folder and the
     * RingtoneManager type to SetRingtoneService; every refusal shows a toast.
     */
    private void setItemAsSound(int itemId, int soundType)
    {
        // Confirm that external storage is available for writing.
        if(!isStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem audioItem;
            if(playlist.isValidIndex(itemId))
                audioItem = playlist.getItem(itemId);
            else
                audioItem = null;

            if(audioItem != null)
            {
                // Check for a live stream.
                if(audioItem.type.isLiveStream())
                {
                    // Display a message that says that this is not possible.
                    String typeName = getSoundTypeName(soundType);
                    String messageText = getString(
                            R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A ringtone can't be set on a device without a phone.
                    if(!hasNoCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones are refused when hasNoCellularPhone is false, which happens
                        // only when a TelephonyManager reports PHONE_TYPE_NONE.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the SetRingtoneService set the item as the sound.
                    Intent intent = new Intent(Audio77652.this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                // Display a message that says that this operation failed to work.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Display a message that says that this operation failed to work.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this playlist's cursor, then asks the service to play that row's item. Nothing is sent
     * when the adapter has no item at the index or no service is bound, though the cursor has
     * already moved. Without a live connection the service is bound with the play intent;
     * otherwise the controls are refreshed at once.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ?
                playlistAdapter.getItem(index) : null;

        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Reset the title view reference.
            titleView = null;

            // Connect to the audio playback service if not bound yet.
            if(!serviceBound)
            {
                // Bind to the service.
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private static boolean isStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen for this package.
     * The answer returns through onActivityResult with WRITE_SETTINGS_ACTIVITY_REQUEST_CODE;
     * declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch(id)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open this app's Settings to give the required permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeRes;
        switch(soundType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            typeRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            typeRes = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            typeRes = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeRes);
    }

    /**
     * Returns true when no TelephonyManager is available, or when its phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasNoCellularPhone()
    {
        // Check whether we can even set the ringtone, based on whether this is a cellular
        //  phone or Wi-Fi-only tablet or other embedded device.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

}
