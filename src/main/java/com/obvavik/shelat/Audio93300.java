/*
 * Shows a track list with playback controls and drives a bound AudioService through start intents,
 * while the service's changes come back as local broadcasts to AudioServiceReceiver. The playlist
 * is built straight from resource arrays or, when it is expandable, comes from
 * Audio93300_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * player and cache services and registers the receivers, and onStop undoes both; audioService is
 * null until the first connection. Shuffle and repeat modes stored in preferences take precedence
 * over the playlist's own. Context menu groups dispatch track actions: setting sounds after
 * permission checks, caching, sharing and a track info dialog.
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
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
 * Implements the adapter's click and context-menu callbacks, so row taps reach onItemClick and row
 * menus reach onCreateItemContextMenu, while onClick serves the control strip buttons that
 * onCreate registers.
 */
public class Audio93300 extends AndromoActivity
  implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  // Checks whether the parent of this activity is reachable. It is static so
  // it persists across activity instances.
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing the
   * progress dialog starts the metadata fetch, and the info dialog shows the values that
   * showTrackInfo collected.
   */
  private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
  private final static int DIALOG_TRACK_INFO = 2;

  // Colors
  int appNameResId = -1;
  /**
   * Last toolbar color from onToolbarSwatchReady; a -1 there leaves this field unchanged.
   */
  private int toolbarColor;

  // Displayed Items
  private TextView titleView;
  /**
   * Cached lazily by onCreate and updatePlayControls; when both buttons exist, updatePlayControls
   * leaves exactly one of them visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
   * another toast.
   */
  private Toast toast = null;

  // Lists
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Playlist
  private Playlist playlist;

  // Permissions
  private int permissionRequestCode = -1;
  /**
   * Both are -1 when no sound-setting request is pending. Otherwise they hold the group code (1
   * ringtone, 2 notification, 3 alarm) and the track position, carried through the permission
   * dialogs, the settings screen and recreation via onSaveInstanceState.
   */
  private int pendingTrackIndex = -1;

  // Services
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Local broadcasts reach only receivers in this process; every receiver registered through this
   * manager in onStart is unregistered through it in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it
   * only when null, and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy; onStop unbinds
   * without clearing it, so a non-null value does not prove the service is still bound.
   */
  private AudioService audioService;

  /**
   * Stays null until cacheConnection connects; while it is null the context actions send intents
   * to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;

  // Flags
  private boolean ringtoneEnabled = true;
  /**
   * The first four flags gate both whether a context menu entry is offered and whether its
   * selection is acted on; shareMenuEnabled decides whether the options menu keeps its share item.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  // Status icon colors
  private int activeIconColor = -536870913;
  /**
   * Both are replaced by applyThemeColor, which onCreate calls; shuffle and repeat icons take the
   * inactive color when their mode is off.
   */
  private int inactiveIconColor = -536870913;

  /**
   * Created with the activity on the main thread and used to move task callbacks and dialog
   * changes onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Text last passed to setTrackTitleText, kept even when the view is missing; it is saved across
   * recreation and compared with the no_track string to decide whether a real title is showing.
   */
  private String statusText;
  /**
   * Value the blinker applies on its next run before flipping it, so the elapsed time alternates
   * between visible and hidden on each tick.
   */
  private boolean blinkVisible = false;

  /**
   * serviceBound becomes true in onServiceConnected; bindingRequested is set before bindService so
   * onStart does not bind again while the connection is pending. onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;

  private boolean cacheBound;
  private MetadataTask cacheCheckTask;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog, and read by
   * onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;
  /**
   * The track info values are set by showTrackInfo, survive recreation through the saved-state
   * bundle, and are written into trackInfoView each time onPrepareDialog runs for the info dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; it is saved as a parcelable while a fetch is pending, and
   * onCreate treats its presence as a pending track.
   */
  AudioItem pendingTrack;
  /**
   * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * Last live-stream URI whose fetch reported no status page or bad HTML; a later request for the
   * same URI skips the fetch. It is volatile so a write from the download listener is seen on the
   * main thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist comes from the playlist manager; it enables saving in onStop and the
   * status check in onRestart.
   */
  private boolean playlistExpandable;

  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Refresh menu item, kept only while the menu includes it, so the spinner can be attached to it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that the spinner was requested before the menu item existed, so onCreateOptionsMenu
   * can start it; saved across recreation.
   */
  private boolean refreshSpinning;

  /**
   * Set for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needsRefresh;

  /**
   * True while the info dialog is meant to be shown; its OK and cancel handlers clear it, and it
   * is saved across recreation.
   */
  boolean showingTrackInfo;

  /**
   * Display rotation captured in onCreate; stays -1 when no display is available.
   */
  private int displayRotation = -1;
  /**
   * AutoPlayTrack extra from a fresh launch; reset to -1 once onServiceConnected or refreshAdapter
   * consumes it.
   */
  private int autoPlayTrack = -1;

  /**
   * Finishes startup once the player service connects: it adopts or supplies a playlist, serves
   * any auto-play request and restores the mode icons. These steps wait for the asynchronous bind
   * because they need the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the cast assumes the bound service is an
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // The controls are repainted before the playlist is touched, so they reflect the service's
      // current track and position.
      refreshPlayerUi();

      // If current and paused, start the blinker
      if (audioService != null && isCurrentPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // If there is an auto-play request and a loaded playlist, auto-play the
      // selected track. Also handle setting the playlist if it is empty.
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A missing or empty service playlist is given the activity's. If the service already
        // holds a matching one, the activity adopts the service's instance so both share one
        // current index and state, and the adapter is pointed at it.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.matches(currentPlaylist)) {
          playlist = currentPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        // An explicit AutoPlayTrack index wins over a general auto-play request, which starts at
        // track 0; both are consumed here so a reconnect does not replay them.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Runs even without a playlist, so the icons show the stored modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The order of the two requests below is the order the service receives them: switch to one
      // cache file, then merge and delete the file named after this activity.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.switchToCache("audio_cache.dat");
      cacheService.requestMergeAndDelete("Audio93300_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing cacheCheckTask means a later connection starts without a stale task reference.
      cacheBound = false;
      cacheCheckTask = null;
    }
  };

  // Toggles the visibility of the current time while paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until setCurrentTimeText has looked the view up; the blinker keeps ticking
      // either way.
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
   * Updates the seek bar and elapsed time once a second while playing. Each run reschedules itself
   * only when the service reports playing, so pausing or stopping ends the loop until
   * refreshPlayerUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      // A -1 position means none is known: the bar receives -1, which ProgressBar clamps to its
      // minimum, and the label shows 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(Audio93300.this.progressUpdater, 1000);
      }
    }
  };

  /**
   * Lowercases the prefix, giving "audio_event".
   */
  private static String getEventKey () {
    return "Audio"
        .toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the static checker with the "material" argument, so its state persists across
    // instances of this activity.
    return parentChecker.isReachable(this, "material");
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
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio93300_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service gives for that name; CacheSyncTask uses it to confirm that downloads really exist
   * on disk.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * Reconciles each playlist item's cache record with the network, the files on disk and the
   * player. It runs off the main thread and returns whether any record changed, and onPostExecute
   * redraws the list if so. Its activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio93300 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      if (activity.playlist == null || activity.cacheService == null) {
        return false;
      }

      // Wi-Fi is needed for an item to keep or regain downloaded status; any connection is enough
      // to start queued downloads.
      boolean allowCache = NetworkState.isWifi();
      boolean allowDownload = NetworkState.isOnline();

      boolean changed = false;
      // With a service available, the loop also resets stale playing or streaming marks and
      // records the active track's live state; without one, only the download bookkeeping in the
      // else branch runs.
      if (activity.audioService != null) {
        boolean currentIsActive =
            activity.playlist.matches(activity.audioService.getPlaylist());
        // When this playlist is not the service's, the comparison item is AudioItem.empty(), and
        // isActiveItem is only used together with currentIsActive below.
        AudioItem activeItem = currentIsActive
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        for (int i = 0; i < count && ! isCancelled(); ++i) {
          AudioItem ai = activity.playlist.getItem(i);
          if (ai == null) {
            continue;
          }
          String fromUri = ai.uri;
          boolean isActiveItem = ai.isSameTrack(activeItem);

          // If we are marked for auto-cache, verify that we should still cache
          // and double-check that we actually have the item stored
          if (activity.cacheService.hasItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
            // A pinned item loses downloaded status unless Wi-Fi is on and the file exists. An
            // unpinned item marked DOWNLOADED is marked downloaded again when both hold and reset
            // to NONE otherwise; either way it counts as a change.
            if (cacheItem.pinned) {
              if (!(allowCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                // Marked for auto-cache, but we no longer allow auto-cache
                activity.cacheService.setDownloaded(fromUri, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // Not marked for cache, but status indicates it is downloaded.
              if (allowCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                activity.cacheService.setDownloaded(fromUri, true);
              } else {
                // Remove the status indicator
                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            // Download items that are queued.
            CacheItem.CacheState stat = cacheItem.state;
            // Queued items start downloading only when online, downloadable and not a live stream;
            // other queued items stay queued.
            if (allowDownload
                && stat == CacheItem.CacheState.QUEUED) {
              if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                activity.cacheService.download(ai.uri);
              }
            } else if (stat == CacheItem.CacheState.PLAYING
                || stat == CacheItem.CacheState.STREAMING) {
              // The cache item shows the audio is playing or streaming, but it
              // is not the current track or we are not currently playing.
              if (! currentIsActive || ! isActiveItem) {
                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The active track's record follows the service: STREAMING or PLAYING while playing,
          // PAUSED while paused; a stopped service leaves the record as the steps above set it.
          if (currentIsActive && isActiveItem) {
            // Check if the track is currently playing, streaming, or paused.
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setState(fromUri,
                    CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setState(fromUri,
                    CacheItem.CacheState.PLAYING);
              }
              changed = true;
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        // Same pinned and downloaded bookkeeping as above, without player state or queued
        // downloads.
        int count = activity.playlist.size();
        for (int i = 0; i < count && ! isCancelled(); ++i) {
          AudioItem ai = activity.playlist.getItem(i);
          if (ai == null) {
            continue;
          }
          String fromUri = ai.uri;

          // If we are marked for auto-cache, verify that we should still cache
          // and double-check that we actually have the item stored
          if (activity.cacheService.hasItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
            if (cacheItem.pinned) {
              if (!(allowCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                // Marked for auto-cache, but we no longer allow auto-cache
                activity.cacheService.setDownloaded(fromUri, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // Not marked for cache, but status indicates it is downloaded.
              if (allowCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                activity.cacheService.setDownloaded(fromUri, true);
              } else {
                // Remove the status indicator
                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so changes made before
      // cancellation are not redrawn.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object res) {
      // doInBackground returns a Boolean on every path, so this cast and the unboxing below hold.
      Boolean changed = (Boolean)res;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Inflates the controls, wires the buttons and the list, restores saved fields, then obtains the
   * playlist: synchronously from resources, by starting a load or expansion in the playlist
   * manager, or by waiting for one already running. Service binding is left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers receivers and before onStop unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the title text on the toolbar
    setToolbarTitle(R.string.Audio93300_activity_title);

    // Inflate the music controls
    ViewStub music_view = (ViewStub) findViewById(R.id.music_controls);
    if (music_view != null) {
      music_view.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared by the inflated layout instead of replacing it with an id set
      // on the stub.
      music_view.setInflatedId(ViewGroup.NO_ID);
      View view = music_view.inflate();
      if (view == null) {
        music_view.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not yet cached; every control click goes to onClick.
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

    // Setup the RecyclerView list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that content changes do not alter its own size, so it can skip relayout
    // of itself when items change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app name id as unresolved; the id is used for the share fallback text.
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    boolean newTrack = false;
    // On recreation, restores the permission request, track info state, status text and refresh
    // flags that onSaveInstanceState wrote; each key must match the one used there.
    if (savedInstanceState != null) {
      permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key spelling must stay identical to the one in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch sets newTrack, which below keeps the one-day maximum age from being used
      // for the playlist load.
      if (pendingTrack != null) {
        newTrack = true;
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
      trackInfoScrollY = savedInstanceState
          .getInt("TrackInfoScrollY", 0);
      // Restoring the text shows the previous title until the service reports again.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      refreshSpinning =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh launch honours AutoPlayTrack, so recreating after rotation does not start the
      // track again; the default -1 means no request.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already loading or expanding, the playlist is obtained here;
    // otherwise the running job's broadcast delivers it to PlaylistManagerReceiver.
    if (! Audio93300_PlaylistManager.isLoadingOrExpanding(this)) {
      // Starting up from scratch.
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio93300_track_types,
              R.array.Audio93300_track_files);
      // Expandable playlists need the refresh action and are first loaded from the saved JSON
      // file; a PLAYLIST_NOT_LOADED answer makes the receiver expand instead.
      if (playlistExpandable) {
        needsRefresh = true;
        long maxAgeMillis = 0;
        if (! showingTrackInfo && ! newTrack) {
          // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before
          // being widened to the long. It stays 0 when the track info dialog was showing or
          // pending.
          maxAgeMillis = 1000 * 60 * 60 * 24; // If the saved playlist is older
                                              // than 1 day, re-expand it.
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // A non-expandable playlist is built at once from four parallel resource arrays, with the
        // same id expandPlaylist uses and the current stored modes.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93300/playlist_37";
        Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
            R.array.Audio93300_track_files,
            R.array.Audio93300_track_titles,
            R.array.Audio93300_track_descriptions,
            R.array.Audio93300_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        // No service is bound yet at this point, so the auto-play branch in refreshAdapter does
        // not run here.
        refreshAdapter();
      }
    } else {
      // Expanding or loading the playlist was already running.
      if (savedInstanceState == null) {
        // Restored state already holds this flag, so only a fresh instance recomputes it.
        playlistExpandable = Playlist.isExpandable
            (this,
                R.array.Audio93300_track_types,
                R.array.Audio93300_track_files);
        needsRefresh = playlistExpandable;
      }
      // Only an expansion shows the spinner; a plain load does not.
      if (Audio93300_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Control the music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the advertising
    final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loaded again when onDelayedAdLoad runs.
    AdManager.loadContentAd(this, ad);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take its colors from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. Each failed
   * check shows a toast instead: no mounted external storage, no playlist, a missing item, a live
   * stream, or a ringtone on a device without telephony. getSoundTypeName, used in two messages,
   * throws for any other type.
   */
  private void setTrackAsSound (int position, final int type) {
    if (isStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        // An out-of-range position leaves item null and leads to the error toast.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Cannot set streams as sounds.
            Toast.makeText
                (
                    this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (! isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText
                (
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
          }
          // The service gets the item, the playlist folder and the sound type as extras; its
          // result comes back through SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText
              (
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText
            (
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText
          (
              this,
              getString(R.string.unable_to_set_no_external_storage,
                  getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies player broadcasts to the title, seek bar, play and pause buttons, blinking and list
   * rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      final String action = intent.getAction();

      // Only broadcasts for the current playlist are of interest.
      if (! isCurrentPlaying()) {
        // Broadcasts about any other playlist are dropped, so playback of a different list does
        // not repaint this one.
        return;
      }

      if ("com.obvavik.shelat.broadcast.STATE_CHANGED"
          .equals(action)) {
        String stateName = intent
            .getStringExtra
                ("com.obvavik.shelat.extra.STATE");
        intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
        // valueOf throws if the extra is missing or is not a PlaybackState name, so senders must
        // put a constant's exact name.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateName);
        // Preparing shows pause and resets the time; Stopped resets and shows play; Playing
        // repaints fully; Paused shows play and starts blinking the elapsed time.
        switch (state) {
          case Preparing:
            // Update the indicator
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // onStop clears the seekBar field, so it may need looking up again here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayControls(false);
            stopBlinking();
            // Clear the title text only if we really know what is going on.
            if (statusText != null
                && ! statusText
                .equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            // Update the indicator
            refreshPlayerUi();
            updatePlayControls(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayControls(false);
            startBlinking();
            break;
          default:
            break;

        }
        // Rows are redrawn after every state change so the adapter can render them for the new
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED"
          .equals(action)) {
        // A broadcast position moves the bar and label directly, independent of progressUpdater.
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }

      } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlayingText = intent.getStringExtra
            ("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, non-empty text is blanked if a real title is
        // already shown, so stopping does not leave a stale title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          // Clear the text if we are stopped and already showing a track.
          if (statusText != null
              && ! statusText
              .equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitleText(nowPlayingText);

      } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED"
          .equals(action)) {
        // Nothing to do.

      } else if ("com.obvavik.shelat.broadcast.ERROR"
          .equals(action)) {
        String errorMessage = intent.getStringExtra
            ("com.obvavik.shelat.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive (Context context, Intent intent) {
      final String action = intent.getAction();

      // Neither result is reported to the user.
      if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
    }
  }

  /**
   * Applies results from the playlist manager: a loaded or expanded playlist replaces the
   * activity's, a failed load starts an expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before playlist is replaced: the service gets the new list only if it had none
        // or held one matching the old list, so a different playlist playing in the service is not
        // displaced.
        boolean refreshNow = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist == null ||
              currentPlaylist.matches(playlist)) {
            refreshNow = true;
          }
        }
        // Merge the settings from the loaded playlist with the
        // saved preferences and then set the current playlist to the
        // combined result.
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist comes from the manager's static holder; null leaves the current
        // playlist and the UI unchanged.
        Playlist loadedPlaylist = Audio93300_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          // Syncing comes before the adapter refresh so the list shows the index the service is
          // playing.
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded playlist is saved back at once; the expanded branch does not save, because
          // expandPlaylist asks the manager for SAVE_AFTER_EXPANDING.
          savePlaylistFile();
          // refreshNow can only be true when audioService was non-null above.
          if (refreshNow) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isCurrentPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

      } else if ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed load falls back to expanding from the resource arrays.
        expandPlaylist();

      } else if ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean refreshNow = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist == null ||
              currentPlaylist.matches(playlist)) {
            refreshNow = true;
          }
        }
        // Merge the settings from the loaded playlist with the
        // saved preferences and then set the current playlist to the
        // combined result.
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio93300_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (refreshNow) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no playlist was delivered.
        hideRefreshAction();

      } else if ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do.

      } else if ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString = intent
            .getStringExtra
            ("com.obvavik.shelat.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status string that is not a PlaylistStatus name; only
          // ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf
              (statusString);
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

  /**
   * Hands newPlaylist to the service, carrying over what it is playing. If the service's list is
   * not equal to the field playlist but matches newPlaylist, the played item's index is located in
   * newPlaylist; if it matches neither, the service is left alone. Callers assign playlist =
   * newPlaylist first, so the equality test compares against the new list.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (! current.isEqualTo(playlist)) {
          if (! current.matches(newPlaylist)) {
            return;
          }
          // Move the position of the new playlist to match the item the
          // service is playing.
          int ppos = current.getCurrentIndex();
          // The service list's index is trusted only when it points at the item the service
          // reports. Otherwise newPlaylist is searched with indexOf, then indexOfUri; for example,
          // if index 3 holds another item the search finds the played one, and -1 from both leaves
          // newPlaylist's index unchanged.
          if (ppos == -1 || ! AudioItem.areSame(current.getItem(ppos),
              audioService.getCurrentItem())) {
            AudioItem pi = audioService.getCurrentItem();
            if (pi != null) {
              ppos = newPlaylist.indexOf(pi);
              if (ppos == -1) {
                ppos = newPlaylist.indexOfUri(pi.uri);
              }
            } else {
              ppos = -1;
            }
          }
          if (newPlaylist.isValidIndex(ppos)) {
            newPlaylist.setCurrentIndex(ppos);
          }
        }
        // The new list records the player state, which saveListPosition later stores.
        newPlaylist.playerState = audioService.getState();
      }
      // startPosition is reset to 0 after setPlaylist here, as at every other place that hands the
      // service a playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument; the
   * cancel listener covers dismissal without a button.
   */
  private void showPermissionDialog (String message,
                                     DialogInterface.OnClickListener
                                     listener,
                                     DialogInterface.OnCancelListener
                                     cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder
        builder
            = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog
        = builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  private void
  setRepeatMode (final Playlist.RepeatMode mode,
                 final String toastMessage)
  {
    // Applies the mode to the service, the playlist and the icon, then stores it; getRepeatMode
    // reads the stored value first, so the preference governs from then on.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    // Save the repeat mode so we can restore it when the activity resumes.
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name and parsed with valueOf in loadRepeatMode, so renaming a constant
        // breaks stored values; commit writes synchronously before returning.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Menu selections pass null to change the mode silently; the control button passes a message.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the shuffle mode on the activity's and the service's playlists and stores it. Turning
   * shuffle on reshuffles the activity's list, and reshuffles the service's list only when the
   * activity has no playlist or hasSameOrder returns false, so a service list already in the same
   * order is left as it is.
   */
  private void setShuffleMode (final Playlist.ShuffleMode mode,
                               final String toastMessage)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // Save the playlist mode so we can restore it when the activity resumes.
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The key is PLAYLIST_MODE, which loadShuffleMode reads back; the two must stay the same.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Saves the request code and track position, then acts at once if storage permission is already
   * granted, or asks for it, showing the rationale dialog first when the platform says to. A grant
   * arrives in onRequestPermissionsResult with the same code.
   */
  private void requestStoragePermission (int requestCode, int position) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    int permissionCheck = android.support.v4.content.ContextCompat
        .checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck
        != PackageManager.PERMISSION_GRANTED)
    {
      // If we already have asked for permission earlier,
      // explain to the user why our app needs them.
      if (ActivityCompat
          .shouldShowRequestPermissionRationale
              (this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog
            (
                getString(R.string.file_save_permission_request),
                new DialogInterface
                    .OnClickListener() {
                  @Override
                  public final void onClick
                      (
                          DialogInterface dialog,
                          int which)
                  {
                    // The positive button requests the permission with the stored code; any other
                    // choice clears the pending request so a later result does not act on it.
                    switch(which){
                      case DialogInterface
                          .BUTTON_POSITIVE:
                        ActivityCompat
                            .requestPermissions(
                                Audio93300.this,
                                new
                                    String[]
                                    {
                                        Manifest
                                            .permission
                                            .WRITE_EXTERNAL_STORAGE
                                    },
                                permissionRequestCode);
                        break;
                      case DialogInterface
                          .BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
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
                  public final void onCancel
                      (DialogInterface dialog)
                  {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        // No explanation needed; request the permission.
        ActivityCompat
            .requestPermissions(
                Audio93300.this,
                new String[]
                    {
                        Manifest
                            .permission
                            .WRITE_EXTERNAL_STORAGE
                    },
                requestCode);
      }
    } else {
      // Permission has already been granted.
      switch (requestCode) {
        // Codes 1, 2 and 3 are the context menu group ids and map to ringtone, notification and
        // alarm; other codes do nothing.
        case 1:
          setTrackAsSound
              (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The request has been handled, so both fields return to -1.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains why system-settings write access is needed and opens the platform's write-settings
   * screen with request code 50; onActivityResult then moves on to the storage permission step if
   * access was given.
   */
  private void requestWriteSettingsPermission
      (int requestCode, int position)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface
                .OnClickListener() {
              @Override
              public final void onClick
                  (
                      DialogInterface dialog,
                      int which
                  )
              {
                switch(which){
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent
                        (Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app directly.
                    intent.setData(Uri.parse("package:com.obvavik.shelat"));
                    Audio93300.this.startActivityForResult
                        (intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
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
   * setTrackAsSound refuses to continue unless external storage reports MEDIA_MOUNTED.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist with the given maximum age; the
   * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist (long maxAgeMilliseconds) {
    Intent i = new Intent
        ("com.obvavik.shelat.Audio93300.PlaylistManager.action.LOAD", null,
            this, Audio93300_PlaylistManager
            .class);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        "Audio93300_playlist.json");
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(i);
  }

  /**
   * Asks the playlist manager to build the playlist from the resource arrays and save it to the
   * JSON file afterwards. The manager's current playlist is seeded first with one carrying this
   * activity's id, source, modes and owner, and the spinner runs until PLAYLIST_EXPANDED or an
   * expansion error arrives.
   */
  private void expandPlaylist () {
    Intent i = new Intent
        ("com.obvavik.shelat.Audio93300.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio93300_PlaylistManager.class);
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    builder.id = "Audio93300/playlist_37";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio93300_PlaylistManager
        .setCurrentPlaylist(builder.build());
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio93300_track_files);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio93300_track_titles);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio93300_track_descriptions);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio93300_track_types);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        "Audio93300_playlist.json");
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time and otherwise swaps its playlist, then restores the scroll
   * position and, when the service is bound, serves a pending auto-play request.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter
          = new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio93300);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter
          = (PlaylistAdapter) recyclerView
          .getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Ignore the request if this playlist is already paused in the
        // service.
        boolean playingThisTrack = playlist
            .matches(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // paused track of this playlist stays paused. The request is consumed either way.
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingThisTrack))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean playingThisTrack = playlist
            .matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingThisTrack))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * App-wide preferences file by this name, holding REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getAudioPreferences () {
    return getSharedPreferences
        ("com.obvavik.shelat.AudioActivity",
            Context.MODE_PRIVATE);
  }

  /**
   * Prefers the stored mode. loadRepeatMode returns OFF when nothing is stored and null only when
   * no preferences object is returned, so the playlist and service fallbacks apply only then.
   */
  private Playlist.RepeatMode getRepeatMode () {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      return playlist.repeatMode;
    }
    if (audioService != null) {
      return audioService.getRepeatMode();
    }
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
   */
  private Playlist.ShuffleMode getShuffleMode () {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      return playlist.shuffleMode;
    }
    if (audioService != null) {
      return audioService.getShuffleMode();
    }
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  private Playlist.RepeatMode loadRepeatMode () {
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String modeName = prefs.getString
          ("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
      // valueOf throws when the stored name is not a RepeatMode constant.
      return Playlist.RepeatMode.valueOf(modeName);
    }
    return null;
  }

  private Playlist.ShuffleMode loadShuffleMode () {
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String modeName = prefs.getString
          ("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(modeName);
    }
    return null;
  }

  /**
   * True when the service is bound and its playlist matches the activity's; controls use this to
   * decide between driving the service and only moving the local list.
   */
  private boolean isCurrentPlaying() {
    if (audioService != null && playlist != null) {
      return playlist.matches(audioService.getPlaylist());
    }
    return false;
  }

  /**
   * Before API 23 there is no runtime write-settings permission, so access is assumed.
   */
  private boolean canWriteSystemSettings() {
    if (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Only PHONE_TYPE_NONE counts as non-cellular, and a missing TelephonyManager counts as
   * cellular; ringtones are offered and accepted only on cellular devices.
   */
  private boolean isCellularDevice () {
    TelephonyManager tm = (TelephonyManager) getSystemService
        (Context.TELEPHONY_SERVICE);
    boolean isCellular = true;
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        isCellular = false;
      }
    }
    return isCellular;
  }

  /**
   * With the menu item present the spinner shows now; otherwise refreshSpinning defers it until
   * onCreateOptionsMenu finds the item.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Clears both the visible spinner and any deferred request for one.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshSpinning = false;
  }

  /**
   * Brings the control strip in line with the service. When the service does not hold this
   * playlist it shows an idle state; otherwise it sets duration, position and times, starts
   * progressUpdater while playing and installs the seek listener.
   */
  private void refreshPlayerUi () {
    // Looked up on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || ! isCurrentPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter
            = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title is applied only when no real title is shown yet, so a title set by
          // a broadcast is not overwritten.
          if (titleView == null || statusText == null ||
              statusText.equals
                  (getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          // A -1 position or duration leaves the matching label at 0:00.
          int position = audioService.getPosition();
          String currentTime = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter
                .format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(currentTime);
          int dur = audioService.getDuration();
          String totalTime = "0:00";
          if (dur != -1) {
            totalTime = TimeFormatter.format(dur);
          }
          setTotalTimeText(totalTime);
          // Restarts the once-a-second updater, which stops rescheduling itself when playback
          // stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar
            .setOnSeekBarChangeListener
                (
                    new SeekBar
                        .OnSeekBarChangeListener() {
                      @Override
                      public final void onProgressChanged
                          (
                              SeekBar seekBar,
                              int progress,
                              boolean fromUser)
                      {
                        // Only user drags seek; setProgress calls from code report fromUser false.
                        // When another playlist is playing, the label follows the drag but the
                        // service is not asked to seek.
                        if (fromUser) {
                          if (audioService != null) {
                            if (isCurrentPlaying()) {
                              audioService
                                  .seekTo(progress);
                            }
                            setCurrentTimeText
                                (
                                    TimeFormatter.format(progress));
                          }
                        }
                      }

                      @Override
                      public final void onStartTrackingTouch(SeekBar seekBar) {
                      }

                      @Override
                      public final void onStopTrackingTouch(SeekBar seekBar) {
                      }
                    });
        updatePlayControls
            (audioService.isPlaying());
      }
    }
  }

  /**
   * Both time setters look their view up once, cache it, and ignore a missing view.
   */
  private void setTotalTimeText (String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setCurrentTimeText (String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Null or empty messages are ignored; the single Toast is created lazily and its text replaced
   * on each call.
   */
  private void showToast (String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Colors the control strip. -1 derives the active color from the toolbar theme's primary text
   * color; the inactive color is the theme's secondary text color derived from it, or equals the
   * active one without a theme. Shuffle and repeat start inactive until their update methods
   * recolor them.
   */
  private void applyThemeColor (int themeColor) {
    // -1 means the color is taken from the toolbar theme.
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId
          (this, R.attr.toolbar_theme);
      // Without a toolbar theme, activeIconColor keeps its previous value.
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getPrimaryTextColor
            (ThemeUtils.getThemedContext(this, toolbarTheme));
        activeIconColor = themeColor;
      }
    } else {
      activeIconColor = themeColor;
    }
    inactiveIconColor = activeIconColor;

    int toolbarTheme = ThemeUtils.resolveResourceId
        (this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveIconColor = ThemeUtils.getSecondaryTextColor
          (ThemeUtils.getThemedContext(this, toolbarTheme),
              activeIconColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle =
        (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle
          .setTextColor(activeIconColor);
    }
    TextView currentTime =
        (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime
          .setTextColor(activeIconColor);
    }
    ImageView prev =
        (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next =
        (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle =
        (ImageView) findViewById
            (R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat =
        (ImageView) findViewById
            (R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeField =
        (TextView)
            findViewById(R.id.time_total);
    if (totalTimeField != null) {
      totalTimeField.setTextColor(activeIconColor);
    }
  }

  /**
   * Makes position current, hands the playlist to the service and sends a play intent with the
   * index. If the service is not bound yet, the same intent is used to bind and onServiceConnected
   * refreshes the UI; otherwise the UI is refreshed now.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // The item is read from the adapter, not the playlist; a null item, from no adapter or a bad
    // position, returns here after the current index was already set.
    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem ai =
        adapter != null
            ? adapter.getItem(position)
            : null;
    if (ai == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent serviceStartIntent =
          new Intent
              (audioService.getPlayAction(), null,
                  this,
                  audioService.getClass());
      serviceStartIntent.putExtra
          ("com.obvavik.shelat.extra.TRACK_INDEX",
              position);
      startService(serviceStartIntent);

      // Reset the title view so it is looked up again.
      titleView = null;

      // The start intent doubles as the bind intent.
      if (!serviceBound) {
        bindingRequested = true;
        bindService(serviceStartIntent, playerConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        // Service is active, we can show playing sign immediately.
        refreshPlayerUi();
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indices are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);

    // Remember that a track was played
    getEventKey();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio93300");
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Returns early when the time view was never looked up; otherwise stops the blinker and shows
   * the time, which the blinker may have left hidden.
   */
  private void stopBlinking() {
    if (blinker == null || currentTimeView == null) {
      return;
    }
    blinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
   * ids carry the track index, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem it = playlist.getItem(index);
      if (it != null) {
        menu.setHeaderTitle(it.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with telephony.
      if (ringtoneEnabled && isCellularDevice()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Stores the text in statusText even when the title view is missing, so it can still be saved
   * and compared.
   */
  private void setTrackTitleText (String titleText)
  {
    statusText = titleText;
    if (titleView == null) {
      titleView =
          (TextView) findViewById
              (R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  private void updateRepeatIcon (Playlist.RepeatMode mode) {
    ImageView rep =
        (ImageView) findViewById
            (R.id.indicator_repeat);
    if (rep != null) {
      // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
      // ALL_TRACKS the plain icon active; any other mode gets the OFF look.
      switch (mode) {
        case OFF:
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          rep.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          rep.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          rep.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          rep.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          rep.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    ImageButton sh =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (sh != null) {
      switch (mode) {
        case SEQUENTIAL:
          sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          sh.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps the current drawable and only switches to the active color.
        case SHUFFLE:
          sh.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          sh.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pause shows only while playing and the service holds this playlist; otherwise play shows.
   */
  private void updatePlayControls(boolean playing) {
    boolean playVisible = playing && isCurrentPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playVisible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
   * when none is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible and is stored as 0.
      int listScrollPos = layoutManager
          .findFirstCompletelyVisibleItemPosition();
      if (listScrollPos == -1) {
        listScrollPos = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listScrollPos);
          if (playlist != null) {
            // The player state and current index are stored alongside the scroll position.
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The manager reads the playlist from its static holder, so the holder is set before the SAVE
   * intent starts the service.
   */
  private void savePlaylistFile() {
    Intent i = new Intent
        ("com.obvavik.shelat.Audio93300.PlaylistManager.action.SAVE", null, this,
            Audio93300_PlaylistManager
                .class);
    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93300_playlist.json");
    Audio93300_PlaylistManager
        .setCurrentPlaylist(playlist);
    startService(i);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    final LinearLayout ad =
        (LinearLayout) findViewById
            (R.id.contentAdLayout);
    AdManager.loadContentAd(this, ad);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Stops the blinker and cancels any metadata fetch; the service reference is dropped here,
   * unbinding having happened in onStop.
   */
  @Override
  public void onDestroy() {
    blinker.stop();
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState
      (Bundle savedInstanceState)
  {
    super.onRestoreInstanceState
        (savedInstanceState);
  }

  @Override
  public Object
      onRetainCustomNonConfigurationInstance()
  {
    // onPause resets this flag.
    retainingInstance = true;
    return super
        .onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * For expandable playlists, returning here checks the manager's status: after an expansion the
   * playlist is expanded again, and after a save it is reloaded with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status =
          Audio93300_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Did we just expand it? Then it needs to be re-read.
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 1000 * 60 * 60 * 24;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does not call the parent implementation.
  }

  /**
   * Binds the player and cache services and registers the three local receivers; onStop undoes all
   * of it.
   */
  @Override
  public void onStart () {
    super.onStart();
    // Read from the podcast preferences at each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindingRequested prevents a second bind while the first connection is still pending.
    if (! serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent startIntent = new Intent
          ("com.obvavik.shelat.audio.action.START",
              null, this,
              AudioService.class);
      startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection,
          Context.BIND_AUTO_CREATE);
      // The cache service is bound alongside the player and unbound with it in onStop.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only when null, and onStop nulls it after unregistering, so each
    // start registers it once.
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter
              ("com.obvavik.shelat.broadcast.STATE_CHANGED");
      filter.addAction
          ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction
          ("com.obvavik.shelat.broadcast.POSITION_CHANGED");
      filter.addAction
          ("com.obvavik.shelat.broadcast.TRACK_CHANGED");
      filter.addAction
          ("com.obvavik.shelat.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter
              ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
      filter.addAction
          ("com.obvavik.shelat.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,
            filter);
      }
    }
    // Register the playlist manager receiver
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter
              ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction
          ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction
          ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction
          ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction
          ("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver
            (playlistReceiver, filter);
      }
    }
    // Shows the idle state until onServiceConnected repaints with the service's track.
    refreshPlayerUi();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause so restoreListPosition can return to it.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Checks the submenu entries matching the current modes: any shuffle mode other than SEQUENTIAL
   * checks shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R
        .id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode =
            getShuffleMode();
        MenuItem item = shuffleMenu.findItem(mode ==
                    Playlist.ShuffleMode
                        .SEQUENTIAL
                    ? R.id
                    .shuffle_mode_off
                    : R.id
                    .shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R
        .id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode =
            getRepeatMode();
        int id = R.id
            .repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id
                .repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id
                .repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
   * starts the metadata fetch for pendingTrack. Runs on each showDialog, so fields set before
   * showDialog appear in the dialog.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog
      dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Set up the track info dialog
    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled when the dialog is not meant to be showing or onCreateDialog has not
      // created its view.
      if (! showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView title =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .title_text);
      if (title != null) {
        // A null or empty title falls back to track_has_no_title.
        String titleText = trackInfoTitle != null
            && trackInfoTitle.length() > 0
            ? trackInfoTitle
            : getString(R
                .string
                .track_has_no_title);
        title.setText(titleText);
      }
      View artistHeading = trackInfoView
          .findViewById
              (R.id
                  .artist_heading);
      View artistLine =
          trackInfoView
              .findViewById
                  (R.id
                      .artist_line);
      TextView artistText =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .artist_text);
      // Artist, album, year, shoutcast and description each show their heading, divider and text
      // only when non-empty, and hide all three otherwise.
      if (trackInfoArtist != null
          && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View
              .VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View
              .VISIBLE);
        }
        if (artistText != null) {
          artistText.setText
              (trackInfoArtist);
          artistText.setVisibility
              (View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility
              (View.GONE);
        }
      }
      View albumHeading = trackInfoView
          .findViewById
              (R.id
                  .album_heading);
      View albumLine =
          trackInfoView
              .findViewById
                  (R.id
                      .album_line);
      TextView albumText =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .album_text);
      if (trackInfoAlbum != null
          && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View
              .VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View
              .VISIBLE);
        }
        if (albumText != null) {
          albumText.setText
              (trackInfoAlbum);
          albumText.setVisibility
              (View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility
              (View.GONE);
        }
      }
      View yearHeading = trackInfoView
          .findViewById
              (R.id
                  .year_heading);
      View yearLine =
          trackInfoView
              .findViewById
                  (R.id
                      .year_line);
      TextView yearText =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .year_text);
      if (trackInfoYear != null
          && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View
              .VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View
              .VISIBLE);
        }
        if (yearText != null) {
          yearText.setText
              (trackInfoYear);
          yearText.setVisibility
              (View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility
              (View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView
          .findViewById
              (R.id
                  .shoutcast_heading);
      View shoutcastLine =
          trackInfoView
              .findViewById
                  (R.id
                      .shoutcast_line);
      TextView shoutcastText =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .shoutcast_text);
      if (trackInfoShoutcast != null
          && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View
              .VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View
              .VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText
              (trackInfoShoutcast);
          shoutcastText.setVisibility
              (View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility
              (View.GONE);
        }
      }
      View descriptionHeading = trackInfoView
          .findViewById
              (R.id
                  .description_heading);
      View descriptionLine =
          trackInfoView
              .findViewById
                  (R.id
                      .description_line);
      TextView descriptionText =
          (TextView) trackInfoView
              .findViewById
                  (R.id
                      .description_text);
      if (trackInfoDescription != null
          && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View
              .VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View
              .VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText
              (trackInfoDescription);
          descriptionText.setVisibility
              (View.VISIBLE);
          // The scroll is posted so it runs after layout; the offset is the saved one, or 0 for a
          // newly fetched track.
          final ScrollView scroll =
              (ScrollView) trackInfoView.findViewById
                  (R.id
                      .scrollview);
          if (scroll != null) {
            scroll.post(new Runnable() {
              @Override
              public final void run() {
                scroll.scrollTo(0,
                    trackInfoScrollY);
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
          descriptionText.setVisibility
              (View.GONE);
        }
      }

    } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // With no track to look up, the dialog is removed and a toast shown from a posted runnable,
      // which runs after onPrepareDialog has returned.
      final AudioItem pi = pendingTrack;
      if (pi == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              Audio93300.this.removeDialog
                  (DIALOG_TRACK_INFO_PROGRESS);
              Toast.makeText(Audio93300.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
        return;
      }
      // Live streams fetch a status page unless this URI failed last time, in which case the
      // dialog shows at once with empty info.
      if (pi.type.isLiveStream()) {
        if (isNewBadHtml(pi.uri)) {
          pendingTrack = pi;
          Downloader.DownloadListener listener
              = new Downloader.DownloadListener() {
            @Override
            public final
            void onDownloaded(TrackInfo2
                                           info) {
              showTrackInfo(pi, info);
            }

            @Override
            public final void onError(String url, int code) {
              // Only these two error codes mark the URI as bad; other errors leave it to be
              // fetched again next time.
              if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                lastBadHtml = url;
              }
            }
          };
          StreamInfoTask2 streamTask =
              new StreamInfoTask2(listener);
          metadataTask = streamTask;
          streamTask.execute
              (new String[]{pi.uri});
        } else {
          showTrackInfo(pi,
              TrackInfo2.empty());
        }
      } else {
        // Other tracks read metadata through AssetInfoTask for assets or StreamInfoTask for URIs,
        // both reporting to this callback.
        pendingTrack = pi;
        TrackInfoCallback listener =
            new TrackInfoCallback() {
              @Override
              public final
              void onTrackInfo(TrackInfo info) {
                // The dialog is shown first with empty info. When tags arrive, a second posted
                // runnable sets artist, album and year and recreates the dialog; it is posted
                // after showTrackInfo's own runnable, which empties those fields, so the tags are
                // not wiped.
                showTrackInfo(pi, TrackInfo2.empty());
                if (info != null) {
                  handler.post(new Runnable() {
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
        if (pi.isAsset())
        {
          AssetInfoTask assetTask =
              new AssetInfoTask(listener);
          metadataTask = assetTask;
          try {
            String fileName = pi.uri;
            String folder;
            if (playlist != null) {
              folder = playlist
                  .folder;
            } else {
              folder = null;
            }
            // A non-empty playlist folder is prefixed, so folder "music" and uri "a.mp3" open
            // "music/a.mp3".
            if (folder != null && !"".equals(folder)) {
              fileName =
                  folder + "/" +
                      pi
                          .uri;
            }
            AssetFileDescriptor descriptor =
                getAssets().openFd(fileName);
            assetTask.execute
                (new AssetFileDescriptor[]{descriptor});
          } catch (IOException e) {
            e.printStackTrace();
            // openFd failed: the task and pending track are cleared and the dialog shows only the
            // item's own title and description.
            metadataTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(pi, TrackInfo2.empty());
                }
              });
            }
          }
        } else {
          StreamInfoTask streamTask =
              new StreamInfoTask
                  (listener);
          metadataTask = streamTask;
          streamTask.execute(new String[]{pi.uri});
        }
      }
    }
  }

  /**
   * Each dialog is created once and kept by the platform until removeDialog; onPrepareDialog
   * refreshes its content each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog (int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog =
            new ProgressDialog(this);
        dialog = progressDialog;
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelling cancels the fetch, clears the pending track and removes the dialog so the
        // next request builds a fresh one; without a running task it does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll.
        trackInfoView = LayoutInflater.from
            (this).inflate(R.layout
            .audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder
            = new android.support.v7.app.AlertDialog
            .Builder(this);
        dialog = builder
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface
                .OnClickListener() {
              @Override
              public final void onClick
                  (
                      DialogInterface dialog,
                      int which)
              {
                // Either way of closing clears the flag, so onPrepareDialog and
                // onSaveInstanceState treat the dialog as closed.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface
            .OnCancelListener() {
              @Override
              public final void onCancel
                  (DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      default:
        dialog = super
            .onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * True for a non-null value other than lastBadHtml.
   */
  private boolean isNewBadHtml(String htmlText)
  {
    return htmlText != null
        && ! htmlText.equals(lastBadHtml);
  }

  /**
   * Clears the task fields at once and posts the dialog work to the handler, which runs it on the
   * main thread.
   */
  private void showTrackInfo (final AudioItem item,
                              final TrackInfo2 info)
  {
    metadataTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog
              (DIALOG_TRACK_INFO_PROGRESS);
          // Convert the data into displayable values.
          String shoutcastInfo = "";
          // Stream details are added only for a real info object; TrackInfo2.empty() is compared
          // by reference.
          if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title; for "Radio" and "Song" that is "Radio", two line separators, "Song".
            trackInfoTitle =
                info.getSongTitle().length() > 0
                ? (item.title + lineSeparator + lineSeparator + info.getSongTitle())
                : item.title;
            // The shoutcast text lists online or offline status (online for any non-zero status),
            // listener counts, peak and maximum listeners and bitrate on separate lines.
            shoutcastInfo =
                (
                    info.status != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)
                )
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                         info.currentListeners,
                         info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                        info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                        info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                        info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are emptied here; onTrackInfo sets a tagged track's afterwards.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The description comes from the playlist item, and the scroll restarts at the top.
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog
              (DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Shuffle selections leave itemHandled false, so the parent also receives them.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    boolean itemHandled = false;
    switch (item.getItemId()) {
      // This action shows the no_current_track toast whatever the player state.
      case R.id.goto_current_track:
        Toast.makeText
            (
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;
      // The scroll position is saved before the expansion replaces the list, so refreshAdapter can
      // restore it.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        // Remember that we refreshed
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio93300");
        itemHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode
                (Playlist.RepeatMode.ALL_TRACKS,
                    null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode
                (Playlist.RepeatMode.OFF, null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode
                (Playlist.RepeatMode.ONE_TRACK,
                    null);
          itemHandled = true;
        }
        break;
      case R.id.share:
          // Share text prefers the service's title and URL, then the playlist's current item as
          // described by describeTrack, and finally the app name.
          String share = "";
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if (title != null && title.length() > 0 &&
                ! title.equals(getString(R.string.no_track)))
            {
                share =
                  getString(R.string.listening_to, title);
            }
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null && ai.hasUrl()) {
              if (share.length() > 0) {
                share += " ";
              }
              share += ai.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem ai = playlist.getCurrentItem();
            share = describeTrack(ai);
          }
          if (share.length() == 0) {
            share =
                getString(R.string.listening_to,
                    AppUtils.getAppName(this, appNameResId));
          }
          final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
          startActivity(shareIntent);
        itemHandled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode
            (Playlist.ShuffleMode
                .SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode
            (Playlist.ShuffleMode
                .SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceStopIntent = new Intent
              (audioService.getStopAction(), null,
                  this,
                  audioService.getClass());
          startService(serviceStopIntent);
        }
        itemHandled = true;
        break;
      default:
        break;
    }

    // Unhandled items, including the shuffle ones, go to the parent.
    return itemHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Shows share as an action when enabled, and keeps the refresh item only when needsRefresh is
   * set, saving it so the spinner can be attached.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu
        .audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem share =
          menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction
            (
                MenuItem
                    .SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon
                (R.drawable
                    .ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needsRefresh) {
      refreshMenuItem =
          menu.findItem(R.id.refresh);
      // If we were requested to start the progress spinner, do
      // so.
      if (refreshSpinning) {
        // A spinner requested before the menu existed is attached now.
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu
        (inflater, menu, true);
  }

  /**
   * Writes every field onCreate restores, under the same keys.
   */
  @Override
  public void onSaveInstanceState
      (Bundle savedInstanceState)
  {
    super.onSaveInstanceState
        (savedInstanceState);
    savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
    savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

    // Written only while a fetch is pending; onCreate reads a missing entry as null.
    if (pendingTrack != null) {
      savedInstanceState.putParcelable
          ("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString
      ("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The offset is read live from the dialog; when the dialog is not showing, the key is not
    // written and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scroll =
          trackInfoView.findViewById
              (R.id
                  .scrollview);
      if (scroll != null) {
        trackInfoScrollY =
            scroll.getScrollY();
        savedInstanceState
            .putInt("TrackInfoScrollY",
                trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState
        .putBoolean
            (
                "StartProgressWhenActionReady",
                refreshSpinning);
    savedInstanceState
        .putBoolean("NeedRefreshAction",
            needsRefresh);
    savedInstanceState
        .putBoolean("PlaylistIsExpandable",
            playlistExpandable);
    savedInstanceState.putString
        ("StatusText", statusText);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers and drops cached views.
   */
  @Override
  public void onStop () {
    super.onStop();

    if (playlistExpandable) {
      boolean expandingOrSaving =
          Audio93300_PlaylistManager.isSavingOrExpanding(this);
      if (! expandingOrSaving) {
        savePlaylistFile();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both services were bound together in onStart, so they are unbound together; also unbinding
    // when binding was only requested covers a connection that has not completed.
    if (serviceBound || bindingRequested) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindingRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager
          .unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager
          .unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager
          .unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Null these out.
    titleView = null;
    // Cached views are dropped so they are looked up again after a restart.
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Builds share text from a track inside the listening_to string: the title with album, artist
   * and year in brackets as far as present, then the URL when hasUrl. For title "Song", album "A",
   * artist "B" and no year this gives "Song (A, B)" followed by the URL. Without a title only the
   * URI is used.
   */
  private String
  describeTrack (AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year =  item.year;
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        if (album != null && album.length() > 0) {
          haveAlbum = true;
        }
        if (artist != null && artist.length() > 0) {
          haveArtist = true;
        }
        if (year != null && year.length() > 0) {
          haveYear = true;
        }
        // Order is album, artist, year, joined by ", "; only artist "B" and year "Y" give "Song
        // (B, Y)".
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
              title += year;
          }
          title += ")";
        }
        description = title;
        if (item.hasUrl()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else {
        // Without a title, a non-empty URI is used alone; a null or empty one leaves the
        // description empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      }
    }
    String listening = getString(R.string.listening_to, description);
    return listening;
  }

  /**
   * Play, pause and stop go to the service as start intents; prev and next do so only when the
   * service holds this playlist and otherwise just move the local index.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The play button hands over the playlist and plays its current index, or 0 when there is
        // no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent serviceStartIntent =
          new Intent
            (audioService.getPlayAction(),
                null, this,
                audioService.getClass());
        int trackIndex =
          playlist != null
          ? playlist.getCurrentIndex()
          : 0;
        serviceStartIntent.putExtra
          ("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
        serviceStartIntent.putExtra
          ("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

        startService(serviceStartIntent);

        // Remember that a track was played
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93300");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent serviceStartIntent = new Intent
            (audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
        startService(serviceStartIntent);
      }

    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent serviceStartIntent = new Intent
            (audioService.getStopAction(), null,
                this,
                audioService.getClass());
        startService(serviceStartIntent);
      }

    } else if (id == R.id.prev) {
      // isCurrentPlaying is true only with a non-null audioService, so the calls below have a
      // service.
      if (isCurrentPlaying()) {
        Intent serviceStartIntent = new Intent
            (audioService.getPrevAction(), null,
                this,
                audioService.getClass());
        startService(serviceStartIntent);
      } else {
        // Change the playlist position only; playback starts when the user
        // chooses to play.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          // There is no playlist yet.
          Toast.makeText
              (
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      // Same rule as prev: the service advances only its own list.
      if (isCurrentPlaying()) {
        Intent serviceStartIntent = new Intent
            (audioService.getNextAction(), null,
                this,
                audioService
                    .getClass());
        startService(serviceStartIntent);
      } else {
        // Change the playlist position only; playback starts when the user
        // chooses to play.
        if (playlist != null) {
          playlist.next(Playlist
              .AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
        } else {
          // There is no playlist yet.
          Toast.makeText
              (
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode
            (Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode
            (Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode
            (Playlist.RepeatMode.ONE_TRACK,
                getString(R.string
                    .repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode
            (Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string
                    .repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode
            (Playlist.RepeatMode.OFF,
                getString(R.string
                    .repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onActivityResult
      (int requestCode, int resultCode, Intent intent)
  {
    // Handle responses to our request to write system settings.
    if (requestCode == 50) {
      // With access granted and a request pending, continues to the storage permission step;
      // without access the pending request is dropped.
      if (canWriteSystemSettings()) {
        if (permissionRequestCode != -1 &&
            pendingTrackIndex != -1)
        {
          requestStoragePermission
            (permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Runs the pending sound request for codes 1 to 3 when the first result is a grant, and passes
   * other codes to the parent. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult
      (
          int requestCode,
          String[] permissions,
          int[] grantResults)
  {
    // Handle the permission request
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_RINGTONE);
        } // else permission denied
        break;
      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex,
              RingtoneManager
                  .TYPE_NOTIFICATION);
        } // else permission denied
        break;
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex,
              RingtoneManager.TYPE_ALARM);
        } // else permission denied
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Localised name for the three supported sound types; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  @Override
  protected void onToolbarSwatchReady
      (
          final int toolbarColor,
          int normalColor)
  {
    // -1 means no toolbar color; the icons are recolored from normalColor regardless, and a -1
    // there falls back to the toolbar theme.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      // Set the background of the controls strip to the
      // toolbar color.
      LinearLayout layout =
          (LinearLayout) findViewById
              (R.id
                  .music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    // Convert the icons to the theme color
    applyThemeColor(normalColor);
  }

  /**
   * The item id is the track position and the group id the action, as set by
   * onCreateItemContextMenu; groups 11 to 19 handle caching and playback, and unknown groups go to
   * the parent.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    int position = item.getItemId();

    if (position == -1) {
      // No context menu item was selected.
      return super.onContextItemSelected(item);
    }

    Intent shareIntent = null;
    int itemGroup = item.getGroupId();

    switch (itemGroup) {
      // Sound groups first ensure system-settings write access, then storage permission; the code
      // 1, 2 or 3 travels with the request so the result handlers know which sound type to set.
      case 1: // Set song as ringtone
        if (ringtoneEnabled) {
          boolean grantedWriteSettings =
              canWriteSystemSettings();
          if (grantedWriteSettings) {
            requestStoragePermission
                (1, position);
          } else {
            requestWriteSettingsPermission
                (1, position);
          }
        }
        break;
      // Download and play: live streams and items that are not downloadable are ignored; otherwise
      // the cache service gets the download request together with a PendingIntent that starts this
      // track in the player.
      case 11: // Download and play
        if (playlist != null) {
          AudioItem ai =
              playlist.getItem(position);
          if (ai != null && ai.isDownloadable()
              && ! ai.type.isLiveStream())
          {
            // Request codes come from IdGenerator so each PendingIntent is distinct;
            // PendingIntents differing only in extras would otherwise be treated as the same one.
            final int requestCode = IdGenerator.next();
            String title = ai.title;
            Intent playIntent = new Intent
                ("com.obvavik.shelat.audio.action.PLAY",
                    null, this,
                    AudioService.class);
            playIntent.putExtra
                ("com.obvavik.shelat.extra.TRACK_INDEX",
                    position);
            playIntent.putExtra
                ("com.obvavik.shelat.extra.PLAYER_TYPE",
                    0);
            if (playlist != null) {
              playIntent.putExtra
                  ("com.obvavik.shelat.extra.PLAYLIST_ID",
                      playlist.id);
            }
            playIntent.putExtra
                ("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio93300_PlaylistManager
                        .getPreferencesName());
            if (title != null &&
                ! title.isEmpty()) {
                playIntent.putExtra
                  ("com.obvavik.shelat.extra.TITLE",
                    title);
            }
            // The play intent carries a nested PendingIntent that loads this activity's saved
            // playlist file, along with the playlist id and the manager's preferences name.
            Intent loadIntent =
                Audio93300_PlaylistManager
                    .createLoadIntent
                        (this,
                            "Audio93300_playlist.json");
            PendingIntent playlistIntent =
                PendingIntent
                    .getService
                        (this,
                            IdGenerator
                                .next(),
                            loadIntent,
                            0);
            playIntent.putExtra
                ("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                    playlistIntent);
            final PendingIntent
                playIntentSvc =
                PendingIntent.getService
                    (this,
                        requestCode,
                        playIntent,
                        0);
            if (playIntentSvc != null) {
              // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY true carries the
              // same play PendingIntent.
              if (cacheService != null) {
                cacheService
                    .download(ai.uri,
                        false,
                        true,
                        playIntentSvc);
              } else {
                Intent cacheIntent = new Intent
                      ("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                        null,
                        this
                            .getApplicationContext(),
                        AudioCacheService
                            .class);
                cacheIntent
                  .putExtra
                    ("com.obvavik.shelat.extra.FROM_URI",
                     ai.uri);
                cacheIntent.putExtra
                    ("com.obvavik.shelat.extra.AUTOPLAY",
                     true);
                cacheIntent.putExtra
                    ("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                     playIntentSvc);

                startService(cacheIntent);
              }

              // Remember that a track was played
              getEventKey();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio93300");
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download: a direct call when the cache service is bound, otherwise a DOWNLOAD intent
      // with AUTOPLAY false.
      case 12: // Download
        if (playlist != null) {
          AudioItem ai =
              playlist.getItem(position);
          if (ai != null && ai.isDownloadable()
              && ! ai.type.isLiveStream())
          {
            Intent cacheIntent = null;
            if (cacheService == null) {
              cacheIntent = new Intent
                    ("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                      null,
                      this
                          .getApplicationContext(),
                      AudioCacheService
                          .class);
              cacheIntent.putExtra
                  ("com.obvavik.shelat.extra.FROM_URI",
                      ai.uri);
              cacheIntent.putExtra
                  ("com.obvavik.shelat.extra.AUTOPLAY",
                      false);
              startService(cacheIntent);
            } else {
              cacheService
                  .download(ai.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; when unbound nothing happens.
      case 13: // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem ai =
              playlist.getItem(position);
          if (ai != null) {
            cacheService.cancelDownload(ai.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the track.
      case 14:
      case 15: // Play
        playTrack(position);

        // Remember that a track was played
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93300");
        break;
      // Pause and stop act only when the service holds this playlist and the chosen row is its
      // current index; a missing service or playlist still consumes the item.
      case 16: // Pause
        if (audioService == null || playlist == null) {
          return true;
        }
        boolean pauseTrackIsPlaying = playlist.matches
            (audioService.getPlaylist());
        boolean pauseTrackIsSelected = pauseTrackIsPlaying
            && playlist.isCurrentIndex(position);
        if (pauseTrackIsPlaying && pauseTrackIsSelected) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent serviceStartIntent = new Intent
              (audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(serviceStartIntent);
        }
        break;
      case 17: // Stop
        if (audioService == null || playlist == null) {
          return true;
        }
        boolean trackIsPlaying = playlist.matches
            (audioService.getPlaylist());
        boolean trackIsSelected = trackIsPlaying
            && playlist.isCurrentIndex(position);
        if (trackIsPlaying && trackIsSelected) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent serviceStartIntent = new Intent
              (audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(serviceStartIntent);
        }
        break;
      // For the current track the player seeks to 0 and the cached progress is reset; for other
      // rows only the cached progress is reset, and only when the cache service is bound. The list
      // is redrawn whenever something changed.
      case 18: // Seek to beginning of track
        boolean updateList = false;
        if (audioService == null || playlist == null) {
          return true;
        }
        boolean isPlaying = playlist.matches
            (audioService.getPlaylist());
        boolean isSelected = isPlaying && playlist.isCurrentIndex(position);

        if (isPlaying && isSelected) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress
                (playlist.getUri(position),
                    0);
          }
          updateList = true;
        } else if (cacheService != null) {
          cacheService.setProgress
              (playlist.getUri(position),
              0);
          updateList = true;
        }
        if (updateList) {
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Delete is a direct call when the cache service is bound, otherwise a DELETE intent.
      case 19: // Delete from disk
        if (playlist != null) {
          AudioItem ai =
              playlist.getItem(position);
          if (ai != null) {
            if (cacheService == null) {
              Intent cacheIntent = new Intent
                  ("com.obvavik.shelat.AudioCache.action.DELETE",
                      null,
                      this
                          .getApplicationContext(),
                      AudioCacheService
                          .class);
              cacheIntent.putExtra
                  ("com.obvavik.shelat.extra.FROM_URI",
                      ai.uri);
              startService
                  (cacheIntent);
            } else {
              cacheService
                  .deleteDownload(ai.uri);
            }
          }
        }
        break;
      case 2: // Set song as notification sound
        if (notificationEnabled) {
          boolean sdkSupports =
              canWriteSystemSettings();
          if (sdkSupports) {
            requestStoragePermission
                (2, position);
          } else {
            requestWriteSettingsPermission
                (2, position);
          }
        }
        break;
      case 3: // Set song as alarm
        if (alarmEnabled) {
          boolean sdkSupports =
              canWriteSystemSettings();
          if (sdkSupports) {
            requestStoragePermission
                (3, position);
          } else {
            requestWriteSettingsPermission
                (3, position);
          }
        }
        break;
      // The share text comes from describeTrack; a missing playlist or item shows an error toast
      // instead.
      case 4: // Share
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem it = playlist.getItem(position);
            if (it != null) {
              String share = describeTrack(it);
              if (share.length() == 0) {
                share =
                    getString(R.string.listening_to,
                      AppUtils.getAppName(this, appNameResId));
              }
              shareIntent =
                  new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Stores the track and shows the progress dialog, whose onPrepareDialog starts the fetch.
      case 6: // Track info
        if (playlist != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            pendingTrack = ai;
            showDialog
                (DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        break;
      default:
        // This one is not for us. Dispatch to parent.
        return super.onContextItemSelected
            (item);
    }

    // consume the menu item.
    return true;
  }
}
