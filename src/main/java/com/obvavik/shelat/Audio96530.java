/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and drives a seek bar, time labels, a title
 * line and play, pause, shuffle and repeat controls. The playlist is built straight from resource
 * arrays, or, when it is expandable, comes from Audio96530_PlaylistManager, which loads, expands
 * and saves it and answers through local broadcasts that PlaylistManagerReceiver handles. Playback
 * commands go to AudioService as intents, and its state broadcasts come back through
 * AudioServiceReceiver, which acts only while the service plays a playlist matching this one.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service
 * fields can be null outside that window.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, since refreshAdapter passes this instance for all three roles. Row taps
 * therefore reach onItemClick and long-press menus reach onCreateItemContextMenu.
 */
public class Audio96530 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean enabledByDefault = true;

	/**
	 * Name of the JSON file the playlist manager loads from and saves to. The LOAD, EXPAND and
	 * SAVE requests all carry it in the FILENAME extra.
	 */
	private final static String playlistFileName = "Audio96530_playlist.json";
	/**
	 * Menu resource inflated in onCreateOptionsMenu. It provides the share, refresh, stop, shuffle
	 * and repeat entries that onOptionsItemSelected and onPrepareOptionsMenu look up by id.
	 */
	private final static int menuId = R.menu.audio_list_options_menu;
	/**
	 * Static, so every instance of this activity shares one checker, and isParentReachable
	 * delegates to it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Name of an intent extra that onCreate reads from the launching intent.
     */
    final static String EXTRA_CAME_FROM_NOTIFICATION = "fromNotification";
    /**
     * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The
     * getting-info progress dialog (3) is shown first and is replaced by the track-info dialog (2)
     * once the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * when the saved playlist file is loaded.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Looked up in onCreate. playTrack, onClick, refreshPlaybackUi and the receivers read its
     * adapter directly, so onCreate has to set it before any of those run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first bind completes.
     */
    private AudioService audioService;
	/**
	 * Taken from the binder in cacheServiceConnection. While it is null, the context-menu download
	 * and delete actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
    private int toolbarColor;
    int appNameResId = -1;

	/**
	 * The list this screen shows. It can be swapped for the service's matching instance on
	 * connect, or for the manager's playlist after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission result, with
	 * pendingTrackIndex holding its row. -1 in either means nothing is pending. Both values
	 * survive recreation through onSaveInstanceState.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Cancelled and cleared in onStop, so a running reconcile pass does not outlive the visible
	 * screen.
	 */
	private PlaylistCacheTask cacheTask;
	private MetadataTask pendingCacheJob;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Set true when the cache service connects and false on disconnect or in onStop.
	 */
	private boolean cacheServiceBound;
	/**
	 * When true, track 0 starts once the service connects or refreshAdapter runs. Both paths reset
	 * it, so the start happens at most once, and onCreate also clears it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources. It decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xDF (223 of 255). applyThemeColors replaces them with theme-
     * or swatch-derived colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These gate which context-menu entries onCreateItemContextMenu adds and whether the share
     * action bar item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is true for expandable
     * playlists and survives recreation.
     */
    private boolean refreshNeeded;
	/**
	 * The refresh menu item, kept so showRefreshItem and hideRefreshItem can swap its action view
	 * for a progress spinner. It is null when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the spinner should appear but the menu did not exist yet. onCreateOptionsMenu
	 * checks it after inflating.
	 */
	private boolean progressPending;
    /**
     * True while the track-info dialog should show its content. The dialog's OK and cancel
     * handlers clear it, and it is saved across recreation.
     */
    boolean trackInfoShowing;
	/**
	 * Interval in milliseconds between progressUpdater runs while audio plays.
	 */
	private static final int UPDATE_FREQUENCY = 1000;
	/**
	 * Alternates on each blink tick to toggle the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
     * onCreate.
     */
    private String statusText;
	private boolean retainingConfig;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * constructed the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra. It is consumed once, by
	 * onServiceConnected or refreshAdapter, then reset to -1.
	 */
	private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack, and hands the service
     * this screen's playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so the seek bar and title reflect whatever the service
            // is already doing.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time label back after
            // the screen is recreated.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
	        if (playlist != null && audioService != null) {
		        Playlist pl = audioService.getPlaylist();
		        // A service with no tracks takes this playlist from position 0 and with
		        // auto-resume off.
		        if (pl == null || pl.size() == 0) {
			        audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
			        audioService.setAutoResume(false);
		        }
		        else if (playlist.matches(pl)) {
			        playlist = pl;
			        audioService.startPosition = 0;
			        audioService.setAutoResume(false);
			        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			        if (adapter != null) {
                        adapter.setPlaylist(pl);
			        }
		        }
		        // An intent-requested track wins over playFirstOnConnect. Both flags are cleared,
		        // so only one start happens per connection.
		        if (autoPlayTrack >= 0) {
			        playTrack(autoPlayTrack);
			        autoPlayTrack = -1;
                    playFirstOnConnect = false;
		        }
                else if (playFirstOnConnect) {
			        playTrack(0);
                    playFirstOnConnect = false;
		        }
	        }
            // Called unconditionally, because getShuffleMode and getRepeatMode may now read their
            // fallback values from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding started in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // On each connect the service is pointed at the file audio_cache.dat, and only then
            // asked to merge and delete Audio96530_cache.dat.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio96530_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped, since a job queued for the old connection has no service to run on.
            pendingCacheJob = null;
        }
    };

    /**
     * Reconciles each playlist row's cache entry with the file system and with the current
     * playback state on a background thread, then redraws the list if anything changed. The owner
     * field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio96530 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever an entry is changed, so onPostExecute redraws only when needed.
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Each flag is read once per run. The pinned and downloaded checks below use the
                // value from NetworkState.isWifi(), and the queued-download check uses the value
                // from NetworkState.isOnline().
                final boolean online = NetworkState.isWifi();
                final boolean wifi = NetworkState.isOnline();
                boolean playing = false;
                AudioItem currentItem = null;
                // This branch also knows the playing track, so it can update per-row playback
                // states.
                if (owner.audioService != null) {
                    playing = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison target is
                    // AudioItem.empty() rather than the service's current item.
                    if (playing) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends it
                    // early.
                    for (int nIndex = 0, count = owner.playlist.size();
                         nIndex < count && !isCancelled();
                         ++nIndex)
                    {
                        AudioItem item = owner.playlist.getItem(nIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned entry whose file is missing, or that is checked while
                                // the first flag is false, is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote, non-live item starts downloading only when the
                                // second flag is true.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !matches) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused, whether or not it had a cache entry.
                            if (playing && matches) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int nIndex = 0, count = owner.playlist.size();
                         nIndex < count && !isCancelled();
                         ++nIndex)
                    {
                        AudioItem item = owner.playlist.getItem(nIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return updated;
        }

        /**
         * Runs on the UI thread. A cancelled or unchanged run leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                if ((Boolean)result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and current-time label, then reposts itself
     * every UPDATE_FREQUENCY ms until the service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling stops once playback stops. refreshPlaybackUi restarts the loop
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label's visibility. It is started while playback is paused
     * and stopped by resetTimeBlink or onDestroy.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

	/**
	 * Builds share text from an item's tags. Title "Song" with empty album, artist "Band" and year
	 * "1999" becomes "Song (Band, 1999)", then " " plus the uri is appended when the item has a
	 * URL, and the whole is formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, and the present values are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				trackText = title;
				if (item.hasUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		// A null item still yields the listening_to text, formatted with an empty string.
		String nowPlayingText = getString(R.string.listening_to, trackText);

		return nowPlayingText;
	}

	/**
	 * Storage stage of the set-as-sound chain, reached once writing system settings is allowed.
	 * The request is recorded first so a permission dialog or a recreation can resume it.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog comes first, and cancel or a
			// dismiss clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showOptionsDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The sound type doubles as the request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(
										Audio96530.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;

							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission is already held. Type 3 (alarm) maps to mode 4 because setItemAsSound and
			// getSoundTypeName use 1, 2 and 4.
			switch (soundType) {
				case 1:
					setItemAsSound(trackIndex, 1);
					break;

				case 2:
					setItemAsSound(trackIndex, 2);
					break;

				case 3:
					setItemAsSound(trackIndex, 4);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file, passing the maximum acceptable age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxDelta) {
		Intent intent = new Intent("com.obvavik.shelat.Audio96530.PlaylistManager.action.LOAD",
				null,
				this,
				Audio96530_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDelta);
		startService(intent);
	}

	/**
	 * Completion path for live-stream info. It clears the running fetch and posts the dialog swap
	 * to the handler, so dialog calls run on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		loadTask = null;
		currentItem = null;
		Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // The identity comparison with TrackInfo2.empty() treats the shared empty
                    // instance as "no info".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String itemTitle = trackInfo.getSongTitle();
                        // With item title "Radio" and song "Tune", the title becomes "Radio", two
                        // line separators, then "Tune". An empty song title leaves only "Radio".
                        if (itemTitle.length() > 0) {
                            infoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // Builds one line each for online or offline status (by status != 0),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined by the line separator.
                        shoutcastInfo = (getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + separator
                                + (getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners))
                                + separator
                                + (getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                + separator
                                + (getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                + separator
                                + (getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    }
                    else {
                        infoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    infoShoutcast = shoutcastInfo;
                    // Live streams carry no tag fields, so these sections are hidden when
                    // onPrepareDialog fills the dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
	}

	/**
	 * Tints the shuffle indicator active while shuffling and inactive otherwise. Every mode other
	 * than SHUFFLE also resets the drawable to the plain shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				// SHUFFLE keeps the current drawable and changes only the tint.
				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist, redraws the icon, stores
	 * the mode under PLAYLIST_MODE and shows the toast when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
		}

		updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // after.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Selects the repeat drawable and tint: the plain icon dimmed for OFF, the repeat-one icon
	 * active for ONE_TRACK, and the plain icon active for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					// The SRC_IN filter applied after the switch uses activeColor, and that is the
					// tint the icon ends up with.
					color = activeColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the icon and stores
	 * the mode under REPEAT_MODE, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on which. The cancel listener
	 * covers back-press or outside-touch dismissal.
	 */
	private void showOptionsDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

    /**
     * Shows pause only while the given flag is true and the service plays this playlist, and shows
     * play otherwise. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

	/**
	 * Volatile, so a write by a download callback on any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is saved in onSaveInstanceState, so a recreated
     * activity can restart the fetch.
     */
    AudioItem currentItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View infoView;
    /**
     * Texts shown in the track-info dialog. They are saved and restored across recreation so a
     * reshown dialog keeps its content.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

	/**
	 * Write-settings stage of the set-as-sound chain. On confirm it opens the system page for this
	 * package with request code 50, and onActivityResult resumes the chain from the recorded
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showOptionsDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.shelat"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. The
	 * index is copied when the playlists differ but match, the player state is copied, and then
	 * the service adopts pl from position 0.
	 */
	private void mergePlaylist(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist streamed = audioService.getPlaylist();
			if (streamed != null) {
				Playlist.prepare();
				// A service playlist that neither equals this one nor matches pl is left alone,
				// and pl is not given to the service.
				if (!streamed.isEqualTo(playlist)) {
					if (!streamed.matches(pl)) {
						return;
					}
					int currentIndex = streamed.getCurrentIndex();
					// When the service's own index does not point at its current item, the item is
					// looked up in pl, first by identity via indexOf and then by uri, and -1 is
					// used if neither finds it.
					if (currentIndex == -1 || !AudioItem.areSame(streamed.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = pl.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = pl.indexOfUri(current.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not found or out of range leaves pl's current index unchanged.
					if (pl.isValidIndex(currentIndex)) {
						pl.setCurrentIndex(currentIndex);
					}
				}
				pl.playerState = audioService.getState();
			}

			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages show nothing. Reusing the single Toast makes each new message replace
	 * the previous one.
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
	 * Colors the player controls. -1 means no explicit color, and the toolbar theme's primary text
	 * color is used if that theme attribute resolves. The inactive shade comes from the theme's
	 * secondary text color relative to activeColor, and equals activeColor when there is no
	 * toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
	        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	            activeColor = color;
	        }
	    }
	    else {
		    activeColor = color;
	    }
        // With no toolbar theme, both shades stay equal, so shuffle and repeat indicators look the
        // same as active controls.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

	/**
	 * Final stage of set-as-sound: it asks SetRingtoneService to install the track as the given
	 * mode (1 ringtone, 2 notification, 4 alarm). Missing external storage, a missing playlist or
	 * item, or a live stream each produce a toast instead.
	 */
	private void setItemAsSound(int index, int mode) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream has no fixed file to install, so this is refused with a
					// message naming the sound type.
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// Only the ringtone mode needs telephony. Notification and alarm sounds are
					// set on any device.
					if (hasTelephony() || mode != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", mode);
						startService(intent);
					}
					else {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}

		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Starts a track by index. The index is stored in the local playlist, the playlist is given to
	 * the service from position 0, and a play intent carries TRACK_INDEX. Nothing is sent when the
	 * adapter has no item at that index or the service is not bound.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // Binding here covers a tap that arrives before onStart's bind has connected.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

	/**
	 * Request code 50 is the return from the write-settings page. When writing is now allowed and
	 * a request is pending, the storage stage runs. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				}
				else {
					pendingSoundType = -1;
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
	 * Routes the control buttons. Play, pause and stop go to the service as intents. Prev and next
	 * go to the service while it plays this playlist, and otherwise only move the local selection.
	 */
	@Override
	public void onClick(View view) {
	    if (view != null) {
	        Intent intent;

	        int id = view.getId();
	        if (id == R.id.play) {
	            if (audioService != null) {
	                audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
	                intent = new Intent(
	                        audioService.getPlayAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                // Restarts at the local current index, or at 0 when there is no playlist.
	                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
	                startService(intent);
	                getEventKey();
	                getActivityTitleForAnalytics();
	                Analytics.logEvent("Audio", "Play", "Audio96530");
	            }
	        }
	        else if (id == R.id.pause) {
	            if (audioService != null) {
	                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	        }
	        else if (id == R.id.stop) {
	            if (audioService != null) {
	                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	        }
	        else if (id == R.id.prev) {
	            // Not playing this playlist: only the highlighted row moves, and playback does not
	            // start.
	            if (isPlayingPlaylist()) {
	                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	                toast.show();
	            }
	        }
	        else if (id == R.id.next) {
	            if (isPlayingPlaylist()) {
	                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null) {
	                playlist.next(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	                toast.show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle) {
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
	            // counts as on.
	            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            }
	            else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
	        }
	        else if (id == R.id.indicator_repeat) {
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast describing the new
	            // mode.
	            switch (repeatMode) {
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
	}

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. Any other index starts that track and logs a play event.
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio96530");
        }
    }

	/**
	 * Builds a row's long-press menu. Each entry's group id selects the action and its item id is
	 * the row index. Group 6 is track info, 1 ringtone (only with telephony), 2 notification, 3
	 * alarm and 4 share, each behind its enable flag.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Info is offered only when the row resolves to an item. Otherwise a generic
				// header is used.
				menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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

	// The group id of a context menu item selects the action, the item id is the track index.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is not a row entry and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				// Remembers the item and shows the progress dialog. onPrepareDialog starts the
				// actual fetch.
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						currentItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 1:
				// Each sound entry first needs permission to write system settings. Without it,
				// the settings page is requested and onActivityResult resumes the chain.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							String nowPlayingText = describeTrack(selected);
							// Falls back to naming the app when the track description came out
							// empty.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				// Download the track and play it once it is cached
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						// A fresh request code from IdGenerator keeps each autoplay PendingIntent
						// distinct, so it does not reuse an earlier one built from an equal
						// intent.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio96530_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						// Also passes a PendingIntent that reloads the playlist file, so the
						// player can get the playlist back through the manager when it starts.
						Intent loadIntent = Audio96530_PlaylistManager.buildLoadIntent(this, playlistFileName);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With a bound cache service the download starts through a direct
							// call. Otherwise it is sent to the service as a DOWNLOAD intent
							// carrying the same autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio96530");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					// Plain download without autoplay, for remote non-live items, sent directly or
					// by intent depending on whether the cache service is bound.
					if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(selected.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service. Without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio96530");
				break;

			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist. Other rows ignore them.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Restart from zero. For the current row the service seeks to 0 and the cached
				// progress is reset. For any other row only the cached progress is reset, and that
				// requires the cache service.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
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

			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						// Deletes the downloaded copy, directly or through a DELETE intent when
						// the cache service is not bound.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteDownload(selected.uri);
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
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio96530_activity_title);
		return title;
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
	 * Lists the class names taken from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen is reachable, passing
		// "material".
		AndromoActivity.ParentChecker parentChecker = this.parentChecker;
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the control bar into the stub, wires the buttons, restores saved state and then
	 * gets a playlist. When the manager is idle, an expandable list is loaded from file and any
	 * other list is built from resources. While the manager is busy, its broadcast will deliver
	 * the playlist instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
		int activityTitle = R.string.Audio96530_activity_title;

		setToolbarTitle(activityTitle);
		// The stub is inflated with NO_ID, so the inflated root keeps its own id, and the stub is
		// hidden if inflation returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (button != null) {
		    button.setOnClickListener(this);
	    }
	    button = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (button != null) {
		    button.setOnClickListener(this);
	    }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appNameResId == -1) {
		    appNameResId = AppUtils.getAppNameResId(this);
	    }

        boolean restoringTrackInfo = false;

        // The keys read here are the ones written in onSaveInstanceState. A saved currentItem
        // means an info fetch was in flight, so it counts as restoring track info.
        if (savedInstanceState != null) {
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra(EXTRA_CAME_FROM_NOTIFICATION, false);
        }

        playFirstOnConnect = false;
        if (!Audio96530_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio96530_track_types, R.array.Audio96530_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start accepts a saved file up to one day old. When track info is
                // showing or being restored, 0 is passed as the maximum age instead.
                loadPlaylistFile(!trackInfoShowing && !restoringTrackInfo ? ONE_DAY_MILLIS : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The playlist id and the owner class name are set the same way in expandPlaylist.
                builder.id = "Audio96530/playlist_59";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio96530_track_files, R.array.Audio96530_track_titles, R.array.Audio96530_track_descriptions, R.array.Audio96530_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // After recreation these flags come from the saved state. Only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio96530_track_types, R.array.Audio96530_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio96530_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, contentAdLayout);

        // The rotation is stored in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 asks applyThemeColors to resolve colors from the toolbar theme. onToolbarSwatchReady
		// may recolor later.
		applyThemeColors(-1);
    }

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in infoView for
	 * onPrepareDialog, and cancelling the progress dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater mInflater = LayoutInflater.from(this);
                infoView = mInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing by OK or by cancel clears trackInfoShowing, so the
                                // dialog is not refilled after a recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the task and removes the dialog, so the next request
						// creates a fresh one.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							currentItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
	 * item only while refreshNeeded. A spinner that was requested before the menu existed is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuId, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops blinking and any info fetch, and drops the service reference so no later callback uses
     * it.
     */
    @Override
	public void onDestroy() {
        blinkHelper.stop();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        currentItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Every case except shuffle sets handled, so the shuffle entries
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

			case R.id.refresh: {
				// Saves the list position before expanding, so the new list can scroll back to it.
				saveListPosition();
                expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio96530");
				handled = true;
			} break;

			case R.id.repeat_mode_all: {
				Playlist.RepeatMode repeatMode;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.repeat_mode_off: {
				Playlist.RepeatMode repeatMode;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.repeat_mode_single: {
				Playlist.RepeatMode repeatMode;
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;

			case R.id.share: {
				String nowPlayingText = "";
				// A service with a track shares its live now-playing text, unless that text is the
				// no_track placeholder, followed by the track's URL. Otherwise the local current
				// item is described.
				if (audioService != null &&  audioService.hasTrack()) {
					String liveText = audioService.getNowPlayingText();
					if (liveText != null && liveText.length() > 0 && !liveText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, liveText);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += playingItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						nowPlayingText = describeTrack(selectedItem);
					}
				}
				// When there is nothing to describe, the share names the app.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(shareIntent);
				handled = true;
			} break;

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode;
				if (item.getItemId() == R.id.shuffle_mode_off) {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				setShuffleMode(shuffleMode, null);
			} break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	            handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        // Saves the scroll position and current-track state each time the screen is paused.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they show. The info dialog gets the stored texts. The progress
     * dialog starts the fetch for currentItem, and its callbacks later swap it for the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && infoView != null) {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to a "no title" string.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its text is non-empty, and is hidden
                // otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after layout and the restored
                            // offset is applied to the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem gettingInfoItem = currentItem;
            if (gettingInfoItem != null) {
                // Live streams get stream info through StreamInfoTask2. A url whose last fetch
                // came back empty skips the fetch and shows the basic info right away.
                if (gettingInfoItem.type.isLiveStream()) {
                    final String url = gettingInfoItem.uri;
                    if (isDifferentFromLastHtml(url)) {
                        currentItem = gettingInfoItem;
                        Downloader.DownloadListener infoResultsHandler = new Downloader.DownloadListener() {

                            @Override
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                // An empty result remembers the url, so the next request for the
                                // same stream skips the fetch.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(gettingInfoItem, trackInfo);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(infoResultsHandler);
                        loadTask = task;
                        task.execute(url);
                    }
                    else {
                        showTrackInfo(gettingInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    currentItem = gettingInfoItem;
                    TrackInfoCallback infoResultsHandler = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            loadTask = null;
                            currentItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (trackInfo != null) {
                                            infoTitle = trackInfo.title;
                                            infoAlbum = trackInfo.album;
                                            infoArtist = trackInfo.artist;
                                            infoYear = trackInfo.year;
                                        }
                                        else {
                                            infoTitle = gettingInfoItem.title;
                                            infoAlbum = "";
                                            infoArtist = "";
                                            infoYear = "";
                                        }
                                        infoShoutcast = "";
                                        infoDescription = gettingInfoItem.description;
                                        infoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from an AssetFileDescriptor. The playlist folder is
                    // prefixed when set, so folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (gettingInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoResultsHandler);
                        loadTask = task;
                        try {
                            String assetName = gettingInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            currentItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast toast = Toast.makeText(Audio96530.this, R.string.error_no_info_for_track_asset, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(infoResultsHandler);
                        loadTask = task;
                        task.execute(gettingInfoItem.uri);
                    }

                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast toast = Toast.makeText(Audio96530.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes each time the
	 * menu opens. An unexpected repeat mode falls to the OFF entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item =  menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;

				}

				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage-permission request whose code is the sound type. Types 1, 2 and 3 map to
	 * modes 1, 2 and 4, and only a first result of GRANTED proceeds. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

    /**
     * When an expandable playlist comes back to the foreground, it follows the manager's status:
     * EXPANDED starts a new expansion, and SAVED reloads the file if it is at most one day old.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

	    if (playlistExpandable) {
		    AdManager.refresh();
		    PlaylistStatus status = Audio96530_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED) {
			    loadPlaylistFile(ONE_DAY_MILLIS);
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
		// Sets a flag that onPause clears again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending sound request, the info-dialog state and texts, the refresh flags and the
	 * title. onCreate reads the same keys back.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingSoundType", pendingSoundType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the info dialog is showing, so a later reshow
        // can restore it.
        if (trackInfoShowing && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds AudioService and AudioCacheService once per start, registers the three local receivers
	 * once, and refreshes the controls. onStop undoes each of these.
	 */
	@Override
	public void onStart() {
        super.onStart();

		// Read again on every start, so a preference change takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    // The bind intent names the START action with player type 0, and BIND_AUTO_CREATE
		    // creates the service if it is not running.
		    Intent intent = new Intent(
					"com.obvavik.shelat.audio.action.START",
		            null,
		            this,
		            AudioService.class);

			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the fields
		// after unregistering, so no receiver is registered twice.
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

	    if (playlistManagerReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		    }
	    }

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache pass, unbinds both services and unregisters all receivers. Cached views are
	 * dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
        super.onStop();

		if (playlistExpandable) {
			if (!Audio96530_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;

	    // Any refresh spinner is removed. The manager's broadcast after the next start restores
	    // it.
	    hideRefreshItem();
    }

    /**
     * Recolors the control bar from the toolbar swatch. -1 means no swatch, and the background is
     * then left as it is. The contrast color goes to applyThemeColors, which treats -1 as "resolve
     * from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null) {
		        layout.setBackgroundColor(toolbarColor);
	        }
        }
	    applyThemeColors(contrastColor);
    }

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
    }

    /**
     * Before API level 23 apps could write system settings without asking, so the check passes.
     * From 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Registered for the ringtone service's set and error broadcasts in onStart and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
	 * while keeping the stored shuffle and repeat modes. A missing saved file triggers an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, because it compares the
				// service's playlist with the old one. It is true when the service has no playlist
				// or plays this screen's.
				boolean replacingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio96530_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A playlist loaded from file is saved back through the manager. The expanded
					// path skips this because the EXPAND request already asks for saving.
					savePlaylist();
					// The service is switched to the new instance only when it was playing the old
					// one or nothing, so playback of another screen's playlist is not taken over.
					if (replacingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

		            if (audioService != null && isPlayingPlaylist()) {
		                if (audioService.getState() == AudioService.PlaybackState.Paused) {
		                    if (blinkHelper != null) {
		                        blinkHelper.start();
		                    }
		                }
		            }
				}
			}
			else if ("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			}
			else if ("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio96530_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (replacingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.obvavik.shelat.Audio96530.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The extra holds an enum constant's name, and valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        if (!isPlayingPlaylist()) {
		        return;
	        }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String aState = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(aState);
				switch (playbackState) {
					// Preparing resets position and blinking and already shows pause, so the
					// control flips as soon as a track is requested.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
	                    resetTimeBlink();
	                    if (seekBar != null) {
		                    seekBar.setProgress(0);
	                    }
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
	                    resetTimeBlink();
						break;

					case Paused:
						// While paused, the time label blinks until the next state change.
						updatePlayPauseButtons(false);
	                    if (blinkHelper != null) {
		                    blinkHelper.start();
	                    }
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
	                    resetTimeBlink();
	                    // A stopped track clears the title, unless it already shows the no_track
	                    // placeholder.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    setTrackTitle("");
	                    }
						break;

					default:
						break;
				}
				// Every state change redraws the rows, so per-row playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
	            // Empty text becomes the no_track placeholder. When the service is stopped and the
	            // title shows anything but that placeholder, a blank title is used.
	            if (nowPlayingText == null || nowPlayingText.length() == 0) {
		            nowPlayingText = getString(R.string.no_track);
	            }
	            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
			            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		            nowPlayingText = "";
	            }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
	 * Looks up the view on first use and caches it. Later calls reuse the cached view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Named preferences that store the shuffle and repeat modes, separate from the activity
	 * preferences that saveListPosition uses.
	 */
	private SharedPreferences getPrefs() {
		final SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		String label = "Audio".toLowerCase() + "_event";
		return label;
	}

	/**
	 * Maps modes 1, 2 and 4 to their display names and throws for any other value, so callers must
	 * convert the alarm sound type 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;

			case 2:
				stringId = R.string.notification_sound;
				break;

			case 4:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // The default name keeps the result non-null whenever preferences exist. A stored
            // string that names no constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is), and, when there is a playlist, its
	 * player state name and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Seeds the manager with an empty playlist carrying this screen's id, modes and owner, then
	 * asks it to build tracks from the resource arrays and save the result to the playlist file.
	 * The spinner shows until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.obvavik.shelat.Audio96530.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio96530_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio96530/playlist_59";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio96530_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96530_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96530_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96530_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96530_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Stops blinking and leaves the label visible. It does nothing until the label has been looked
	 * up.
	 */
	private void resetTimeBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Attaches a PlaylistAdapter on first use and swaps the playlist in afterwards, then restores
	 * the scroll position. A pending auto-play starts only when the service is stopped, or paused
	 * on a different playlist, so it does not interrupt this playlist's paused track.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio96530));
		}
		else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
                playFirstOnConnect = false;
			}
            else if (playFirstOnConnect) {
				boolean playingMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingMatch)) {
					playTrack(0);
				}
                playFirstOnConnect = false;
			}
		}
	}

	/**
	 * Returns the stored repeat mode, defaulting to OFF. The playlist, service and OFF fallbacks
	 * apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedState = loadSavedRepeatMode();
		if (savedState == null) {
			if (playlist != null) {
				savedState = playlist.repeatMode;
			}
			else if (audioService != null) {
				savedState = audioService.getRepeatMode();
			}
			else {
				savedState = Playlist.RepeatMode.OFF;
			}
		}
		return savedState;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedState = loadSavedShuffleMode();
		if (savedState == null) {
			if (playlist != null) {
				savedState = playlist.shuffleMode;
			}
			else if (audioService != null) {
				savedState = audioService.getShuffleMode();
			}
			else {
				savedState = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedState;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
			    layoutManager.scrollToPosition(position);
	        }
		}
	}

    /**
     * True only when both are present and the service's playlist matches this one. The receivers
     * and control handlers use this to decide whether the service's state concerns this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Treats a missing TelephonyManager as telephony present. Only a reported phone type of NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts a spinner on the refresh item when the menu exists. Otherwise it sets progressPending,
	 * so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private void showRefreshItem() {
        boolean showProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showProgress = false;
        }
        progressPending = showProgress;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Synchronises the controls with the service. When the service is not playing this playlist,
     * everything is reset and the seek bar is disabled. Otherwise the duration, position, title
     * and play state are copied and a user drag seeks the service.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
	            // The service's text replaces the title only when no title view has been cached
	            // yet or the title is unset or the no_track placeholder, so error and status texts
	            // shown by the receivers are kept.
	            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		            setTrackTitle(audioService.getNowPlayingText());
	            }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(totalDuration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second position updater only while audio is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, so the updater's own setProgress calls do not feed
                    // back into the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Publishes the current playlist to the manager before sending SAVE, because the request
	 * itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio96530.PlaylistManager.action.SAVE",
		        null,
		        this,
		        Audio96530_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio96530_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

}
