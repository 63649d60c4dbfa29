/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService, while a control bar mirrors that service's state. onStart binds the playback and
 * cache services and registers three local broadcast receivers, and onStop undoes all of it.
 * AudioServiceReceiver turns service broadcasts into title, seek bar, time and button updates, but
 * only while the service holds a playlist that matches this screen's playlist. Expandable
 * playlists are loaded, expanded and saved through Audio98718_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver. Context menu actions cover system sounds after
 * permission prompts, sharing, track info dialogs and cache downloads.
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
 * Serves as the click listener for the control bar buttons. Through PlaylistAdapter it is also the
 * item click listener and context menu listener for the rows, because refreshAdapter passes this
 * activity to the adapter in all three roles.
 */
public class Audio98718 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Its onReceive ignores every broadcast it is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the five actions it tests and unregistered in onStop. Every
	 * broadcast is dropped unless isPlayingThisPlaylist holds, so playback started from another
	 * screen never changes this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPos;
			String nowPlayingText;
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the STATE extra names no
				// PlaybackState constant. It throws NullPointerException when the extra is absent,
				// so the service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinkingTime();
						break;
					// A track is being prepared. The title is read straight from the service, and
					// the seek bar and current time are reset to zero before any POSITION_CHANGED
					// broadcast arrives for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// onStop clears seekBar, so it is looked up again before the reset. The title
					// is blanked only when it is not already the no-track placeholder, so a
					// placeholder that is already shown stays visible.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinkingTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Pausing starts the blinker, which toggles the current time text on each
					// tick. The Playing, Preparing and Stopped branches end the blinking through
					// stopBlinkingTime, which also leaves the time text visible.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows so they reflect the new playback state.
				// recyclerView is assigned in onCreate and is used here without a null check.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position feeds both the seek bar and TimeFormatter.format, in the same
					// way progressUpdater uses getPosition. A missing extra defaults to 0, which
					// resets the bar to its start.
					seekPos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no-track placeholder. A non-empty text that
				// arrives while the service is Stopped becomes an empty string, unless the title
				// already shows the placeholder; in that case the new text is shown as sent.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			} else {
				// An ERROR broadcast that carries no message leaves the current title as it was.
				if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
					nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
					if (nowPlayingText != null) {
						setTrackTitle(nowPlayingText);
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, services and list this task reads and updates. It must be
		 * assigned before execute, because doInBackground and onPostExecute read it directly.
		 */
		Audio98718 owner;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks the playlist and, for each item the cache service knows, checks its cache entry
		 * against whether the cached file exists. It then gives the service's current item a
		 * playing, streaming or paused state. The result is true when any cache entry was written.
		 * The loop also tests isCancelled on each pass, so cancel(true) in onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			String uri;
			Playlist currentPlaylist = owner.playlist;
			boolean changedSomething = false;
			if (currentPlaylist != null && owner.cacheService != null) {
				// cacheUsable holds NetworkState.isWifi() and gates whether a cached file counts
				// as present. onWifi holds NetworkState.isOnline() and gates whether QUEUED items
				// are sent for download.
				boolean cacheUsable = NetworkState.isWifi();
				boolean onWifi = NetworkState.isOnline();
				if (owner.audioService != null) {
					// When the service is on another playlist, weAreCurrent is false on its own
					// and decides both branches below: no row gets a playback state, and PLAYING
					// or STREAMING rows are stopped whatever the empty item comparison returns.
					boolean weAreCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem servicePlaylistCurrentItem = weAreCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistItemCount = owner.playlist.size();
					changedSomething = false;
					for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean equalURIAndTitle = item.isSameTrack(servicePlaylistCurrentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A pinned entry can only lose its downloaded flag here. If the
								// file is gone, or cacheUsable is false, setDownloaded(uri, false)
								// is called; a file that is present leaves the entry untouched.
								if (cacheItem.pinned) {
									if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName))) {
										owner.cacheService.setDownloaded(uri, false);
										changedSomething = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedSomething = true;
								}
								// state comes from the CacheItem fetched at the start of this
								// item. Example: a remote item that is QUEUED while online and is
								// not a live stream gets download(uri). A PLAYING or STREAMING
								// entry that is no longer the service's track becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!weAreCurrent || !equalURIAndTitle)) {
									owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changedSomething = true;
								}
							}
							// Only the item that matches the service's current track gets a
							// playback state. When the service is neither playing nor paused,
							// continue skips setState, so the entry keeps whatever was written
							// above.
							if (weAreCurrent && equalURIAndTitle) {
								CacheItem.CacheState playbackState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									} else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setState(uri, playbackState);
								changedSomething = true;
							}
						}
					}
				} else {
					// With no bound audio service, only the file reconciliation runs; queued
					// downloads and playback states are left alone. A pinned item whose file is
					// present hits continue, and every other write falls through to set
					// changedSomething once.
					int playlistItemCount = owner.playlist.size();
					changedSomething = false;
					for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changedSomething = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.cacheService;
			}
			// false comes back when the playlist or the cache service is null, because
			// changedSomething keeps its initial value. The boolean is boxed into the Object
			// result that onPostExecute casts back.
			return changedSomething;
		}

		/**
		 * Runs on the main thread after doInBackground. A cancelled task or a pass that changed
		 * nothing leaves the list alone; otherwise every row is rebound so cache states are
		 * redrawn.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = owner.recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the results of the requests sent by loadPlaylist, expandPlaylist and savePlaylist.
	 * The new playlist is not carried in the intent; it is read from
	 * Audio98718_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist, before it is replaced. It is false when no
				// service is bound or the service's playlist does not match, and true when the
				// service has no playlist or a matching one. It controls whether the service is
				// given the new playlist below.
				boolean playlistOverlapsService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playlistOverlapsService = false;
				}
				// The modes are captured before the swap and copied onto the loaded playlist, so a
				// playlist read from file takes the modes from preferences rather than those
				// stored with it.
				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio98718_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playlistOverlapsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No loaded playlist is available, so one is requested through an expand. Its
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that nothing is saved here because
				// expandPlaylist asks the manager to save after expanding, and the playback UI is
				// not refreshed. hideRefreshAction runs even when no playlist came back, ending
				// the progress that expandPlaylist showed.
				boolean playlistOverlapsService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playlistOverlapsService = false;
				}
				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio98718_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistOverlapsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING has an effect, and it clears the refresh progress.
					// valueOf throws for a status string that names no PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(statusStr)) {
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
	 * Both ringtone service results are received, but neither leads to any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances. isParentReachable queries it with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True while dialog 2 with the track info is meant to be shown. Its OK and cancel handlers
	 * clear it, and it is saved across recreation so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * applyToolbarColors replaces this value when a toolbar theme or a swatch colour is available.
	 * updateShuffleIcon and updateRepeatIcon use it for active icons.
	 */
	private int activeColor = -536870913;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * -1 means not looked up yet. onCreate fills it from AppUtils, and both share paths pass it to
	 * AppUtils.getAppName as the fallback text.
	 */
	int appNameResId = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Audio98718.CacheSyncTask cacheSyncTask;
	private MetadataTask cacheHandle;
	private int inactiveColor = -536870913;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Hold the context menu request code (1 ringtone, 2 notification, 3 alarm) and the track index
	 * while a permission prompt is open; -1 in both means nothing is pending. Both are saved in
	 * onSaveInstanceState, so a result that arrives after recreation still finds them.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private int swatchColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when the playback
	 * connection fires. onStart skips binding while either is true and onStop unbinds if either is
	 * true, which keeps bind and unbind paired.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is set before showDialog(3) and cleared once
	 * a result or an error is shown. It is saved in the bundle, and onCreate treats its presence
	 * as track info being on screen.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask currentTask;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Holds the text passed to the live stream handler's onError. isNewHtml compares a stream URI
	 * with it, and a match skips the network fetch and shows empty stream info. volatile makes a
	 * write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * The visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the playlist and the service are ready, in
	 * refreshAdapter or onServiceConnected. Both places clear it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	/**
	 * Set when showRefreshAction ran before the options menu existed. onCreateOptionsMenu then
	 * shows the progress once refreshItem is known, and hideRefreshAction clears it.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
	 * and it survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;
	/**
	 * The track named by the launching intent's AutoPlayTrack extra, or -1 for none. It is read
	 * only on first creation and consumed by onServiceConnected or refreshAdapter, whichever finds
	 * both the playlist and the service first.
	 */
	private int autoPlayIndex = -1;
	/**
	 * audioService is taken from the binder's serviceRef and is null-checked below.
	 * updatePlaybackUi runs first so the control bar reflects the service even when the playlists
	 * do not match.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Playlist servicePlaylist;
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Three outcomes. A service with no playlist or an empty one adopts the local
			// playlist. When the playlists match, the activity adopts the service's instance, so
			// both share one object and its current index. A service on another playlist is left
			// alone.
			if (!(playlist == null || audioService == null)) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play waits until now because playTrack needs audioService. autoPlayIndex
				// takes priority over pendingAutoPlay, and each is cleared once used.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, switchToCache is given the shared file name "audio_cache.dat" and
	 * requestMergeAndDelete is given this screen's own cache file name. Disconnect also drops
	 * cacheHandle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio98718_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	// Makes the current time blink while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the loop stops on its own after a pause or stop. A position of -1 is written to the bar
	 * as is, with 0:00 shown as the time.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int progress;
			if (audioService != null) {
				if (seekBar != null) {
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio98718_activity_title);
		// The control bar comes from a stub. setInflatedId(-1), which is View.NO_ID, lets the
		// inflated layout keep its own root id. A null inflation result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		// True when the saved state had the info dialog open or a fetch pending. In that case
		// loadPlaylist is given a maximum age of 0 instead of DateUtils.DAY_IN_MILLIS, which is
		// 86,400,000 ms.
		boolean restoredTrackInfo = false;
		if (bundle != null) {
			pendingPermissionType = bundle.getInt("PendingPermissionType", -1);
			pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
			restoredTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start. After recreation the bundle is
			// non-null and -1 is used, so the track does not restart on rotation.
			autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already expanding, the result will arrive by broadcast, so only the
		// flags are set here, and progress is shown if the manager is loading. Otherwise an
		// expandable playlist is loaded from file, and a fixed one is built from the resource
		// arrays at once.
		if (!Audio98718_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio98718_track_types, R.array.Audio98718_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long ageCutoff = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoredTrackInfo) {
					ageCutoff = 0L;
				}
				loadPlaylist(ageCutoff);
			} else {
				// The fixed playlist gets the id "Audio98718/playlist_65", the same id that
				// expandPlaylist gives its builder, and the modes come from getShuffleMode and
				// getRepeatMode.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio98718/playlist_65";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio98718_track_files,
						R.array.Audio98718_track_titles, R.array.Audio98718_track_descriptions,
						R.array.Audio98718_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// On recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio98718_track_types, R.array.Audio98718_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio98718_PlaylistManager.isLoading(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means there is no swatch colour. Otherwise the control bar background takes it. The popup
	 * colour is passed on, and -1 there again makes applyToolbarColors read the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int popupColor) {
		if (toolbarColor != -1) {
			swatchColor = toolbarColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(popupColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every key written here is read back in onCreate. GettingTrackInfo is written only while a
	 * fetch is pending, and the scroll offset is refreshed from the live dialog's scroll view
	 * before it is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("PendingPermissionType", pendingPermissionType);
		bundle.putInt("PendingRequestCode", pendingRequestCode);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping that
	 * requestSoundPermissionAndSet uses. pendingPermissionType holds the track index there. The
	 * pending pair is cleared whatever the outcome, including a denial or an empty result array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code requestSettingsPermissionAndSet uses for the system
		// write-settings screen. If writing is now allowed and a request is pending, the storage
		// permission step runs next; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (!(pendingRequestCode == -1 || pendingPermissionType == -1)) {
					requestSoundPermissionAndSet(pendingRequestCode, pendingPermissionType);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the background, the manager's status is checked again for an expandable
	 * playlist. EXPANDED triggers a fresh expand, and SAVED reloads with a one-day maximum age.
	 * Fixed playlists skip this step.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio98718_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Marks that a configuration change is under way; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play hands the whole local playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Pause and stop only need a bound service. Prev and next go
	 * through the service only when it is on this playlist; otherwise they move the local current
	 * index, so the next play starts there.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio98718");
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
				// shows its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current modes each time the menu opens. The repeat
	 * entry starts as the off item and is changed for ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem;
		MenuItem itemToCheck;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int offItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						offItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						offItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatMenuItem = subMenu.findItem(offItem);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each item carries the track index as its item id and the action as its group id (1 ringtone,
	 * 2 notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected decodes. Track
	 * info is offered only when the item exists, and ringtone only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index, so -1 means the item did not come from a playlist row and
	 * goes to the superclass. Groups 1 to 3 need WRITE_SETTINGS first and then the storage
	 * permission, and the group number is passed on as the request code.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean cacheServiceNotRunning;
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(1, trackIndex);
					} else {
						requestSettingsPermissionAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(2, trackIndex);
					} else {
						requestSettingsPermissionAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(3, trackIndex);
					} else {
						requestSettingsPermissionAndSet(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(trackIndex);
						if (itemToShare != null) {
							String nowPlayingText = describeNowPlaying(itemToShare);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null) {
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to choose the fetch task.
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote item that is not a live stream and hands over a PendingIntent to
			// play it afterwards. That intent holds a PLAY action for this track and playlist,
			// plus a nested PendingIntent that reloads the saved playlist file. Each PendingIntent
			// takes a fresh IdGenerator request code, so an earlier one with an equal intent is
			// not reused with stale extras.
			case 11:
				if (playlist != null) {
					AudioItem operandItem = playlist.getItem(trackIndex);
					if (operandItem != null && operandItem.isRemote() && !operandItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = operandItem.title;
						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
								Audio98718_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						Intent loadIntent = Audio98718_PlaylistManager.createLoadIntent(this, "Audio98718_playlist.json");
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent that starts AudioCacheService.
							if (cacheService != null) {
								cacheService.download(operandItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI", operandItem.uri);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio98718");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same eligibility as group 11, but without autoplay: only the download is requested,
			// either directly or through a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(trackIndex);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
						cacheServiceNotRunning = cacheService == null;
						if (!cacheServiceNotRunning) {
							cacheService.download(downloadItem.uri);
						} else {
							intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				if (!(playlist == null || cacheService == null)) {
					AudioItem cancelItem = playlist.getItem(trackIndex);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio98718");
				break;
			// Groups 16 and 17 act only when the service is on this playlist and the chosen row is
			// its current track. startPosition 0 and setAutoResume(false) are applied before the
			// pause or stop intent is sent.
			case 16:
				if (!(audioService == null || playlist == null)) {
					boolean matches = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						matches = true;
					}
					if (matches) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (!(audioService == null || playlist == null)) {
					boolean matches = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						matches = true;
					}
					if (matches) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Restarts from zero. For the service's current track the service seeks to 0 and the
			// saved progress is cleared; for any other track only the cache progress is cleared,
			// which needs the cache service.
			case 18:
				if (!(audioService == null || playlist == null)) {
					boolean needDataChange = false;
					if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							needDataChange = true;
						}
					} else {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						needDataChange = true;
					}
					if (needDataChange) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem removeItem = playlist.getItem(trackIndex);
					if (removeItem != null) {
						cacheServiceNotRunning = cacheService == null;
						if (!cacheServiceNotRunning) {
							cacheService.deleteDownload(removeItem.uri);
						} else {
							intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", removeItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// true marks the item as handled, even when a branch found nothing to act on.
		return true;
	}

	/**
	 * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress shown
	 * while that info is fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so the
	 * dialog is not restored. Cancelling dialog 3 cancels the running task and removes the dialog,
	 * so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * For dialog 2, each optional field hides its heading, divider and text when empty and shows
	 * them otherwise; the title falls back to a placeholder. The scroll restore is posted so it
	 * runs after layout, and it happens only when a description exists, because an empty
	 * description returns early.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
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
		} else if (id == 3) {
			// Picks the fetch. Live streams use StreamInfoTask2 unless the URI equals lastBadHtml,
			// assets are opened with the playlist folder prefixed, and anything else goes to
			// StreamInfoTask. Each path ends by posting dialog 2 or a failure toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener streamHandler = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(TrackInfo2 info) {
								showTrackInfoLater(item, info);
							}

							@Override
							public void onError(String html, int code) {
								lastBadHtml = html;
								showTrackInfoLater(item, TrackInfo2.empty());
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(streamHandler);
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoLater(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback localFileHandler = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null info falls back to the stream-style dialog with empty info, so
						// the title and description still appear.
						if (info == null) {
							onTrackInfoFailed();
							return;
						}
						final String title = info.title, album = info.album, artist = info.artist, year = info.year;
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							// The dialog swap is posted to handler, which was created with the
							// looper of the thread that built the activity. The title falls back
							// to the item's own title when the fetched one is empty.
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					void onTrackInfoFailed() {
						showTrackInfoLater(item, TrackInfo2.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(localFileHandler);
					currentTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or
						// empty folder opens "a.mp3" as is.
						if (!(folder == null || "".equals(folder))) {
							fileName = folder + "/" + fileName;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showingTrackInfo = false;
									Toast.makeText(Audio98718.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(localFileHandler);
				currentTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no pendingItem there is nothing to fetch, so the progress dialog is removed and
			// a toast is shown instead.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						showingTrackInfo = false;
						Toast.makeText(Audio98718.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and it is stored in refreshItem
	 * so showRefreshAction can attach a progress view to it. If progress was requested before the
	 * menu existed, startProgressOnReady shows it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeat entries count as handled only when a playlist exists. Shuffle entries change the mode
	 * but leave handled false, so the event still reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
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
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Prefers the service's now-playing text plus its URL when the service has a track.
			// Otherwise it uses the local current item's description, and otherwise the app name.
			// Example: now-playing "Song" with URL u gives the listening_to text for "Song", a
			// space, then u.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			// The scroll position is saved first, so refreshAdapter can restore it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio98718");
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Binds the playback service with a START intent and the cache service in the same step,
	 * guarded so a bind already in progress is not repeated, then registers each receiver once.
	 * updatePlaybackUi uses whatever audioService is still held, and onServiceConnected refreshes
	 * the UI again once bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio98718.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position on every pause, so a return or a refresh can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels a sync task, unbinds both
	 * services together because they are bound together, and unregisters the receivers. titleView
	 * and seekBar are dropped, so later updates look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio98718_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops the blinker and cancels any track info fetch. pendingItem is cleared, so no fetch is
	 * resumed from this instance.
	 */
	@Override
	public void onDestroy() {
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
	 * Negative positions are ignored; any other row starts playback of that track and logs the
	 * play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio98718");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio98718_activity_title);
	}

	/**
	 * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE. This file is
	 * separate from the per-activity preferences that hold the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When color is -1, the active colour comes from the toolbar theme. If no theme is found,
	 * activeColor keeps its previous value. The inactive colour is derived from the active one and
	 * falls back to it.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		// Transport buttons, title and times use activeColor. The shuffle and repeat indicators
		// start with inactiveColor until updateShuffleIcon and updateRepeatIcon tint them for the
		// current mode.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		timeTextView = (TextView) findViewById(R.id.time_total);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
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
	 * statusText is updated even when the view is missing, because the receivers, updatePlaybackUi
	 * and onSaveInstanceState all compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isCurrentlyPlaying = false;
		if (playing && isPlayingThisPlaylist()) {
			isCurrentlyPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up fresh on each call. Without a service on this playlist, everything
	 * resets to 0:00 and the no-track title. Otherwise the bar's maximum is the duration, the
	 * title is replaced only when it is missing or the placeholder, and progressUpdater starts if
	 * the service is playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				int position;
				int totalTimeMillisecs;
				String timeString;
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					// A duration of -1 shows 0:00 as the total time.
					totalTimeMillisecs = audioService.getDuration();
					if (totalTimeMillisecs != -1) {
						timeString = TimeFormatter.format(totalTimeMillisecs);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					// Only a user drag seeks, and only when the service is on this playlist; the
					// time text follows the drag either way.
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Leaves the time text visible after stopping. It does nothing until currentTimeView has been
	 * looked up.
	 */
	private void stopBlinkingTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Types 1, 2 and 4 are the sound types sent to SetRingtoneService; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Checks storage, playlist, index and item in turn and toasts the first failure; live streams
	 * are refused. Ringtones (type 1) also need telephony, while other types go through on any
	 * device. Example: position 3 with type 4 sends item 3, the playlist folder and 4 to
	 * SetRingtoneService.
	 */
	private void setSystemSound(int position, int type) {
		if (isStorageMounted()) {
			AudioItem item;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || type != 1) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so it
	 * must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio98718.PlaylistManager.action.SAVE", null, this, Audio98718_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98718_playlist.json");
		Audio98718_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.obvavik.shelat.Audio98718.PlaylistManager.action.LOAD", null, this, Audio98718_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98718_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * An empty playlist with this screen's id and current modes is registered with the manager,
	 * and the intent names the four resource arrays plus the save file. SAVE_AFTER_EXPANDING is
	 * true. Refresh progress stays visible until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio98718.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio98718_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio98718/playlist_65";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio98718_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98718_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98718_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98718_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98718_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98718_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. Pending auto-play starts when the service is stopped, or paused on another
	 * playlist. Example: autoPlayIndex 2 with a stopped service plays track 2, while a playing
	 * service causes it to be dropped.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98718));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
		} else {
			return;
		}
		if (playlist != null && audioService != null) {
			boolean playNow = false;
			if (autoPlayIndex >= 0) {
				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
					playNow = true;
				}
				if (playNow) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
					playNow = true;
				}
				if (playNow) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * loadSavedRepeatMode returns a value whenever preferences are available, defaulting to OFF.
	 * The playlist and service fallbacks apply only when getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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

	private Playlist.ShuffleMode getShuffleMode() {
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// valueOf throws when the stored string names no RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * With nothing saved, the list scrolls to index 0.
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

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			int currentTrackIndex;
			if (listIndex == -1) {
				listIndex = 0;
			}
			// getPreferences(Context.MODE_PRIVATE) is this activity's own file, separate from the player preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the local current index first, so the adapter and the service agree. The item is looked
	 * up through the adapter, so nothing happens before the adapter exists or while the service is
	 * unbound. The play intent doubles as the bind intent when the connection is down.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = recyclerViewAdapter != null ? recyclerViewAdapter.getItem(position) : null;
		if (clickedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView lets updatePlaybackUi replace the title with the service's
				// now-playing text.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the URL after a space
	 * when the item has one, and falls back to the bare URI when there is no title. Example: title
	 * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". The result is
	 * always wrapped in listening_to.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result = "";
		if (item != null) {
			int hasAlbum;
			int hasArtist;
			int hasYear;
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0) {
					hasAlbum = 1;
				} else {
					hasAlbum = 0;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = 1;
				} else {
					hasArtist = 0;
				}
				if (year != null && year.length() > 0) {
					hasYear = 1;
				} else {
					hasYear = 0;
				}
				if (!(hasAlbum == 0 && hasArtist == 0 && hasYear == 0)) {
					title = title + " (";
					if (hasAlbum != 0) {
						title = title + album;
						if (hasArtist != 0) {
							title = title + ", " + artist;
						}
						if (hasYear != 0) {
							title = title + ", " + year;
						}
					} else if (hasArtist != 0) {
						title = title + artist;
						if (hasYear != 0) {
							title = title + ", " + year;
						}
					} else if (hasYear != 0) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.hasUrl()) {
					result = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					result = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * True whenever the service holds a matching playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The user's grant for writing settings is checked only from API 23; older versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Stores the pair first, so the permission callbacks can finish the job. Without storage
	 * permission it either asks directly or shows a confirm dialog when a rationale is due. With
	 * the permission granted, it maps request codes 1, 2 and 3 to types 1, 2 and 4 and sets the
	 * sound at once.
	 */
	private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String requestStr = getString(R.string.file_save_permission_request);
				showConfirmDialog(requestStr, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Any other value is treated as a refusal.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so
								// onRequestPermissionsResult receives 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio98718.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		int ringtoneType;
		switch (requestCode) {
			case 1:
				ringtoneType = 1;
				setSystemSound(trackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = 2;
				setSystemSound(trackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = 4;
				setSystemSound(trackIndex, ringtoneType);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Shows a confirm dialog. OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues from there.
	 */
	private void requestSettingsPermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Returns false for null and for the value last stored in lastBadHtml, and true otherwise.
	 */
	private boolean isNewHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * False without a cache service or a non-empty file name. Otherwise it checks the file at the
	 * path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by which, BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. Back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// One Toast is created and reused, with new text set on each call.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Updates the local playlist, then the service playlist, the icon and the preferences, in that
	 * order. Turning shuffle on reshuffles the local playlist at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when there is no local playlist or its
			// order differs from the local playlist's.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the local playlist's field is set
	 * directly; the mode is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. Any other mode restores the shuffle
	 * drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Attaches the progress layout to the refresh item when the menu exists. Otherwise it sets
	 * startProgressOnReady, so onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		startProgressOnReady = startWhenReady;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressOnReady = false;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Compares with the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	// Keeps the service's playlist and current track in step with a freshly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from the old local one but matches the new
				// one, the new playlist's current index is aligned with the service. The service's
				// own index is used if its item is the one playing; otherwise the playing item is
				// looked up by item and then by URI. Example: a playing URI found at row 4 makes
				// row 4 current.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							serviceIndex = newPlaylist.indexOf(nowPlayingItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// Reached only when the service's playlist equals the old local one or matches the
				// new one; otherwise the method has already returned.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist is also handed the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * TrackInfo2.empty() is compared by reference. Real info puts the song title two line breaks
	 * below the item title and lists status, listeners, peak, maximum and bitrate one per line.
	 * Artist, album and year are always cleared, so onPrepareDialog hides those rows.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String detail;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			detail = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
					Integer.valueOf(trackInfo.uniqueListeners))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			detail = "";
		}
		trackInfoShoutcast = detail;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending item at once. Then, on the handler, it swaps the progress
	 * dialog for the info dialog, scrolled to the top.
	 */
	private void showTrackInfoLater(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
}
