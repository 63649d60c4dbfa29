/*
 * Shows one audio playlist in a RecyclerView above a bar of play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService handles downloads. The playlist is built straight from resource arrays, or,
 * when those arrays are expandable, requested from the Audio76177_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver turns back into a playlist. Both
 * services are bound and the three receivers registered in onStart, and all are released again in
 * onStop, so every playback call first checks whether audioService is set. Repeat and shuffle
 * modes are kept in their own SharedPreferences file, and those stored values win over the
 * playlist's or the service's. Row context menus lead to a track info dialog, to setting a track
 * as a ringtone, notification or alarm sound through write-settings and storage permission steps,
 * to sharing, and to cache actions.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter listeners;
 * refreshList passes this activity as both when it creates the adapter, so row taps come back
 * through onItemClick and long presses through onCreateItemContextMenu.
 */
public class Audio76177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {}
    }//class AudioCacheServiceReceiver

	// fields
	private static final String ACTIVITY_TYPE_NAME = "Audio";
	/**
	 * Prefixes the playlist id, the playlist and cache file names, and the label sent with each
	 * analytics event.
	 */
	private static final String ACTIVITY_NAME = "Audio76177";
	/**
	 * Key under which saveListState records the playlist's player state, in the activity's own
	 * preferences.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the
	 * GETTING_TRACK_INFO progress dialog is what starts the metadata lookup, whose result later
	 * opens the TRACK_INFO dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	protected static final String ANALYTICS_CATEGORY = ACTIVITY_TYPE_NAME;
	protected static final String ANALYTICS_PLAY_ACTION = "Play";
	protected static final String ANALYTICS_REFRESH_ACTION = "Refresh";
	/**
	 * Used as the builder name for every playlist this activity creates, both in onCreate and in
	 * expandPlaylist.
	 */
	protected static final String PLAYLIST_ID = ACTIVITY_NAME + "/playlist_26";
	/**
	 * File name given to the playlist manager on expand; loadPlaylist and savePlaylist build the
	 * same name inline.
	 */
	protected static final String PLAYLIST_FILENAME = ACTIVITY_NAME + "_playlist.json";
	/**
	 * Cache file that the cache connection hands to requestMergeAndDelete right after switching
	 * the service to the shared cache file.
	 */
	protected static final String CACHE_FILENAME = ACTIVITY_NAME + "_cache.dat";
	/**
	 * "com.obvavik.shelat.AudioActivity", the preference file for the repeat and shuffle modes.
	 */
	protected static final String PREFS_NAME = "com.obvavik.shelat." + ACTIVITY_TYPE_NAME + "Activity";
	/**
	 * The stored value is the enum constant's name(), which loadRepeatPref turns back with
	 * valueOf, so renaming a RepeatMode constant breaks values that are already stored.
	 */
	protected static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Holds a ShuffleMode name and is read back with ShuffleMode.valueOf in loadShufflePref; the
	 * key string differs from the constant name, so the key must stay as it is to keep stored
	 * settings.
	 */
	protected static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	protected static final String KEY_CURRENT_TRACK = "currentTrack";
	private static boolean enabled = true;
	/**
	 * One static checker shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only from a vibrant swatch color in onToolbarSwatchReady and used as the background of
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it in, and the share fallback uses it to insert
	 * the app name.
	 */
	int appNameResId = -1;
	private String statusText; // maintains track title and status messages
	private TextView titleView;
	/**
	 * -1 means no ringtone request is waiting. These two fields carry the sound type and track
	 * across the write-settings screen and the permission dialogs, survive recreation through the
	 * saved bundle, and go back to -1 once the request is finished, refused or cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints only; applyColorTheme overwrites both in onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Filled in by playbackConnection and cleared in onDestroy. It stays set after
	 * onServiceDisconnected, so code that needs a live binding has to check serviceBound as well.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService returns and serviceBound once the connection
	 * callback runs; onStart binds only when both are false, which keeps a second start from
	 * binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which entries onCreateItemContextMenu adds and which of those
	 * onContextItemSelected acts on.
	 */
	private boolean ringtone = true;
	private boolean notification = true;
	private boolean alarm = true;
	private boolean shareAudio = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareAudioShown = true;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Flipped by each blinker run so that the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main looper; task callbacks use
	 * it to run dialog and field changes on the UI thread in the order they were posted.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	/**
	 * Set by cacheConnection; when it is null, the cache actions fall back to starting
	 * AudioCacheService with an action intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The refresh menu item while the menu keeps one, otherwise null; showRefreshAction and
	 * hideRefreshAction swap its action view between a spinner and nothing.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before the menu existed; onCreateOptionsMenu shows it as
	 * soon as refreshItem is available, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the resource
	 * playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * The list shown in the adapter. Service connections and manager broadcasts can replace it
	 * with the service's copy or a freshly loaded one, and both playTrack and the play button hand
	 * it to the service.
	 */
	private Playlist playlist;
	/**
	 * Request to start track 0 once the playlist and the service are both ready; it is consumed in
	 * onServiceConnected or refreshList, whichever first sees both.
	 */
	private boolean autoPlayFirst;
	/**
	 * Each run toggles the current-time view so the elapsed time flashes while playback of this
	 * playlist is paused; STATE_CHANGED Paused starts it, and resetBlink or onDestroy stops it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time once, then schedules itself again after 1000 ms only
	 * while the service reports it is playing, so the loop ends by itself after a pause or stop
	 * and is restarted from refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// update progress
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the bar gets -1 and the text reads
					// 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// check playback state
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}//if (seekBar != null)
			}//if (audioService != null)
		}//run()
	};// progressUpdater
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent, or -1. It is read only on a fresh start, not on
	 * recreation, and is played and reset by whichever of onServiceConnected or refreshList first
	 * has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binding for AudioService. On connect it shows the service's state, keeps the activity and
	 * service on one playlist object, and then carries out any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// set flag
			serviceBound = true;
			// update UI
			refreshPlaybackUi();
			// check paused/blink
			if (audioService != null && isCurrentItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// blink
				if (blinker != null) {
					blinker.start();
				}
			}
			// try to get an updated playlist from the service
			if (playlist != null && audioService != null) {
				// get playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// check to see if the service playlist is different
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// check if the service playlist is the activity playlist
					if (playlist.matches(servicePlaylist)) {
						// use the service playlist
						playlist = servicePlaylist;
						// Every hand-over in this class zeroes startPosition and turns auto-resume
						// off, so the next play request starts from the beginning instead of
						// resuming an old offset.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// refresh the list
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}//if (playlist.isSame(servicePlaylist))
				} else {
					// replace the service playlist with the activity playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}//if (servicePlaylist != null)

				// Auto-play runs only inside the playlist branch above, so a pending request
				// survives until a connection that has a playlist, or until refreshList handles
				// it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}//if (playlist != null && audioService != null)

			// update shuffle/repeat UI in case service's playlist has different values 
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}//onServiceConnected()

		// called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}//onServiceDisconnected()
	};// playbackConnection
	/**
	 * Binding for AudioCacheService. On connect the service is switched to the shared
	 * audio_cache.dat file and then given this activity's own cache file name for merging; the
	 * order matters because the merge target is whatever file is current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete(CACHE_FILENAME);
		}//onServiceConnected()
	
		// called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader on disconnect means a later connection does not reuse one tied
			// to the old service.
			cacheLoader = null;
		}//onServiceDisconnected()
	};// cacheConnection
	private MetadataTask cacheLoader;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio76177_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_NAME;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached for the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs when the user returns from the write-settings screen. The permission is checked again
	 * instead of using resultCode; if it is now granted and a request is pending, the storage
	 * check continues with the saved type and track, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// result from Settings.ACTION_MANAGE_WRITE_SETTINGS
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		// call super
		super.onActivityResult(requestCode, resultCode, intent);
	}//onActivityResult()

	@Override
	public void onBackPressed() {
		// call super
		super.onBackPressed();
	}//onBackPressed()

	/**
	 * Dispatches the music bar buttons by view id; the play, pause and stop buttons do nothing
	 * until the service is bound.
	 */
	@Override
	public void onClick(android.view.View view) {
		if (view != null) {
			// get action
			final int actionId = view.getId();
			if (actionId == R.id.play) { // play
				// Play first hands the activity playlist to the service, so the service always
				// plays this list, then sends the play action with the current index, or 0 when
				// there is no playlist, and player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// get intent to start or resume player with the current track
					final Intent intent = new Intent(audioService.getPlayAction(), null, Audio76177.this, audioService.getClass());
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);
					// log
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_PLAY_ACTION, ACTIVITY_NAME);
				}//if (audioService != null)
			} else if (actionId == R.id.pause) { // pause
				if (audioService != null) {
					// get intent to pause player
					final Intent intent = new Intent(audioService.getPauseAction(), null, Audio76177.this, audioService.getClass());
					startService(intent);
				}//if (audioService != null)
			} else if (actionId == R.id.stop) { // stop
				if (audioService != null) {
					// get intent to stop player
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio76177.this, audioService.getClass());
					startService(intent);
				}//if (audioService != null)
			} else if (actionId == R.id.prev) { // prev
				// When the service is on this playlist, the service moves to the previous track.
				// Otherwise only the local selection moves and the rows are redrawn, without
				// starting playback.
				if (isCurrentItemPlaying()) {
					// get intent to play previous track
					final Intent intent = new Intent(audioService.getPrevAction(), null, Audio76177.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// select previous track
						playlist.previous();
						// make sure list is refreshed
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}//if (adapter != null)
					} else {
						// show error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}//if (playlist != null)
				}//if (isCurrentItemPlaying())
			} else if (actionId == R.id.next) { // next
				// Same split as previous: the service advances when it owns this list, otherwise
				// the playlist moves locally, with the MANUAL reason passed to next.
				if (isCurrentItemPlaying()) {
					// get intent to play next track
					final Intent intent = new Intent(audioService.getNextAction(), null, Audio76177.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// select next track
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// make sure list is refreshed
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}//if (adapter != null)
					} else {
						// show error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}//if (playlist != null)
				}//if (isCurrentItemPlaying())
			} else if (actionId == R.id.indicator_shuffle) { // shuffle
				// Any mode other than SEQUENTIAL counts as on, so a click from any such mode
				// switches shuffle off.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (actionId == R.id.indicator_repeat) { // repeat
				// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode mode = currentRepeatMode();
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
					default:
						break;
				}
			}//if (actionId == R.id.play)
		}//if (view != null)
	}//onClick()

	/**
	 * onCreateItemContextMenu stores the row position as the item id and the action as the group
	 * id, so both are read back here; items with NO_POSITION and unknown groups go to the
	 * superclass. Every branch handled here returns true, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// check info
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			// get action
			final int actionId = item.getGroupId();
			// Stores the chosen item and shows the progress dialog; the lookup itself starts in
			// onPrepareDialog, which reads selectedItem.
			if (actionId == AUDIO_CONTEXT_MENU_TRACK_INFO) { // track info
				if (playlist != null) {
					// get selected item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						selectedItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}//if (audioItem != null)
				}//if (playlist != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_RINGTONE) { // set as ringtone
				// On API 23 and later, writing a system sound needs the write-settings permission
				// first; requestWriteSettingsPermission saves type and track and resumes through
				// onActivityResult.
				if (ringtone) {
					// check permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(AUDIO_RINGTONE_TYPE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(AUDIO_RINGTONE_TYPE_RINGTONE, position);
					}
				}//if (ringtone)
			} else if (actionId == AUDIO_CONTEXT_MENU_NOTIFICATION) { // set as notification sound
				if (notification) {
					// check permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(AUDIO_RINGTONE_TYPE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(AUDIO_RINGTONE_TYPE_NOTIFICATION, position);
					}
				}//if (notification)
			} else if (actionId == AUDIO_CONTEXT_MENU_ALARM) { // set as alarm sound
				if (alarm) {
					// check permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(AUDIO_RINGTONE_TYPE_ALARM, position);
					} else {
						requestWriteSettingsPermission(AUDIO_RINGTONE_TYPE_ALARM, position);
					}
				}//if (alarm)
			} else if (actionId == AUDIO_CONTEXT_MENU_SHARE) { // share audio URI
				// Shares the selected row's listening text as plain text through ACTION_SEND; the
				// app-name text takes over only when the built text is empty.
				if (shareAudio == true) {
					// initialize
					Intent shareIntent = null;
					// check info then share track name 
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildListeningText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							// create intent 
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}//if (audioItem != null)
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}//if (playlist != null)
					// share
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}//if (shareAudio == true)
			} else if (actionId == AUDIO_CONTEXT_MENU_GET_AND_PLAY) { // download, then play
				// Only remote tracks that are not live streams can be downloaded. The play intent
				// is wrapped in a PendingIntent that the cache service fires once the download
				// completes, together with the track index, playlist id, manager prefix, optional
				// title and a second PendingIntent that reloads the playlist file.
				if (playlist != null) {
					// get item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator request code, so the play
						// and load intents, and those of earlier downloads, are not merged into
						// one shared PendingIntent.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						// intent to play the track once it is downloaded
						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio76177_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						Intent loadIntent = Audio76177_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With a bound cache service the download is requested directly;
							// otherwise AudioCacheService is started with the DOWNLOAD action and
							// the same PendingIntent as its autoplay extra.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								final Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}//if (audioCacheService != null)
							// log
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_PLAY_ACTION, ACTIVITY_NAME);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}//if (playPendingIntent != null)
					}//if (audioItem != null)
				}//if (playlist != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_GET) { // get
				if (playlist != null) {
					// get item
					AudioItem audioItem = playlist.getItem(position);
					// start download
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(intent);
							}//if (audioCacheService != null)
						}//if (!audioItem.type.isLiveStream())
					}//if (audioItem != null)
				}//if (playlist != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_DELETE) { // delete
				if (playlist != null) {
					// get item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}//if (audioCacheService != null)
					}//if (audioItem != null)
				}//if (playlist != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_PLAY || actionId == AUDIO_CONTEXT_MENU_PLAY_CACHED) { // play
				// ask activity to play the track
				playTrack(position);
				// log
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_PLAY_ACTION, ACTIVITY_NAME);
			} else if (actionId == AUDIO_CONTEXT_MENU_CANCEL) { // cancel
				if (playlist != null && audioCacheService != null) {
					// get item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}//if (audioItem != null)
				}//if (playlist != null && audioCacheService != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_RESUME) { // resume
				if (audioService != null) {
					boolean restart = false;
					if (playlist != null) {
						// The assignment inside the condition first stores whether the service's
						// playlist matches, and only then narrows restart to whether the row is
						// the current track.
						if (restart = playlist.matches(audioService.getPlaylist())) {
							restart = playlist.isCurrentIndex(position);
						}//if (restart = playlist.isSame(audioService.getPlaylist()))
					}//if (playlist != null)
					if (restart) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, Audio76177.this, audioService.getClass());
						startService(intent);
					}//if (restart)
				}//if (audioService != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_STOP) { // stop
				if (audioService != null) {
					boolean stop = false;
					if (playlist != null) {
						if (stop = playlist.matches(audioService.getPlaylist())) {
							stop = playlist.isCurrentIndex(position);
						}//if (stop = playlist.isSame(audioService.getPlaylist()))
					}//if (playlist != null)
					if (stop) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, Audio76177.this, audioService.getClass());
						startService(intent);
					}//if (stop)
				}//if (audioService != null)
			} else if (actionId == AUDIO_CONTEXT_MENU_PLAYED) { // played
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}//if (audioCacheService != null)
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}//if (changed)
				}//if (audioService != null && playlist != null)
			} else { // let activity parent process the result
				return super.onContextItemSelected(item);
			}//if (actionId == AUDIO_CONTEXT_MENU_TRACK_INFO)
		} else { // let activity parent process the result
			return super.onContextItemSelected(item);
		}//if (item.getItemId() != RecyclerView.NO_POSITION)
		return true;
	}//onContextItemSelected()

	/**
	 * Inflates the controls, wires listeners, restores saved state and then either starts an
	 * asynchronous playlist load or builds the playlist from resources at once. applyColorTheme
	 * runs last so it finds the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call super
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// initialize
		setToolbarTitle(R.string.Audio76177_activity_title);

		// inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; if inflation returns null the stub is
		// hidden.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with its own id instead
			// of giving it the stub's id.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			} 
		} 
		
		// set listeners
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

		// get and configure the audio list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so it can skip the extra layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// get theme style
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		// remember track info view
		boolean showingTrackInfo = false;
		// Restores the pending ringtone request, the track info dialog contents, the status text
		// and the refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			// remember track info to request
			selectedItem = (AudioItem) savedInstanceState.getParcelable(KEY_SELECTED_ITEM);
			// A saved selectedItem means a lookup was in progress, which also counts as showing
			// track info.
			if (selectedItem != null) {
				showingTrackInfo = true;
			}
			// remember track info title and text
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			// remember track info scroll position
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// remember whether playlist is refreshing
			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}//if (savedInstanceState != null)
		// check for intent parameters
		Intent intent = getIntent();
		if (intent != null) {
			// Reading the auto-play extra only when there is no saved bundle keeps a rotation from
			// starting the same track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1) : -1;
			intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}//if (intent != null)
		this.autoPlayFirst = false; 

		// create playlist from resources if not already loading or refreshing
		if (!Audio76177_PlaylistManager.isLoading(this)) { 
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio76177_track_types, R.array.Audio76177_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// While track info is showing or being fetched, the load asks for a maximum age of
				// 0 instead of one day (86,400,000 ms).
				long maxAgeMillis = showingTrackInfo ? 0L : DEFAULT_REFRESH_MILLIS;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio76177_track_files, R.array.Audio76177_track_titles, R.array.Audio76177_track_descriptions, R.array.Audio76177_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// make sure list is refreshed
				refreshList();
			} 
		} else {
			// When a load is already running, the flags are recomputed only on a fresh start,
			// because a recreated activity restores them from the bundle.
			if (savedInstanceState == null) { 
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio76177_track_types, R.array.Audio76177_track_files);
			}
			// show refresh progress while the playlist is expanding
			if (Audio76177_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} 
		
		// set volume keys to 'audio'
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// load Adview
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		// initialize rotation tracker
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// apply color theme
		applyColorTheme(-1);
	}//onCreate()

	/**
	 * Dialogs are built once per id and cached by the activity until removeDialog; onPrepareDialog
	 * runs before every show, which is why the content is filled in there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing by OK or by cancel both clear the flag, so recreation
							// does not reopen the dialog.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and forgets the item;
						// removeDialog makes the next request build a fresh dialog and start a new
						// lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true); 
							trackInfoTask = null;
							selectedItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}//onCreateDialog()

	/**
	 * Adjusts the inflated menu: the share item is pinned to the bar or removed, and the refresh
	 * item is kept only when refreshNeeded is set, showing a spinner that was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// add menu item
		if (shareAudioShown) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					// change icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}//if (shareItem != null)
			}//if (shareItem != null)
		} else {
			menu.removeItem(R.id.share);
		}//if (shareAudioShown)
		// get refresh item
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}//if (refreshNeeded)
		// return result
		return super.onCreateOptionsMenu(inflater, menu, true);
	}//onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// get layout
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// load ad
		AdManager.loadContentAd(this, layout);
	}//onDelayedAdLoad()

	/**
	 * Stops the blinker and any lookup and drops the service reference, so late callbacks find
	 * nothing to update.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true); 
			trackInfoTask = null;
		}//if (trackInfoTask != null)
		selectedItem = null;
		audioService = null;

		// call super
		super.onDestroy();
	}//onDestroy()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// initialize
		boolean handled = false;
		// process menu
		switch (item.getItemId()) {
			// Saves the scroll position first so refreshList can restore it after
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh: { // expand
				saveListState();
				// load playlist
				expandPlaylist();
				// log
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_REFRESH_ACTION, ACTIVITY_NAME);
				// done
				handled = true;
				break;
			}
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track: { // Go to Current Track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: { // share
				// initialize
				String shareText = "";
				// check info then share track name 
				if (audioService != null && audioService.hasTrack()) {
					// try simple title text first
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					// append any audio URI
					AudioItem currentItem = audioService.getCurrentItem(); 
					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) { // current track, but no service
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				// create intent 
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				// share
				startActivity(shareIntent);
				// done
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Stop counts as handled even when the service is not bound.
			case R.id.stop: {
				if (audioService != null) {
					// get intent to stop player
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio76177.this, audioService.getClass());
					startService(intent);
				}//if (audioService != null)
				handled = true;
				break;
			}//case R.id.stop
			default:
				break;
		}//switch()
		// process parent selections
		return handled ? handled : super.onOptionsItemSelected(item);
	}//onOptionsItemSelected()

	/**
	 * Records the list position, player state and current index each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		// call super
		super.onPause();
		// save list index
		saveListState();
		// clear changing config flag
		configChanging = false;
	}//onPause()

	/**
	 * For TRACK_INFO, each of the five optional sections shows its heading, divider and text only
	 * when its text is non-empty, and hides all three otherwise. For GETTING_TRACK_INFO, the
	 * preparation starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// call super
		super.onPrepareDialog(id, dialog);
		// prepare dialog before showing
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Without the showing flag the dialog keeps its previous content.
				if (trackInfoShowing && trackInfoView != null) {
					// set title
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title is replaced by the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// add artist info, if any
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (trackInfo != null) {
							trackInfo.setText(trackInfoArtist);
							trackInfo.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (trackInfo != null) {
							trackInfo.setVisibility(View.GONE);
						}
					}//if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					// add album info, if any
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (trackInfo != null) {
							trackInfo.setText(trackInfoAlbum);
							trackInfo.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (trackInfo != null) {
							trackInfo.setVisibility(View.GONE);
						}
					}//if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					// add year info, if any
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (trackInfo != null) {
							trackInfo.setText(trackInfoYear);
							trackInfo.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (trackInfo != null) {
							trackInfo.setVisibility(View.GONE);
						}
					}//if (trackInfoYear != null && trackInfoYear.length() > 0)
					// add shoutcast info, if any
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (trackInfo != null) {
							trackInfo.setText(trackInfoShoutcast);
							trackInfo.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (trackInfo != null) {
							trackInfo.setVisibility(View.GONE);
						}
					}//if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					// add description, if any
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (trackInfo != null) {
							trackInfo.setText(trackInfoDescription);
							trackInfo.setVisibility(View.VISIBLE);
							// restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out;
								// scrolling before layout would have no height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (trackInfo != null) {
							trackInfo.setVisibility(View.GONE);
						}
					}//if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				}//if (trackInfoShowing && trackInfoView != null)
				break;
			// Chooses a lookup by item type: live streams use StreamInfoTask2 unless their URI
			// failed last time, assets use AssetInfoTask on an opened descriptor, and everything
			// else uses StreamInfoTask with the URI. Each route ends in showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem trackItem = selectedItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) { // stream
						// skip streams whose info page failed before
						if (isNewHtml(trackItem.uri)) {
							// save new item
							selectedItem = trackItem;
							// start request
							Downloader.DownloadListener task2Callback = new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(TrackInfo2 info) {
									// A null or empty result records the URI, so the next request
									// for the same stream skips the network.
									if (info == null || info == TrackInfo2.empty()) {
										// remember bad HTML
										lastBadHtml = trackItem.uri;
									}
									// show track info
									showTrackInfo(trackItem, info);
								}
							};
							// The task is stored in trackInfoTask so cancelling the progress
							// dialog or destroying the activity can stop it.
							StreamInfoTask2 streamTask = new StreamInfoTask2(task2Callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { trackItem.uri });
						} else {
							// show track info
							showTrackInfo(trackItem, TrackInfo2.empty());
						}//if (isNewHtml(trackItem.uri))
					} else {
						// save new item
						selectedItem = trackItem;
						// start request
						TrackInfoCallback task1Callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) { 
								// show track info
								showTrackInfo(trackItem, TrackInfo2.empty());
								// then the tags, after showTrackInfo's runnable has blanked them
								if (info != null && handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											removeDialog(DIALOG_TRACK_INFO);
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}//if (info != null && handler != null)
							}
						};
						if (trackItem.isAsset()) { // assets
							AssetInfoTask assetTask = new AssetInfoTask(task1Callback);
							trackInfoTask = assetTask;
							try {
								// get the asset and pass to the task
								String path;
								// A non-empty playlist folder is prefixed: folder "audio" and URI
								// "a.mp3" give "audio/a.mp3"; otherwise the URI is used as it is.
								String folder = playlist != null ? playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									path = trackItem.uri;
								} else {
									path = folder + "/" + trackItem.uri;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, which leads to the handler below.
								AssetFileDescriptor fd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException ie) {
								ie.printStackTrace();
								// reset item
								trackInfoTask = null;
								selectedItem = null;
								// clear track info
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									});
								}//if (handler != null)
							}
						} else { // file
							StreamInfoTask streamTask = new StreamInfoTask(task1Callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { trackItem.uri });
						}//if (trackItem.isAsset())
					}//if (trackItem.type.isLiveStream())
				} else {
					// hide progress dialog
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio76177.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}//if (handler != null)
				}//if (trackItem != null)
				break;
			}
		}//switch()
	}//onPrepareDialog()

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu opens; OFF and any unknown repeat mode map to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// get shuffle menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// set enabled
				item = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}//if (item != null)
			}//if (subMenu != null)
		}//if (item != null)
		// get repeat menu item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// set enabled
				Playlist.RepeatMode mode = currentRepeatMode();
				int option = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						option = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						option = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(option);
				if (item != null) {
					item.setChecked(true);
				}//if (item != null)
			}//if (subMenu != null)
		}//if (item != null)
		return super.onPrepareOptionsMenu(menu);
	}//onPrepareOptionsMenu()

	/**
	 * The request code is the ringtone type 1, 2 or 3 that checkStoragePermissionAndSet passed in,
	 * and the track comes from pendingTrackIndex. The pending pair is cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { 
		switch (requestCode) {
			case AUDIO_RINGTONE_TYPE_RINGTONE: { // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}//case AUDIO_RINGTONE_TYPE_RINGTONE
			case AUDIO_RINGTONE_TYPE_NOTIFICATION: { // notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}//case AUDIO_RINGTONE_TYPE_NOTIFICATION
			case AUDIO_RINGTONE_TYPE_ALARM: { // alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}//case AUDIO_RINGTONE_TYPE_ALARM
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}//switch(requestCode)
		// reset pending track index
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}//onRequestPermissionsResult()

	/**
	 * On returning to the screen an expandable playlist checks the manager's last status: EXPANDED
	 * expands again and returns, SAVED reloads with a one-day maximum age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// check if playlist needs expanding
		if (playlistExpandable) {
			AdManager.refresh();
			// check result of the last playlist job 
			PlaylistStatus status = Audio76177_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_REFRESH_MILLIS);
			}
		}//if (playlistExpandable)
	}//onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// call super
		super.onRestoreInstanceState(savedInstanceState);
	}//onRestoreInstanceState()

	@Override
	public void onResume() {
		super.onResume();
	}//onResume()

	/**
	 * Set while the activity is torn down for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// set flag
		configChanging = true;
		// call super 
		return super.onRetainCustomNonConfigurationInstance();
	}//onRetainCustomNonConfigurationInstance()

	/**
	 * Stores everything that onCreate reads back: the pending ringtone request, the track info
	 * fields and flags, the refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// call super
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);

		// save track info to request
		if (selectedItem != null) {
			outState.putParcelable(KEY_SELECTED_ITEM, selectedItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_TRACK_INFO_SHOWING, trackInfoShowing);
		// save track info scroll position
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// save track info contents
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// save refresh progress pending flag
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		// save playlist expandable flag
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		// save status text
		outState.putString(KEY_STATUS_TEXT, statusText);
	}//onSaveInstanceState()

	/**
	 * Binds both services and registers the three local receivers. Binding starts only when no
	 * binding exists or is pending, and the playback binding uses a START action intent with
	 * player type 0.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// initialize player type
		playerType = PodcastPreferences.getPlayerType(this); 

		// bind to the audio service
		if (!serviceBound && !serviceBinding) {
    		// kick off binding
			serviceBinding = true;
			final Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio76177.this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same flags as the playback service, so both are
			// bound together and, in onStop, unbound together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}//if (!serviceBound && !serviceBinding)

		// register intent receivers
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
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// initialize UI
		refreshPlaybackUi();
	}//onStart()

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds both services, unregisters the receivers and forgets cached views so the next start
	 * looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save the playlist
		if (playlistExpandable) {
			if (!Audio76177_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// cancel sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}//if (cacheSyncTask != null)

		// unbind the audio service
		if (serviceBound || serviceBinding) {
			// kill the binding
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			// The connection callbacks do not run on an explicit unbind, so the bound flags are
			// cleared here.
			cacheBound = false;
			// reset state
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister intent receivers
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
		// no UI for receivers
		titleView = null;
		seekBar = null;

		// clear refresh item
		hideRefreshAction();
	}//onStop()

	/**
	 * -1 means there is no vibrant swatch color, so only the default color reaches
	 * applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int defaultColor) {
		// set background colors
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(defaultColor);
	}//onToolbarSwatchReady()

	@Override
	protected void onUserLeaveHint() {
	}//onUserLeaveHint()

	@Override
	protected void setContentView() {
		// set new content view
		setContentView(R.layout.audio_main);
	}//setContentView()

	// notify activity of user's selection
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// get audio item
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// set title
					menu.setHeaderTitle(audioItem.title); 
					// add track info item
					menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info); 
				} else { 
					menu.setHeaderTitle(R.string.audio_context_menu_title); 
				}//if (audioItem != null)
				// add ringtone item
				if (ringtone && isPhoneAvailable()) {
					menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				// add notification item
				if (notification) { 
					menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				// add alarm item
				if (alarm) {
					menu.add(AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				// add share item
				if (shareAudio) {
					menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}//if (playlist != null)
	}//onItemContextMenu()

	// notify activity of user's selection
	@Override
	public void onItemClick(int position) {
		// make sure this is a valid position
		if (position >= 0) {
			playTrack(position);
			// log
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_PLAY_ACTION, ACTIVITY_NAME);
		}//if (position >= 0)
	}//onItemClick()

	/**
	 * Background pass that brings cache records in line with the files on disk and with the
	 * player's state. It returns a Boolean telling whether any record changed, and onPostExecute
	 * redraws the list only when one did. It reads the playlist and both services through owner.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio76177 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// initialize
			boolean changedCache = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Cached files count as present only on Wi-Fi, and queued downloads resume only
				// while online.
				boolean allowCache = NetworkState.isWifi();
				boolean allowDownload = NetworkState.isOnline();
				if (owner.audioService != null) {
					boolean playlistIsCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() stands in for its
					// current item, so no row matches as current.
					AudioItem currentItem = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (owner.audioCacheService.hasItem(uri)) { // cached
								CacheItem cache = owner.audioCacheService.getItem(uri);
								// Pinned entries lose their downloaded mark when the file is
								// missing or Wi-Fi is off. Unpinned DOWNLOADED entries are
								// confirmed as downloaded when the file exists, and otherwise
								// reset to NONE; both of those outcomes count as a change.
								if (cache.pinned) {
									// downloaded file is no longer available
									if (!(allowCache && owner.cachedFileExists(cache.fileName))) {
										owner.audioCacheService.setDownloaded(uri, false);
										changedCache = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && owner.cachedFileExists(cache.fileName)) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}//if (cache.downloaded)
								CacheItem.CacheState state = cache.state;
								// Queued downloads of remote, non-live tracks are started again; a
								// PLAYING or STREAMING record that is not the service's current
								// track is set to STOPPED.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									// resume queued download
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
									// reset audio service state, if it does not match this item
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changedCache = true;
								}//if (allowDownload && state == CacheItem.CacheState.QUEUED)
							}//if (owner.audioCacheService.contains(uri))
							// check for current item 
							if (playlistIsCurrent && isCurrent) {
								// update media player state
								CacheItem.CacheState mediaState; 
								if (owner.audioService.isPlaying())  {
									mediaState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (owner.audioService.isPaused()) {
									mediaState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}//if (owner.audioService.isPlaying())
								owner.audioCacheService.setState(uri, mediaState);
								changedCache = true;
							}
						}//if (item != null)
					}//for (i < n)
				} else {  
					int count = owner.playlist.size(); 
					for (int i = 0; i < count && !isCancelled(); i++) { 
						// get item and cached item
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cache = owner.audioCacheService.getItem(uri);
								if (cache.pinned) {
									// downloaded file is no longer available
									if (!(allowCache && owner.cachedFileExists(cache.fileName))) {
										owner.audioCacheService.setDownloaded(uri, false);
										changedCache = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && owner.cachedFileExists(cache.fileName)) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}//if (cache.downloaded)
							}//if (owner.audioCacheService.contains(uri))
						}//if (item != null)
					}//for (i < count)
				}//if (owner.audioService != null)
			} else if (owner.playlist != null) { 
				AudioCacheService service = owner.audioCacheService;
			}//if (owner.playlist != null && owner.audioCacheService != null)
			// done
			return changedCache;
		}//doInBackground()

		@Override
		protected final void onCancelled() {
		}//onCancelled()

		/**
		 * A cancelled task or an unchanged cache leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// get result
			Boolean changedCache = (Boolean) result;
			// refresh the list
			if (!isCancelled() && changedCache && owner.recyclerView != null) { 
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}//onPostExecute()
	}//CacheSyncTask()

	// receiver classes
	public class AudioServiceReceiver extends BroadcastReceiver {
    	
        public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();
			// only process for currently selected item
			boolean currentItem = isCurrentItemPlaying();
			if (!currentItem) {
				return;
			}
			// process action
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				// get state
				final String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// check state
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets progress to 0:00.
					case Preparing:
						if (audioService != null) { 
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// shutoff blinker
						resetBlink();
						// reset progress bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop may have cleared the field.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// shutoff blinker
						resetBlink();
						// clear current track title on stop
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						// shutoff blinker
						resetBlink();
						break;
					}
					// Paused keeps the play button visible and flashes the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						// start blinker
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}//switch()
				// ask RV to refresh list item
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) { // set progress bar
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					// set progress
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}//if (seekBar != null)
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { 
				// get current track
				String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) { 
					// only show track title, if one has been played and not cleared
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							trackTitle  = "";
						}
					}
				}
				// save track title while playing
				setTrackTitle(trackTitle);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) { 
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// process error
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				// Service error messages are shown in the title line.
				if (errorMessage != null) {
					// show status message
					setTrackTitle(errorMessage); 
				}//if (errorMessage != null)
			}//if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
		}//onReceive()
	}//class AudioServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
    
        public SetRingtoneReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) { 
			// check action
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}//onReceive()
	}//class SetRingtoneReceiver

	/**
	 * Turns the playlist manager's answers into UI updates: a loaded or expanded playlist replaces
	 * the current one, a missing file triggers an expand, and an expand error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check to see if the service is playing
				boolean restoreService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// load playlist from manager
				Playlist.RepeatMode repeat = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist loadedPlaylist = Audio76177_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// replace with previous modes
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// check to see if service playlist is current and should remain so
					syncServicePlaylist(playlist);
					// remake UI
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// save playlist manager list
					savePlaylist();
					// swap service playlist for loaded playlist
					if (restoreService) { 
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// update playback UI
					refreshPlaybackUi();
					// check paused/blink
					if (audioService != null && isCurrentItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// blink
						if (blinker != null) {
							blinker.start();
						}
					}
				}//if (loadedPlaylist != null)
			} else if ("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand playlist
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check to see if the service is playing
				boolean restoreService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// load playlist from manager
				Playlist.RepeatMode repeat = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist loadedPlaylist = Audio76177_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// replace with previous modes
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// check to see if service playlist is current and should remain so
					syncServicePlaylist(playlist);
					// remake UI
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// swap service playlist for loaded playlist
					if (restoreService) { 
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}//if (loadedPlaylist != null)
				// clear refresh item
				hideRefreshAction();
			} else if ("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio76177.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra carries a PlaylistStatus name; only ERROR_EXPANDING has an effect.
				// valueOf throws for a name that matches no constant.
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}//switch(status)
				}//if (errorMessage != null)
			}//if (PLAYLIST_LOADED.equals(action))
		}//onReceive()
	}//class PlaylistManagerReceiver

	// helpers
	private static String getEventName() {
		return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
	}//getEventName()

	/**
	 * Private preference file shared by the repeat and shuffle settings.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}//getSettings()

	/**
	 * loadRepeatPref defaults a missing key to OFF, so the playlist, service and OFF fallbacks are
	 * reached only when getSettings returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}//if (mode == null)
		return mode;
	}//currentRepeatMode()

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}//if (mode == null)
		return mode;
	}//currentShuffleMode()

	/**
	 * Throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			String repeatModeName = settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}//if (settings != null)
		return mode;
	}//loadRepeatPref()

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			String playlistModeName = settings.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		return mode;
	}//loadShufflePref()

	/**
	 * Wraps a description of the item in the listening_to string. With a title, any artist, album
	 * and year are added in parentheses, separated by ", " (title "Song", artist "A", album "B"
	 * gives "Song (A, B)"); the URL follows after a space when the item has one. Without a title
	 * only the URI is used, and a null item gives the empty form.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// append the details in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// append any audio URI
				text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}//if (audioItem != null)
		return getString(R.string.listening_to, text);
	}//buildListeningText()

	/**
	 * statusText keeps the last value so it can be saved across recreation even when no title view
	 * exists.
	 */
	private void setTrackTitle(String title) {
		// save
		statusText = title;
		// display
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}//setTrackTitle()

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * position, and then runs a pending auto-play when both the playlist and the service are
	 * ready.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// create the adapter or update its playlist
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76177));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore scroll position
		restoreListScroll();
		// auto play, if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist. Paused on this list leaves it alone, and playing
				// anything leaves it alone.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) { 
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				// With no auto-play pending the method returns early and autoPlayFirst is not
				// touched.
				return;
			} else {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) { 
					playTrack(0);
				}
			}//if (autoPlayTrack >= 0)
			autoPlayFirst = false;
		}//if (playlist != null && audioService != null)
	}//refreshList()

	/**
	 * Reads the activity's own preferences from getPreferences, not PREFS_NAME, and scrolls to
	 * index 0 when nothing is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int savedIndex = settings.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}//if (settings != null)
	}//restoreListScroll()

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the
	 * playlist's player state and current index. commit writes synchronously, so the values are on
	 * disk when onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}//if (currentIndex == -1)
			// save current item 
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, currentIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}//if (editor != null)
			}//if (settings != null)
		}//if (layoutManager != null)
	}//saveListState()

	/**
	 * True whenever the service holds a playlist that matches this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentItemPlaying() { 
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}//isCurrentItemPlaying()

	/**
	 * Before API 23 (M) no special permission is needed, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}//canWriteSettings()

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}//isPhoneAvailable()

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}//isExternalStorageMounted()

	/**
	 * False without a cache service or with a null or empty name; otherwise the service maps the
	 * name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}//cachedFileExists()

	// sync the current track of a newly loaded playlist with the service, then hand the playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already assigned newPlaylist to the playlist field, so the isEqualTo
		// check below compares the service copy with the same list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service list that differs from this one and does not match it is left
					// alone and not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// sync playing item with loaded item
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// first try a full item comparison
							position = newPlaylist.indexOf(audioItem);
							// then try the URI
							if (position == -1) {
								position = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// match playlist to service playlist
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}//if (servicePlaylist != null)
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}//syncServicePlaylist()

	/**
	 * Shows the spinner in the refresh item, or, when the menu is not built yet, records the
	 * request so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		// make sure user knows list is refreshing soon
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}//showRefreshAction()

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed will not show
	 * once the refresh has finished.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}//hideRefreshAction()

	/**
	 * Looks up the seek bar again and brings the whole bar up to date. When the service is on this
	 * playlist it sets range, position, times, title and buttons; otherwise it shows an idle,
	 * disabled state. Nothing changes when the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		// initialize UI
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentItemPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) { 
					seekBar.setMax(audioService.getDuration());
					// Uses the service title only when nothing useful is shown yet, so an error
					// message in the title line survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// attempt to display current progress
					String currentTime;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0); 
						currentTime = "0:00";
					}//if (currentPosition != -1)
					setCurrentTimeText(currentTime);
					// attempt to display total time
					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) { 
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}//if (duration != -1)
					setTotalTimeText(totalTime);
					// kickoff ongoing update
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				} else {
					seekBar.setProgress(0);
				}//if (audioService.hasTrack())
				// set listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// set playback position
						if (fromUser && audioService != null) {
							// only set service position if current track is playing
							if (isCurrentItemPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}//if (fromUser && audioService != null)
					}//onProgressChanged()

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { 
					}//onStartTrackingTouch()

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}//onStopTrackingTouch()
				});// onSeekBarChangeListener
				updatePlayPauseButtons(audioService.isPlaying());
			} else { 
				// reset blinker and UI  
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}//if (seekBar != null)
	}//refreshPlaybackUi()

	/**
	 * Shows pause only when the caller reports playing or preparing and the service holds this
	 * playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
		// update the play/pause button icons
		boolean isPlaying = isPlayingOrPaused && isCurrentItemPlaying();
		// if there is no play button, find it
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}//updatePlayPauseButtons()

	/**
	 * False for a null URI or for the URI of the last stream lookup that returned nothing.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}//isNewHtml()

	/**
	 * Sets the playlist's current index, reads the item at that index from the adapter, and sends
	 * the play action only when both the item and the service exist. titleView is cleared so the
	 * next title update looks the view up again.
	 */
	private void playTrack(int index) {
		// set current index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// get audio item
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}//if (adapter != null)
		if (audioItem != null && audioService != null) {
			// get intent to play the track
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio76177.this, audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
			// start service
			startService(intent);
			// update the now playing text
			titleView = null;
			// check if we already have a binding
			if (!serviceBound) { 
				// we don't, need to get one
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}//if (!serviceBound)
		}//if (audioItem != null && audioService != null)
	}//playTrack()

	/**
	 * Records type and track, then either runs the request at once when storage writing is granted
	 * or asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog first when the system suggests
	 * one. The permission request code is the ringtone type, so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void checkStoragePermissionAndSet(int type, int item) {
		// save ringtone type and track index
		pendingRingtoneType = type;
		pendingTrackIndex = item; 
		// check permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// show explanation, if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() { // positive
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// request the permission
								ActivityCompat.requestPermissions(Audio76177.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType); 
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// reset pending track index
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}//switch(which)
					}//onClick()
				}, new DialogInterface.OnCancelListener() { // cancel
					@Override
					public void onCancel(DialogInterface d) {
						// reset pending track index
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}//onCancel()
				});//showConfirmDialog()
			} else { 
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type); 
			}//if (ActivityCompat.shouldShowRequestPermissionRationale(...))
		} else { 
			// do it
			switch (type) {
				case AUDIO_RINGTONE_TYPE_RINGTONE:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case AUDIO_RINGTONE_TYPE_NOTIFICATION:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_RINGTONE_TYPE_ALARM:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}//switch(type)
			// reset pending track index
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}//if (ContextCompat.checkSelfPermission(...) != PackageManager.PERMISSION_GRANTED)
	}//checkStoragePermissionAndSet()
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts and throws for any other
	 * type.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}//switch()
		return getString(resourceId);
	}//getSoundTypeName()
    
	/**
	 * Saves the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package, and its return is handled by onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// save ringtone type and track index then request the permission
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex; 
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() { // positive
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// request 'write settings' permission
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI takes the settings screen straight to this app's entry.
						settingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// reset pending track index
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}//switch(which)
			}//onClick()
		}, new DialogInterface.OnCancelListener() { // cancel
			@Override
			public void onCancel(DialogInterface d) {
				// reset pending track index
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}//onCancel()
		});//showConfirmDialog()
	}//requestWriteSettingsPermission()
	
	/**
	 * Without a current-time view the blinker is left running, since it only toggles that view.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			// shutoff blinker
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}//resetBlink()

	/**
	 * Finds the time view on first use; later calls reuse the field.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}//setCurrentTimeText()

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}//setTotalTimeText()

	/**
	 * Asks the playlist manager to load the saved file if it is no older than maxAge; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		// reload the playlist
		final String expansionFile = ACTIVITY_NAME + "_playlist.json";
		final Intent intent = new Intent("com.obvavik.shelat.Audio76177.PlaylistManager.action.LOAD", null, Audio76177.this, Audio76177_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", expansionFile);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}//loadPlaylist()

	/**
	 * The playlist reaches the manager through its static current-playlist setter, which must run
	 * before the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		// save the playlist
		final String expansionFile = ACTIVITY_NAME + "_playlist.json";
		final Intent intent = new Intent("com.obvavik.shelat.Audio76177.PlaylistManager.action.SAVE", null, Audio76177.this, Audio76177_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", expansionFile);
		Audio76177_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}//savePlaylist()

	/**
	 * Seeds the manager with an empty playlist carrying this screen's name, modes and owner, then
	 * passes the resource array ids so the manager builds the tracks and saves the file
	 * afterwards. The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		// reload the playlist
		final Intent intent = new Intent("com.obvavik.shelat.Audio76177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76177_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Audio76177_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76177_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76177_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76177_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76177_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// make sure user knows it is refreshing soon
		showRefreshAction();
	}//expandPlaylist()

	/**
	 * Clears the lookup state at once, then posts the UI work: the progress dialog goes, the
	 * fields are filled, and the info dialog opens. With stream info, the song title goes under
	 * the item title after a blank line, and a five-line block of status, listener counts and
	 * bitrate is built.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		trackInfoTask = null;
		selectedItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// make sure we have info
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String shoutcastInfoText = "";
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else { // set the simple title text
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// Any non-zero status counts as online.
						String statusString = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						sb.append(statusString).append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						shoutcastInfoText = sb.toString();
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcastInfoText;
						trackInfoDescription = item.description;
					} else { // simple title text
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description; 
					}
					// The scroll is reset so a new track's info starts at the top;
					// onSaveInstanceState reads the real offset while the dialog is open.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(Audio76177.DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}//run()
			});// new Runnable()
		}//if (handler != null)
	}//showTrackInfo()

	/**
	 * Applies the mode to the service and to the activity playlist, redraws the indicator and
	 * stores the choice. Menu selections pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// update service
		if (audioService != null) { 
			audioService.setRepeatMode(mode);
		}
		// update playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// update indicator
		updateRepeatIndicator(mode);
		// save setting
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio76177.KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}//if (editor != null)
		}//if (settings != null)
		// show message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}//setRepeatMode()

	/**
	 * Chooses the icon and tint for the mode: OFF uses the plain repeat icon with the inactive
	 * tint, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint;
			switch (mode) {
				case OFF: {
					Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatOff);
					tint = inactiveTint;
					break;
				}
				case ONE_TRACK: {
					Drawable repeatOnce = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(repeatOnce);
					tint = activeTint;
					break;
				}
				case ALL_TRACKS: {
					Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatAll);
					imageView.setColorFilter(ThemeUtils.resolveColor(Audio76177.this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				}
				default: {
					Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatOff);
					tint = inactiveTint;
					imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}//if (imageView != null)
	}//updateRepeatIndicator()

	/**
	 * The same listener serves OK and Cancel, so callers switch on the which argument; back-press
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(Audio76177.this)
		// make dialog
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onConfirmClickListener) // positive
		.setNegativeButton(android.R.string.cancel, onConfirmClickListener) // negative
		.setOnCancelListener(onCancelListener) // cancel
		.create();
		// show dialog
		dialog.show();
	}//showConfirmDialog()

	/**
	 * Shuffles the activity playlist when shuffle is chosen. The service playlist is shuffled
	 * separately only if it does not already have the same order as the activity list, so one list
	 * shared by both is shuffled only once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// update activity playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		// update service playlist
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}//if (servicePlaylist != null)
		// update indicator
		updateShuffleIndicator(mode);
		// save shuffle mode
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio76177.KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}//if (editor != null)
		}//if (settings != null)
		// show message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}//setShuffleMode()

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
	 * other modes reset the icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL: {
					Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageView.setImageDrawable(shuffleOff);
					tint = inactiveTint;
					break;
				}
				case SHUFFLE:
					tint = activeTint;
					break;
				default: {
					Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageView.setImageDrawable(shuffleOff);
					tint = inactiveTint;
					imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}//if (imageView != null)
	}//updateShuffleIndicator()

	/**
	 * Reuses a single Toast, so quick mode toggles replace the text instead of queueing toasts.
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
	}//showToast()

	/**
	 * -1 picks the toolbar theme's primary text color as the active tint; any other value is used
	 * as the tint directly. The inactive tint is the theme's secondary color derived from the
	 * active one, or equal to it when the theme has none. Transport buttons and times use the
	 * active tint, and the shuffle and repeat indicators the inactive one.
	 */
	private void applyColorTheme(int swatchColor) {
		// use swatch if one provided, otherwise the toolbar theme color
		if (swatchColor == -1) { // toolbar theme color
			int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				// get best background color for tinting
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResource));
			}
		} else { // a color
			activeTint = swatchColor;
		}//if (swatchColor == -1)
		inactiveTint = activeTint;
		// use best foreground color for tinting, if one exists
		int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource), activeTint);
		} 
		// tint Play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// tint Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// tint title text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		// tint current time
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		// tint Prev button
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// tint Next button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// tint shuffle mode indicator
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		// tint repeat mode indicator
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		// tint total time
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}//applyColorTheme()

	/**
	 * Checks external storage, the playlist, the index, live-stream status and, for ringtones,
	 * telephony, and shows a toast when any check fails. Otherwise it starts SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int selectedItem, int type) {
		// check storage and playlist first
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				// get selected item
				if (playlist.isValidIndex(selectedItem)) {
					audioItem = playlist.getItem(selectedItem);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// set as sound
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// check if ringtone is settable
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio76177.this, SetRingtoneService.class);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}//if (audioItem != null)
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}//if (playlist != null)
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}//if (isExternalStorageMounted())
	}//setAsSound()

	// fields
	static final private int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	static final private int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
	static final private int AUDIO_CONTEXT_MENU_ALARM = 3;
	static final private int AUDIO_CONTEXT_MENU_SHARE = 4;
	static final private int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	static final private int AUDIO_CONTEXT_MENU_GET_AND_PLAY = 11;
	static final private int AUDIO_CONTEXT_MENU_GET = 12; // cache
	static final private int AUDIO_CONTEXT_MENU_CANCEL = 13;
	static final private int AUDIO_CONTEXT_MENU_PLAY_CACHED = 14;
	static final private int AUDIO_CONTEXT_MENU_PLAY = 15;
	static final private int AUDIO_CONTEXT_MENU_RESUME = 16;
	static final private int AUDIO_CONTEXT_MENU_STOP = 17;
	static final private int AUDIO_CONTEXT_MENU_PLAYED = 18;
	static final private int AUDIO_CONTEXT_MENU_DELETE = 19;
	/**
	 * Keys for the saved instance state bundle, read back in onCreate.
	 */
	private static final String KEY_SELECTED_ITEM = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	protected static final long DEFAULT_REFRESH_MILLIS = 24L * 60 * 60 * 1000;
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	// permission request codes for the sound types
	private static final int AUDIO_RINGTONE_TYPE_RINGTONE = 1;
	private static final int AUDIO_RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int AUDIO_RINGTONE_TYPE_ALARM = 3;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private View trackInfoView;
	/**
	 * Last scroll offset of the info dialog, saved and restored so it reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog contents kept as fields so onPrepareDialog can refill the dialog after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only between choosing track info and the result arriving.
	 */
	AudioItem selectedItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last live-stream URI whose lookup returned nothing; isNewHtml skips that URI, and the
	 * value survives recreation through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be shown; onPrepareDialog fills it only when set, and
	 * dismissing clears it.
	 */
	boolean trackInfoShowing;
	/**
	 * Set when the resource playlist can be expanded; it enables loading in onCreate, the status
	 * check in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstPending;
}//class Audio76177
