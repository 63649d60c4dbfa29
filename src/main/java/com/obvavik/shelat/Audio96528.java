/*
 * Runs a single audio playlist screen: a scrolling track list, a transport bar (play, pause,
 * previous, next, seek, shuffle, repeat) and per-track context actions such as download, ringtone,
 * share and track info. In onStart it binds to AudioService for playback and AudioCacheService for
 * downloads, and it unbinds both in onStop. The shared playlist field ties these together:
 * onCreate builds or requests it, PlaylistManagerReceiver swaps in loaded or expanded versions,
 * and syncServicePlaylist or onServiceConnected reconcile it with the service's copy. Playback and
 * playlist-manager events arrive as local broadcasts that redraw the controls only while the
 * service is playing this activity's playlist. Permissions for ringtones are gathered in sequence:
 * write-settings first, then storage, with the request parked in the pending fields between steps.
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
import android.os.Parcelable;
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
 * The activity is its own click listener for every transport button, and its own row-click and
 * context-menu listener for PlaylistAdapter. Each row's context menu carries the row index as the
 * item id, so onContextItemSelected can map it back to a playlist entry.
 */
public class Audio96528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not yet resolved. onCreate resolves it once, and the share actions use it to fall
	 * back to the app name when a track offers nothing to share.
	 */
	int appNameResId = -1;

	/**
	 * True while the track-info dialog (id 2) is up. It is saved across recreation and cleared by
	 * that dialog's OK and cancel handlers. While it is set, onCreate loads the playlist with a
	 * maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean visibleByDefault = true;

	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable consults
	 * it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * These three codes do double duty: they are the pendingRequestCode values and the permission
	 * request codes, and ensureStorageThenSet and onRequestPermissionsResult map each one to a
	 * RingtoneManager type.
	 */
	final private static int REQUEST_RINGTONE = 1;
	final private static int REQUEST_NOTIFICATION = 2;
	final private static int REQUEST_ALARM = 3;
	/**
	 * Used only for startActivityForResult on the system write-settings screen, so
	 * onActivityResult can tell that return apart.
	 */
	final private static int REQUEST_SETTINGS = 50;

	/**
	 * -1 means no ringtone request is in progress. Both pending fields are set before a permission
	 * step, are saved in onSaveInstanceState, and go back to -1 once the chain finishes, is
	 * declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * In spite of its name, this holds the playlist index of the chosen track, as stored by
	 * requestWriteSettings and ensureStorageThenSet, and it is later passed as the index argument
	 * of setRingtoneFromItem.
	 */
	private int pendingRingtoneType = -1;

	private Playlist playlist;
	private MetadataTask cacheListener;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Decides the playlist path. When true, the list goes through Audio96528_PlaylistManager
	 * (load, expand, save). When false, onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	private int activeTint = Color.WHITE & 0xDFFFFFFF;
	/**
	 * Starts equal to activeTint. applyToolbarTheme recomputes both from the toolbar theme.
	 */
	private int inactiveTint = activeTint;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by showRefreshAction when the spinner is wanted before the refresh menu item exists.
	 * onCreateOptionsMenu then applies the spinner once the item is created. It is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item survives onCreateOptionsMenu. For expandable playlists
	 * onCreate sets it from playlistExpandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	private AudioService audioService;
	/**
	 * serviceBound turns true only inside onServiceConnected. bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice. onStop unbinds when either
	 * flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
	 * the asset-failure path rely on that to touch dialogs.
	 */
	final private Handler handler = new Handler();
	int trackInfoScrollY;
	private int displayRotation = -1;
	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * An index from the launch intent to play once the service is ready. -1 means none. It is
	 * consumed by onServiceConnected or by refreshList, whichever finds both a playlist and a
	 * service first.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL that gave no usable stream page. hasNewHtml skips a new fetch for it. It is saved
	 * under the key "LastBad7Html", which must match in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * Mirrors the text last put in the title view, even when the view is missing, so it can be
	 * saved and restored. Several branches compare it with the no_track string to tell a
	 * placeholder from a real title.
	 */
	private String statusText;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder handed out by both services wraps a serviceRef. Its referent is cast to
			// the service class of this connection.
			Audio96528.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio96528.this.serviceBound = true;
			// Runs before the playlist is reconciled below, so at this point isPlayingThisPlaylist
			// still compares against whatever list the service already held.
			Audio96528.this.updateSeekBar();
			// When the service is paused on this playlist, restart the blinking time so the paused
			// state looks the same as after a Paused broadcast.
			if (Audio96528.this.audioService != null && Audio96528.this.isPlayingThisPlaylist()
					&& Audio96528.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio96528.this.blinker != null) {
					Audio96528.this.blinker.start();
				}
			}
			if (Audio96528.this.playlist != null && Audio96528.this.audioService != null) {
				Playlist servicePlaylist = Audio96528.this.audioService.getPlaylist();
				// A service with a non-empty list keeps it. If that list matches ours, we adopt
				// the service's instance so that both sides share the current index and state. If
				// it does not match, nothing is pushed, and the service keeps playing the other
				// list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio96528.this.playlist.matches(servicePlaylist)) {
						Audio96528.this.playlist = servicePlaylist;
						Audio96528.this.audioService.startPosition = 0;
						Audio96528.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio96528.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					Audio96528.this.audioService.setPlaylist(Audio96528.this.playlist);
					Audio96528.this.audioService.startPosition = 0;
					Audio96528.this.audioService.setAutoResume(false);
				}
				// Pending autoplay waits for this callback because playTrack needs a bound
				// service. An explicit track from the intent wins over autoPlayPending, and both
				// are cleared so that a reconnect does not play again.
				if (Audio96528.this.autoPlayTrack >= 0) {
					Audio96528.this.playTrack(Audio96528.this.autoPlayTrack);
					Audio96528.this.autoPlayTrack = -1;
					Audio96528.this.autoPlayPending = false;
				}
				else if (Audio96528.this.autoPlayPending) {
					Audio96528.this.playTrack(0);
					Audio96528.this.autoPlayPending = false;
				}
			}
			// The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
			// saved preferences before falling back to the playlist or the service.
			Audio96528.this.updateShuffleIndicator(Audio96528.this.getShuffleMode());
			Audio96528.this.updateRepeatIndicator(Audio96528.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here. onStop resets bindRequested and does the
			// unbinding.
			Audio96528.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio96528.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio96528.this.cacheBound = true;
			// Once bound, the cache service is pointed at the file "audio_cache.dat" and asked to
			// merge in, then delete, the file "Audio96528_cache.dat".
			Audio96528.this.audioCacheService.switchToCache("audio_cache.dat");
			Audio96528.this.audioCacheService.requestMergeAndDelete("Audio96528_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio96528.this.cacheBound = false;
			// cacheListener is dropped together with the binding.
			Audio96528.this.cacheListener = null;
		}
	};

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTimeText, so the blinker can fire before
			// it exists. In that case the tick does nothing and the phase does not flip.
			if (Audio96528.this.currentTimeView != null) {
				if (Audio96528.this.blinkVisible) {
					Audio96528.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio96528.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The phase flips after it is applied. blinkVisible starts false, so the first
				// tick hides the time and the second shows it again.
				Audio96528.this.blinkVisible = !Audio96528.this.blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Re-posts itself every 1000 ms only while the service reports isPlaying. A pause or
			// stop ends the chain, and so does onStop, because it nulls seekBar and this body then
			// skips everything.
			if (Audio96528.this.audioService != null) {
				if (Audio96528.this.seekBar != null) {
					int position = Audio96528.this.audioService.getPosition();
					// -1 from getPosition means there is no position yet. The bar is still given
					// -1, which ProgressBar clamps to its minimum, and the label shows 0:00.
					if (position != -1) {
						Audio96528.this.seekBar.setProgress(position);
						Audio96528.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio96528.this.seekBar.setProgress(position);
						Audio96528.this.setCurrentTimeText("0:00");
					}
					if (Audio96528.this.audioService.isPlaying()) {
						Audio96528.this.seekBar.postDelayed(Audio96528.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// The names of parent activity classes come from a string-array resource instead of code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only sees
	 * broadcasts sent while this screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every event is dropped unless the service holds this activity's playlist, so
			// playback of another screen's list never touches these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws for an unknown name and for null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing counts as playing for the buttons, which shows Pause. The title is
					// taken from the service, and the bar and time are reset to zero.
					case Preparing:
						if (Audio96528.this.audioService != null) {
							setTrackTitle(Audio96528.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio96528.this.seekBar != null) {
							Audio96528.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so the view is looked up again before it is reset.
						if (Audio96528.this.seekBar == null) {
							Audio96528.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio96528.this.seekBar != null) {
							Audio96528.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears a real track title when playback stops but leaves the no_track
						// placeholder in place. The stopped screen therefore shows either nothing
						// or the placeholder, never a stale title.
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar re-reads duration and position and restarts the
						// progressUpdater chain, since that chain stops whenever the service is
						// not playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the Play button and starts the blinker. Only Preparing,
						// Stopped and Playing stop it again.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Each state change redraws every row so that per-row playing and paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio96528.this.seekBar != null) {
					// A missing SEEK_POSITION extra is read as 0, which moves the bar to the
					// start.
					int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					Audio96528.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (Audio96528.this.audioService != null) {
						AudioService.PlaybackState audioServiceState = Audio96528.this.audioService.getState();
						// While the service is stopped, a real title is blanked instead of shown,
						// matching what the Stopped branch does to the title.
						if (audioServiceState == AudioService.PlaybackState.Stopped && statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// Errors replace the title text. A broadcast without a message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Local flag that shadows the method of the same name. It decides whether the reloaded
			// list is also pushed to the service.
			boolean isPlayingThisPlaylist = true;

			if ("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so the flag is false only when there is no service, or
				// when the service holds a playlist that does not match ours. A service with no
				// playlist at all still counts as this playlist, and setPlaylist below is never
				// reached with a null service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isPlayingThisPlaylist = false;
				}
				// The current modes are read before the playlist field is replaced, so the user's
				// shuffle and repeat choices override whatever the loaded file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands results over through a static slot, not the intent. A null
				// there means nothing usable was loaded, and the current list stays.
				Playlist loadedPlaylist = Audio96528_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					Audio96528.this.playlist = loadedPlaylist;
					Audio96528.this.playlist.repeatMode = repeatMode;
					Audio96528.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist reconciles the current track first. When the flag is
					// still true, the service then gets the same instance again, with
					// startPosition reset.
					syncServicePlaylist(Audio96528.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through the manager at once.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Same as in onServiceConnected: if the service is paused on this list, the
					// time display resumes blinking.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
				return;
			}
			if ("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as the loaded case. The explicit save is left out because
				// expandPlaylist already asks the manager to save after expanding. The spinner is
				// hidden even when no playlist came back.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio96528_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					Audio96528.this.playlist = loadedPlaylist;
					Audio96528.this.playlist.repeatMode = repeatMode;
					Audio96528.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio96528.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			if ("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect, which is to stop the refresh spinner. Every other status is ignored.
				String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio96528_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SETTINGS:
				// The result code is not consulted. Write-settings access is re-checked directly
				// after the user comes back from the system screen.
				if (canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
						// Access was granted, so the parked request continues to the
						// storage-permission step with the same request code and track index.
						ensureStorageThenSet(this.pendingRequestCode, this.pendingRingtoneType);
					}
				}
				else {
					// Access is still missing, so the parked request is dropped.
					this.pendingRequestCode = -1;
					this.pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Dispatches on the clicked view's id. Unknown ids and a null view fall through and do
			// nothing.
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play always hands this playlist to the service first, so pressing Play takes
					// the service over even when it was playing another screen's list. It starts
					// at this list's current index, or at 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio96528.this, this.audioService.getClass());
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio96528");
				}
				return;
			}
			if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio96528.this, this.audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, Audio96528.this, this.audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (id == R.id.prev) {
				// When the service plays this list, it is asked to step back. Otherwise only the
				// local cursor moves and the rows redraw, and no playback starts.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPrevAction(), null, Audio96528.this, this.audioService.getClass());
					startService(intent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					// Reached only when there is no playlist to move through.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next) {
				// Mirrors Previous. The local path advances with reason MANUAL, so Playlist can
				// tell a user skip from an automatic advance.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, Audio96528.this, this.audioService.getClass());
					startService(intent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A two-way toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
				// SEQUENTIAL. The message becomes a toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
				// persists the mode and shows a toast.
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
				return;
			}
		}
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist index given to menu.add in onCreateItemContextMenu, and the
		// group id selects the action. An id of -1 goes to the superclass.
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			// Track info parks the item and shows the progress dialog (id 3). The actual fetch
			// starts in onPrepareDialog.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
				case 1:
					// Ringtone, notification and alarm follow the same chain. Without
					// write-settings access the request is parked and the user is asked. With it,
					// the code goes straight to the storage permission, then to
					// setRingtoneFromItem.
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							this.ensureStorageThenSet(REQUEST_RINGTONE, index);
						}
						else {
							requestWriteSettings(REQUEST_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							this.ensureStorageThenSet(REQUEST_NOTIFICATION, index);
						}
						else {
							requestWriteSettings(REQUEST_NOTIFICATION, index);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							this.ensureStorageThenSet(REQUEST_ALARM, index);
						}
						else {
							this.requestWriteSettings(REQUEST_ALARM, index);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;
						// The share text is built from the chosen row, not from whatever is
						// playing. A missing playlist or row gives a toast and no share.
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String listeningText = buildListeningText(item);
								if (listeningText.length() == 0) {
									listeningText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				// Download and then play. The PLAY intent is wrapped in a PendingIntent that the
				// cache service fires after the download, and it carries a nested PendingIntent to
				// reload this playlist from its file.
				case 11: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						// Items that are not downloadable and live streams are ignored silently.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// PendingIntents with equal intents and request codes are reused by
							// the system, so distinct codes keep the two from replacing each
							// other.
							int requestCode = IdGenerator.next();
							String phrase = audioItem.title;
							Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio96528_PlaylistManager.getPrefix());
							if (phrase != null && !phrase.isEmpty()) {
								playIntent.putExtra("com.obvavik.shelat.extra.TITLE", phrase);
							}
							Intent intent = Audio96528_PlaylistManager.createLoadIntent(this, "Audio96528_playlist.json");
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request, with FROM_URI, AUTOPLAY and the PendingIntent, goes to
								// it as a started-service DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio96528");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				}
				// Plain download with AUTOPLAY false, using the same bound-or-intent choice as the
				// case above.
				case 12: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				}
				case 13: {
					// Cancelling needs the bound cache service. Without one, nothing happens,
					// because there is no intent fallback.
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}
				// Both groups play the chosen row, which also moves the current index.
				case 14:
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio96528");
					return true;
				}
				case 16: {
					Intent pauseIntent;
					if (this.audioService != null && this.playlist != null) {
						// Pause acts only when the service holds this playlist and the chosen row
						// is its current track. Otherwise the choice is consumed with no effect.
						if (!this.playlist.matches(audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) {
							return true;
						}
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio96528.this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
					return true;
				}
				case 17: {
					Intent stopIntent;
					// Same guard as pause: only the current row of this playlist can stop
					// playback.
					if (this.audioService != null && this.playlist != null) {
						if (!this.playlist.matches(audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) {
							return true;
						}
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						stopIntent = new Intent(this.audioService.getStopAction(), null, Audio96528.this, this.audioService.getClass());
						this.startService(stopIntent);
					}
					return true;
				}
				case 18: {
					boolean doNotifyListObservers = false;
					if (this.audioService != null && this.playlist != null) {
						// Restart from the beginning. For the current track the service seeks to 0
						// and the cache's stored progress is zeroed. For any other row only the
						// cache progress is zeroed. Nothing happens without a bound audio service.
						if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(index), 0);
							}
							doNotifyListObservers = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(index), 0);
							doNotifyListObservers = true;
						}
						if (doNotifyListObservers) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				case 19: {
					// Deletion uses the bound cache service when there is one, otherwise a DELETE
					// intent carrying the item's URI.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Reached only by the ringtone, notification, alarm and share groups, which break out
			// of the switch.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is needed before onStart registers the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio96528_activity_title);
		ViewStub viewStub;
		// The transport bar sits in a ViewStub and is inflated here. With -1 (View.NO_ID) as the
		// inflated id, the inflated root keeps the id from its own layout.
		if ((viewStub = (ViewStub) findViewById(R.id.music_controls)) != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		ImageButton imageButton;
		// The button fields are filled only when empty, so later lookups by updatePlayPauseButtons
		// reuse the same views.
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
		if ((imageButton = (ImageButton) findViewById(R.id.prev)) != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) findViewById(R.id.next)) != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view, since it is used without a null check here
		// and in several later methods.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean fetched = false;
		// These keys mirror onSaveInstanceState one for one, so a rename on either side silently
		// drops that value.
		if (savedInstanceState != null) {
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null parked item means a track-info fetch was running when the state was
			// saved. The playlist load below then uses a maximum age of 0.
			fetched = this.pendingTrackItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// The saved title is shown at once, before any service event arrives.
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent;
		if ((intent = this.getIntent()) != null) {
			// Autoplay from the launch intent applies only to a fresh start, so recreating after
			// rotation does not start the track again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is sent. Expandability
		// is computed only on a fresh start, because otherwise it was restored above, and the
		// spinner is shown when an expand is running.
		if (Audio96528_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio96528_track_types, R.array.Audio96528_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio96528_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio96528_track_types, R.array.Audio96528_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms, the maximum age passed when no
				// track-info dialog or fetch is being restored. The result arrives later as a
				// PlaylistManagerReceiver broadcast.
				this.loadPlaylist(!this.showingTrackInfo && !fetched ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same fixed id is used in expandPlaylist, so a list built here and one
				// expanded by the manager carry the same id.
				playlistBuilder.id = "Audio96528/playlist_58";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio96528_track_files, R.array.Audio96528_track_titles, R.array.Audio96528_track_descriptions, R.array.Audio96528_track_types);
				// Modes come from the saved preferences through getShuffleMode and getRepeatMode,
				// so the previous session's choices carry over.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		}
		// While this screen is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 means the tints are derived from the toolbar theme instead of a given colour.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		// Dialog 2 is the track-info sheet and dialog 3 the progress spinner. Each is created once
		// by showDialog, then refilled in onPrepareDialog every time it is shown.
		switch (id) {
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio96528.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio96528.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch, drops the parked item and removes the
				// dialog, so the next showDialog(3) builds a fresh one. Nothing happens if no task
				// is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio96528.this.trackInfoTask != null) {
							Audio96528.this.trackInfoTask.cancel(true);
							Audio96528.this.trackInfoTask = null;
							Audio96528.this.pendingTrackItem = null;
							Audio96528.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * This is true only when both exist and the service holds the same playlist by matches. It
	 * gates every action that drives the service on this playlist's behalf.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item always shows as a toolbar action. Otherwise it is
		// removed from the menu.
		if (this.shareMenuEnabled) {
			MenuItem menuItem;
			if ((menuItem = menu.findItem(R.id.share)) != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set. Its reference is stored so that
		// showRefreshAction and hideRefreshAction can swap in a spinner. A spinner requested
		// before the menu existed is applied here.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean itemHandled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// The list position is saved before the expand request, so restoreListPosition can
				// return to it once the new list arrives.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio96528");
				itemHandled = true;
				break;
			// The shuffle items leave itemHandled false, so the superclass also receives them
			// after the mode is set. The repeat items count as handled only when a playlist
			// exists.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			case R.id.share: {
				String listeningText = "";
				// Sharing prefers what the service is actually playing: its now-playing text, plus
				// the item's URI when the item is remote. Without a track in the service, it uses
				// this list's current item.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The no_track placeholder is never shared as a title.
						if (!title.equals(this.getString(R.string.no_track))) {
							listeningText = this.getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				}
				else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						listeningText = buildListeningText(currentItem);
					}
				}
				// With nothing to describe, the shared text names the app instead.
				if (listeningText.length() == 0) {
					listeningText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				this.startActivity(shareIntent);
				itemHandled = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio96528.this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				itemHandled = true;
				break;
			case R.id.goto_current_track:
				// This item always answers with a toast and does no navigation.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
		}
		return itemHandled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position and playback state are written to the activity's private preferences each time
		// the screen leaves the foreground.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Fills the track-info sheet from the trackInfo* fields that showTrackInfo set or
				// onCreate restored. It is skipped if the sheet is no longer flagged as showing.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView trackTitleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (trackTitleTextView != null) {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						trackTitleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
								? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					}
					boolean show;
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistBullet = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description each have a heading, a
					// divider line and a text view. All three become visible or gone together,
					// depending on whether the value is non-empty.
					show = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
					if (show) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistBullet != null) {
							artistBullet.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistBullet != null) {
							artistBullet.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumBullet = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					show = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
					if (show) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumBullet != null) {
							albumBullet.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumBullet != null) {
							albumBullet.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearBullet = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					show = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
					if (show) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearBullet != null) {
							yearBullet.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearBullet != null) {
							yearBullet.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastBullet = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					show = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
					if (show) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastBullet != null) {
							shoutcastBullet.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastBullet != null) {
							shoutcastBullet.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionBullet = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					show = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
					if (show) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionBullet != null) {
							descriptionBullet.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted because the text has just been set and the layout has not
								// run yet. Scrolling right away would be clamped to the old
								// content height. trackInfoScrollY is 0 for a fresh sheet and
								// holds the saved offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio96528.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionBullet != null) {
							descriptionBullet.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				AudioItem pending = this.pendingTrackItem;
				if (pending != null) {
					// Live streams get station info only when their URL is not the one recorded in
					// lastBadHtml. For that URL the sheet opens at once with empty info.
					if (pending.type.isLiveStream()) {
						if (this.hasNewHtml(pending.uri)) {
							this.pendingTrackItem = pending;
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio96528DownloadCallback(Audio96528.this, pending));
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{pending.uri});
						}
						else {
							this.showTrackInfo(pending, TrackInfo2.empty());
						}
					}
					else {
						this.pendingTrackItem = pending;
						TrackInfoCallback infoCallback = new Audio96528TrackInfoCallback(this, pending);
						// Bundled assets are opened as file descriptors for AssetInfoTask.
						// Anything else is treated as a URL and read by StreamInfoTask. Both
						// report back through Audio96528TrackInfoCallback.
						if (pending.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
							this.trackInfoTask = assetInfoTask;
							try {
								String uriString = pending.uri;
								String pathString = this.playlist != null ? this.playlist.folder : null;
								// The asset path is the playlist folder joined to the item URI
								// when the folder is non-empty. For example, folder "audio" and
								// URI "x.mp3" give "audio/x.mp3". A null or empty folder uses the
								// URI alone.
								String assetPath = pathString != null && !"".equals(pathString) ? pathString + "/" + uriString : uriString;
								assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackItem = null;
								if (this.handler != null) {
									this.handler.post(new PrepareDialogRunnable2(this, pending));
								}
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{pending.uri});
						}
					}
				}
				else if (this.handler != null) {
					this.handler.post(new ToastErrorRunnable(this));
				}
				break;
			}
		}
		return;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the saved shuffle mode each time the menu
				// opens.
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem;
				if ((modeItem = subMenu.findItem(itemId)) != null) {
					modeItem.setChecked(true);
				}
			}
		}
		if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts from OFF and changes only for ONE_TRACK or ALL_TRACKS, so an unexpected
				// mode shows as OFF.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem;
				if ((modeItem = subMenu.findItem(itemId)) != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission request code is the REQUEST_* value parked by ensureStorageThenSet, and
		// pendingRingtoneType still holds the track index. On a grant, setRingtoneFromItem runs
		// with the matching RingtoneManager type.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The parked request is cleared on every path, including a denial and codes handled by the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists are re-checked on return. EXPANDED status triggers a fresh
		// expand. SAVED reloads the file with a maximum age of 24*60*60*1000 = 86,400,000 ms, the
		// same one day used in onCreate.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio96528_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24 * 60 * 60 * 1000L);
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
		// Set just before the system hands over the retained instance during a configuration
		// change. onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The live scroll offset is read only while the sheet is showing. When the key is not
		// written, onCreate reads the default 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view;
			if ((view = trackInfoView.findViewById(R.id.scrollview)) != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together under one guard. BIND_AUTO_CREATE starts them if
		// needed, and the player bind intent carries the START action with player type 0.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent audioServiceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio96528.this, AudioService.class);
			audioServiceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			this.bindService(audioServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is null. onStop nulls them after unregistering,
		// so every start registers exactly one of each.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio96528.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Brings the controls in line right away. Before the service connects this shows the
		// stopped, no_track state, and onServiceConnected redraws it.
		this.updateSeekBar();
		return;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding, since those
		// paths write the file themselves.
		if (playlistExpandable) {
			if (!Audio96528_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		// A running cache sync is cancelled. Its loop checks isCancelled between items, and
		// onPostExecute skips the redraw once it is cancelled.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both connections were bound together in onStart, so both are unbound together. All three
		// flags are reset so that the next onStart binds again.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The cached views are dropped so they are looked up again after restart. A null seekBar
		// also ends any running progressUpdater chain.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
		return;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch has no background colour. In that case the transport bar keeps its
		// current background and only the tints are updated.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
		return;
	}

	@Override
	public void onDestroy() {
		// The blinker is stopped and any track-info fetch is cancelled, so no callback reaches
		// this activity after it is destroyed.
		blinker.stop();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The task and parked item are cleared at once. The UI work is posted to the main-thread
		// handler, so this method can be called from a fetch callback.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					String EMPTY = "";
					String status = EMPTY;
					// The progress dialog is removed, not just dismissed, so the next info request
					// creates a new one.
					Audio96528.this.removeDialog(3);
					// A reference comparison with the shared empty instance. Only real station
					// info adds the song title and listener lines.
					if (info != null && info != TrackInfo2.empty()) {
						final String CRLF = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The stream's current song goes below the item title, separated by
							// two line separators. For example, title "Radio" and song "S" give
							// "Radio", a blank line, then "S".
							Audio96528.this.trackInfoTitle = item.title + CRLF + CRLF + info.getSongTitle();
						}
						else {
							Audio96528.this.trackInfoTitle = item.title;
						}
						// A non-zero status shows as online. The listener counts and bitrate
						// follow on separate lines.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status += CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners);
						status += CRLF + getString(R.string.metadata_max_listeners, info.maxListeners);
						status += CRLF + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						Audio96528.this.trackInfoTitle = item.title;
					}
					Audio96528.this.trackInfoShoutcast = status;
					// Stream info carries no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					Audio96528.this.trackInfoArtist = EMPTY;
					Audio96528.this.trackInfoAlbum = EMPTY;
					Audio96528.this.trackInfoYear = EMPTY;
					Audio96528.this.trackInfoDescription = item.description;
					Audio96528.this.trackInfoScrollY = 0;
					Audio96528.this.showingTrackInfo = true;
					Audio96528.this.showDialog(2);
					Audio96528.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String url) {
		// True for any non-null URL other than the one last recorded as bad. A null URL always
		// gives false, so no fetch starts.
		return (url != null && !url.equals(this.lastBadHtml));
	}

	private boolean cachedFileExists(String fileName) {
		// A file counts as cached only when the cache service is bound, the name is non-empty and
		// the path the service resolves exists on disk.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. At both call sites this.playlist has
		// already been set to newPlaylist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// If the service already holds a playlist equal to ours, its current track is not
				// relocated and only the playback state is copied over. Otherwise the new playlist
				// must be the same one the service holds (matches). If it is a different
				// playlist, the service is left untouched and keeps playing its own list.
				if (!oldPlaylist.isEqualTo(this.playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's track after a reload. If the old index is -1 or no
					// longer points at the item the service is playing, that item is found in the
					// new list by indexOf and then by URI. For example, a track at old index 3
					// that moved to 5 is found at 5.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(oldPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that could not be found (-1) leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Whenever the service already had a list, its playback state is copied so that
				// rows render with the right markers.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Reached even when the service had no list, and also after an equal list with only
			// the state copied over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio96528.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio96528_PlaylistManager.class);
		// A shell playlist with the fixed id, the current modes and the owner class is put in the
		// manager's static slot before the EXPAND intent is sent. The intent carries the resource
		// array ids to fill it from and the file to save it to.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio96528/playlist_58";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio96528_PlaylistManager.setPlaylist(playlistBuilder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96528_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96528_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96528_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96528_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96528_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshAction.
		this.showRefreshAction();
		return;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to read the saved file if it is no older than the given age. The reply
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.obvavik.shelat.Audio96528.PlaylistManager.action.LOAD", null, this, Audio96528_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96528_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}

	private void refreshList() {
		if (this.recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist, which keeps
			// the RecyclerView's adapter instance stable.
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio96528);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			this.restoreListPosition();
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
					// Autoplay runs only when the service is stopped, or when it is paused on a
					// different list. With && binding tighter than ||, a service playing any list
					// is left alone. The pending index is cleared either way.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (this.autoPlayPending) {
					boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
						this.playTrack(0);
					}
				}
				else {
					// Nothing is pending, so the flags are left as they are.
					return;
				}
				this.autoPlayPending = false;
			}
		}
		return;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio96528.PlaylistManager.action.SAVE", null, this, Audio96528_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96528_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// SAVE intent is sent.
		Audio96528_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
		return;
	}

	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			// The index moves even when playback cannot start, so the row highlight follows the
			// tap.
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		// An index with no adapter item, or no bound service, stops here after the index change.
		if (audioItem == null || this.audioService == null) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startPosition = 0;
		this.audioService.setAutoResume(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio96528.this, audioService.getClass());
		playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
		// The service is started with the chosen index, not just bound, so playback continues
		// after this activity unbinds.
		startService(playIntent);
		// The title view is looked up again on the next setTrackTitle.
		this.titleView = null;

		// If not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
		// the controls. Otherwise they are refreshed now.
		if (!this.serviceBound) {
			this.bindRequested = true;
			this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
		}
		else {
			this.updateSeekBar();
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences;
		if ((preferences = getPreferences(MODE_PRIVATE)) != null) {
			// Restores the first row saved by saveListPosition in this activity's private
			// preferences. It defaults to 0.
			int topPosition = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(topPosition);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			int topPosition;
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			if ((topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
				topPosition = 0;
			}
			SharedPreferences preferences;
			if ((preferences = getPreferences(MODE_PRIVATE)) != null) {
				SharedPreferences.Editor editor;
				if ((editor = preferences.edit()) != null) {
					editor.putInt("listIndex", topPosition);
					// The player state name and current index are stored next to the scroll
					// position. commit writes synchronously, before onPause returns.
					if (this.playlist != null) {
						editor.putString(PLAYER_STATE_KEY, this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = null;
		// Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
		// manager counts as having telephony.
		return (((telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE))) == null ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)));
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view cannot be found yet, so the text survives
		// into onSaveInstanceState.
		this.statusText = trackTitle;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void updateSeekBar() {
		// The bar is looked up again on every call because onStop nulls the field. The controls
		// are live only while the service plays this playlist.
		if ((this.seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// placeholder is showing, so an error message in the title area is not
					// overwritten here.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-per-second refresh only while playing. The first tick comes
					// 1000 ms after this call.
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(this.progressUpdater, (long) 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// The listener is installed again on every call. User drags seek the service only
				// if it still plays this list when the drag happens, since the service may have
				// switched lists since installation.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio96528.this.audioService != null) {
								if (Audio96528.this.isPlayingThisPlaylist()) {
									Audio96528.this.audioService.seekTo(progress);
								}
								Audio96528.this.setCurrentTimeText(TimeFormatter.format(progress));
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
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				// Reset state for when the service is missing or busy with another list: bar
				// disabled and zeroed, Play shown, times at 0:00, placeholder title, and rows
				// redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		return;
	}

	private void stopBlinking() {
		// The time view is forced visible after stopping, so the blinker cannot leave it hidden
		// mid-phase. Without the view there is nothing to stop.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service holds this list. Otherwise Play is
		// shown. Exactly one of the two is visible whenever both views exist.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayingThisPlaylist) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayingThisPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
		return;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
			int color;
			// ONE_TRACK and ALL_TRACKS both end with the active tint and differ only by icon. OFF
			// gets the plain icon and the inactive tint. An unknown mode sets its own filter and
			// returns early.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			// The mode is pushed to the service and the playlist, drawn, and then persisted as
			// REPEAT_MODE, where getRepeatMode reads it first. Menu paths pass a null message, so
			// no toast is shown for them.
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			SharedPreferences.Editor editor;
			if ((editor = preferences.edit()) != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
		return;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			// SHUFFLE keeps the current drawable and only switches to the active tint. SEQUENTIAL
			// resets the icon and applies the inactive tint.
			switch (shuffleMode) {
				case SHUFFLE:
					color = activeTint;
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		// getSavedRepeatMode returns a value whenever the preferences object exists, defaulting to
		// OFF. The playlist, service and OFF fallbacks apply only when getPrefs returns null.
		if ((repeatMode = this.getSavedRepeatMode()) == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			// A stored string that is not a RepeatMode name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		// As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks run only when
		// getPrefs returns null.
		if ((shuffleMode = this.getSavedShuffleMode()) == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			// Switching to SHUFFLE reorders this list at once. For SEQUENTIAL only the mode field
			// changes here, and no reorder call is made.
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's own playlist is shuffled separately only when its order differs from
			// this one's.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !(audioServicePlaylist.hasSameOrder(this.playlist)))) {
				audioServicePlaylist.shuffle();
			}
		}
		// The indicator is redrawn and the mode persisted as PLAYLIST_MODE, which getShuffleMode
		// reads first. A non-empty message becomes a toast.
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences;
		if ((preferences = this.getPrefs()) != null) {
			SharedPreferences.Editor editor;
			if ((editor = preferences.edit()) != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
		return;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so every instance of this activity shares one saved shuffle
		// and repeat mode. List position is kept separately through getPreferences.
		return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused and its text replaced, so quick repeated taps update one
			// message instead of queuing several.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
		return;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both OK and Cancel. It tells them apart through the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 (API 23) write-settings access comes with installation, so only newer
		// releases ask Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void requestWriteSettings(final int requestCode, final int index) {
		// The request is parked before the dialog opens, because the continuation runs in
		// onActivityResult after the system settings screen returns.
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package. The return comes
						// back with REQUEST_SETTINGS.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.obvavik.shelat"));
						Audio96528.this.startActivityForResult(permissionIntent, REQUEST_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Declining or cancelling drops the parked request so that a later return
						// to onActivityResult does nothing.
						Audio96528.this.pendingRequestCode = -1;
						Audio96528.this.pendingRingtoneType = -1;
						return;
					default:
						Audio96528.this.pendingRequestCode = -1;
						Audio96528.this.pendingRingtoneType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio96528.this.pendingRequestCode = -1;
				Audio96528.this.pendingRingtoneType = -1;
			}
		});
		return;
	}

	private void ensureStorageThenSet(final int requestCode, final int index) {
		int ringtoneType = -1;
		// The request is parked first, because a permission prompt answers later in
		// onRequestPermissionsResult, which reads these fields.
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the user sees an explanation first. OK then
			// requests the permission under the parked request code, and declining drops the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio96528.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio96528.this.pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								Audio96528.this.pendingRequestCode = -1;
								Audio96528.this.pendingRingtoneType = -1;
								return;
							default:
								Audio96528.this.pendingRequestCode = -1;
								Audio96528.this.pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio96528.this.pendingRequestCode = -1;
						Audio96528.this.pendingRingtoneType = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the permission is requested directly with this request
			// code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// With storage access already granted, the request code maps to a RingtoneManager type.
		// Any other code leaves -1, and nothing is set.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				break;
			case REQUEST_NOTIFICATION:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				break;
			case REQUEST_ALARM:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				break;
		}
		if (ringtoneType != -1) {
			setRingtoneFromItem(index, ringtoneType);
		}
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
		return;
	}

	private void setRingtoneFromItem(int index, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, then telephony or a non-ringtone type. Each failure shows its own toast. On
		// success SetRingtoneService receives the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				audioItem = playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// A phone ringtone needs telephony. Notification and alarm sounds are
						// allowed without it.
						if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							setRingtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		return;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types have names. Any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
	}

	private void showRefreshAction() {
		// The refresh item shows a progress view as its action view. If the menu is not built yet,
		// progressWhenReady records the request, and onCreateOptionsMenu applies it later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
		}
		this.progressWhenReady = this.refreshMenuItem == null;
		return;
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			// Clears the action view so the plain refresh icon returns, and drops any deferred
			// spinner request.
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressWhenReady = false;
		return;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio96528");
		}
		return;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Menu items carry the row index as their id. Group ids 6, 1, 2, 3 and 4 select track
		// info, ringtone, notification, alarm and share in onContextItemSelected.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when the device reports telephony, matching the
			// check in setRingtoneFromItem.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
		return;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private String buildListeningText(AudioItem audioItem) {
		String phrase = "";
		if (audioItem != null) {
			phrase = audioItem.title;
			if (phrase != null && phrase.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				// Builds "title (artist, album, year)" from whichever parts are non-empty,
				// comma-separated, with the parentheses left out when none are present. For
				// example, title "T", artist "A", no album and year "Y" give "T (A, Y)". A remote
				// item then gets its URI appended after a space.
				boolean artistOnly = artist != null && artist.length() > 0;
				boolean albumOnly = album != null && album.length() > 0;
				boolean yearOnly = year != null && year.length() > 0;

				if (artistOnly || albumOnly || yearOnly) {
					phrase += " (";
					if (artistOnly) {
						phrase += artist;
						if (albumOnly) {
							phrase += ", " + album;
							if (yearOnly) {
								phrase += ", " + year;
							}
						}
						else if (yearOnly) {
							phrase += ", " + year;
						}
					}
					else if (albumOnly) {
						phrase += album;
						if (yearOnly) {
							phrase += ", " + year;
						}
					}
					else if (yearOnly) {
						phrase += year;
					}
					phrase += ")";
				}
				if (audioItem.isRemote()) {
					if (phrase.length() > 0) {
						phrase += " ";
					}
					phrase += audioItem.uri;
				}
			}
			else {
				// Without a title, only the url is shared
				phrase = "";
				String url;
				if ((url = audioItem.uri) != null && url.length() > 0) {
					phrase = audioItem.uri;
				}
			}
		}
		// The finished phrase, possibly empty, is put into the listening_to format string.
		phrase = this.getString(R.string.listening_to, phrase);
		return phrase;
	}

	/**
	 * Background pass that brings the cache service's per-item states in line with files on disk
	 * and the player's current track. It returns whether anything changed, so the list is redrawn
	 * only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio96528 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] unused) {
			boolean cachedOrDeletedItem = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isWifiConnected = NetworkState.isWifi();
				boolean isMobilConnected = NetworkState.isOnline();
				boolean isAudioServicePlaylist = false;
				// Without an audio service, only download markers are checked. A pinned entry
				// counts as cached only when Wi-Fi is connected and its file exists, otherwise it
				// is marked not downloaded. An unpinned DOWNLOADED entry is either confirmed or
				// reset to NONE.
				if (activity.audioService == null) {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean isCached = isWifiConnected && activity.cachedFileExists(cacheItem.fileName);
									if (!isCached) {
										activity.audioCacheService.setDownloaded(url, false);
										cachedOrDeletedItem = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									cachedOrDeletedItem = true;
								}
							}
						}
					}
				}
				else {
					// With a service, the same checks run, and the current item is compared
					// against each row. When the service plays another list, AudioItem.empty()
					// stands in for the current item.
					isAudioServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSameTrack = item.isSameTrack(audioItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean isCached = isWifiConnected && activity.cachedFileExists(cacheItem.fileName);
									if (!isCached) {
										activity.audioCacheService.setDownloaded(url, false);
										cachedOrDeletedItem = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = isWifiConnected && activity.cachedFileExists(cacheItem.fileName);
									if (isCached) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									cachedOrDeletedItem = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Online QUEUED entries start downloading if they are downloadable
								// and not a live stream. Rows still marked PLAYING or STREAMING
								// that are not the service's current track are set to STOPPED.
								if (isMobilConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isAudioServicePlaylist || !isSameTrack) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										cachedOrDeletedItem = true;
									}
								}
							}
							// The current track of this list gets STREAMING or PLAYING while the
							// service plays, PAUSED while it is paused, and no change otherwise.
							if (isAudioServicePlaylist && isSameTrack) {
								boolean updated = true;
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								else {
									updated = false;
								}
								if (updated) {
									cachedOrDeletedItem = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(cachedOrDeletedItem);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cachedOrDeletedItem = (Boolean) result;
			// The list is redrawn only if the task finished uncancelled and reported a change.
			if (!isCancelled() && cachedOrDeletedItem.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyToolbarTheme(int color) {
		int themeResId;
		int toolbarThemeResId;
		// -1 asks for the colour from the toolbar theme's primary text. If the theme attribute
		// does not resolve, activeTint keeps its previous value.
		if (color == -1) {
			if ((themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
				this.activeTint = color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.activeTint = color;
		}
		this.inactiveTint = this.activeTint;
		// The inactive tint is derived from the theme's secondary text colour, based on the active
		// tint. Without the theme attribute it equals the active tint.
		if ((toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
			this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeTint);
		}
		ImageView imageView;
		if ((imageView = (ImageView) findViewById(R.id.play)) != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView;
		if ((trackTitleTextView = (TextView) findViewById(R.id.track_title)) != null) {
			trackTitleTextView.setTextColor(this.activeTint);
		}
		TextView currentTimeTextView;
		if ((currentTimeTextView = (TextView) findViewById(R.id.time_current)) != null) {
			currentTimeTextView.setTextColor(this.activeTint);
		}
		if ((imageView = (ImageView) findViewById(R.id.prev)) != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) findViewById(R.id.next)) != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start out inactive here. The indicator methods tint them active when
		// their mode is on.
		if ((imageView = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView;
		if ((totalTimeTextView = (TextView) findViewById(R.id.time_total)) != null) {
			totalTimeTextView.setTextColor(this.activeTint);
		}
	}

}
