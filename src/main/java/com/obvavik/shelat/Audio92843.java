/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it through PlaylistAdapter
 * in a RecyclerView, and turns play, pause, stop, previous and next into intents for AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes both. audioService and audioCacheService are set by the connection callbacks,
 * so they are null until binding completes. AudioServiceReceiver feeds playback state back into
 * the seek bar, time labels, title and play/pause buttons, while PlaylistManagerReceiver swaps in
 * playlists that Audio92843_PlaylistManager loaded or expanded and merges them into the service.
 * Shuffle and repeat modes persist in shared preferences, and the ringtone, notification and alarm
 * actions keep their request code and track index in fields across the permission and settings
 * round trips.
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

import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistSource;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

/**
 * One instance serves as the click listener for the control buttons and as the item-click and
 * context-menu listener for the playlist rows, since refreshPlaylistView passes this activity to
 * PlaylistAdapter in those roles.
 */
public class Audio92843 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the managed showDialog calls: the progress dialog is shown first and its
	 * onPrepareDialog starts the fetch, whose result later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes shared by the runtime permission requests and the stashed
	 * permissionRequestCode; setSoundWithPermission and onRequestPermissionsResult switch on them
	 * to pick the RingtoneManager sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity result code for the system write-settings screen opened by
	 * requestSettingsPermission; onActivityResult resumes the sound request when that screen
	 * returns.
	 */
	private static final int REQUEST_SETTINGS = 50;

	/**
	 * Context menu group ids: onCreateItemContextMenu adds entries with one of these as group and
	 * the row position as item id, and onContextItemSelected switches on the group to choose the
	 * action.
	 */
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION = 2;
	private static final int CM_ALARM = 3;
	private static final int CM_SHARE = 4;
	private static final int CM_TRACK_INFO = 6;
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_RESTART = 18;
	private static final int CM_DELETE_DOWNLOADED = 19;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit passed to startPlaylistLoad for a saved
	 * playlist.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by the cache connection callbacks and cleared in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Keeps onStart from issuing a second bind while the asynchronous connection callback has not
	 * arrived yet; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Feature switches: the first four gate both the context menu entries and their handlers;
	 * showShareAction decides whether the toolbar share item is kept or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Created once in the static initializer at the end of the class and shared by all instances.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	/**
	 * Negative positions are ignored; a valid tap plays that row through playTrackAt and logs a
	 * Play analytics event.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio92843");
	}

	/**
	 * Entries are added with their CM_ constant as group id and the row position as item id so
	 * onContextItemSelected can decode both. Nothing is added when there is no playlist or the
	 * position is out of range.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null ||
				playlist.isValidIndex(position) == false) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		// A null item still gets a menu, with a generic header and no track info entry.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when isTelephonyAvailable reports a phone radio, or when no
		// TelephonyManager exists at all.
		if (ringtoneEnabled && isTelephonyAvailable()) {
			menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Looks the view up lazily and caches it; when the layout has no such view the text is
	 * dropped.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio92843_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with this activity and a fixed string argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only REQUEST_SETTINGS is handled here. On return from the write-settings screen the stashed
	 * sound request resumes if access was granted and both stashed values are set; if access is
	 * still missing both are reset to -1 so nothing stale survives.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
						pendingTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on view id. Play, pause and stop do nothing until audioService is bound. Previous
	 * and next go to the service only while it is playing this playlist; otherwise they move this
	 * playlist's cursor and redraw the rows, or toast when no playlist exists.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Hands the service this playlist, then starts it at the playlist's current index
				// (0 when there is no playlist) with player type 0 and startPosition reset to 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackToPlay);
				serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio92843");
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// isPlayingThisPlaylist being true implies audioService is non-null, which covers the
			// dereferences in this branch.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent =
						new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// Moves only the local cursor; notifyDataSetChanged makes the highlighted row
				// follow it.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL turns shuffle on, any other mode turns it off, each
			// with a confirming toast.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new mode
			// at each step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id carries the playlist position set in onCreateItemContextMenu; -1 marks an item
	 * from some other menu and goes to the superclass. Every handled group returns true even when
	 * its guards skip the action, so only unknown groups reach the superclass through the default
	 * branch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// When system settings are already writable the flow goes straight to the storage
		// permission step; otherwise a dialog first asks for write-settings access and
		// onActivityResult picks the request up again. The notification and alarm cases follow the
		// same two-step path.
		case CM_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_RINGTONE, position);
				}
				else {
					requestSettingsPermission(REQUEST_RINGTONE, position);
				}
			}
			break;
		case CM_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_NOTIFICATION, position);
				}
				else {
					requestSettingsPermission(REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case CM_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_ALARM, position);
				}
				else {
					requestSettingsPermission(REQUEST_ALARM, position);
				}
			}
			break;
		// Shares plain text through ACTION_SEND. buildNowPlayingText wraps the track details in
		// the listening_to string; a missing playlist or item shows a toast and nothing is sent.
		case CM_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String msgText = buildNowPlayingText(audioItem);
						if (msgText.length() == 0) {
							String listeningToStr = getString(
									R.string.listening_to,
									AppUtils.getAppName(this, appNameResId));
							msgText = listeningToStr;
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
					}
					else {
						Toast toast = Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Queues a download whose completion should start playback: the PendingIntent targets
		// AudioService's PLAY action for this position and carries the playlist id, the manager's
		// action prefix, the title when non-empty, and a nested PendingIntent that reloads the
		// saved playlist JSON. Only downloadable, non-live items qualify.
		case CM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep this PendingIntent and the nested
					// one distinct; PendingIntents with equal intents and the same code would
					// resolve to one shared instance that keeps its earlier extras.
					int code = IdGenerator.next();
					String trackTitle = audioItem.title;
					Intent pendingIntent = new Intent(
							"com.obvavik.shelat.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					pendingIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
					pendingIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						pendingIntent.putExtra(
								"com.obvavik.shelat.extra.PLAYLIST_ID",
								playlist.id);
					}
					pendingIntent.putExtra(
							"com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
							Audio92843_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						pendingIntent.putExtra(
								"com.obvavik.shelat.extra.TITLE",
								trackTitle);
					}
					Intent playlistIntent = Audio92843_PlaylistManager.buildLoadIntent(this,
							"Audio92843_playlist.json");
					pendingIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this,
									IdGenerator.next(),
									playlistIntent,
									0));
					PendingIntent pending = PendingIntent.getService(this, code, pendingIntent, 0);
					if (pending != null) {
						// A bound cache service takes the request directly; otherwise the same
						// URI, autoplay flag and PendingIntent go in a DOWNLOAD intent that starts
						// the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pending);
						}
						else {
							Intent serviceIntent = new Intent(
									"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pending);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio92843");
					}
					else {
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;
		// Plain download with autoplay off, by direct call when the cache service is bound or by
		// DOWNLOAD intent when it is not.
		case CM_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent(
								"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the selection has no effect but
		// still counts as handled.
		case CM_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Stream and play share one path through playTrackAt plus the Play analytics event.
		case CM_STREAM:
		case CM_PLAY:
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio92843");
			break;
		// Pause and stop act only when the service is playing this playlist and the selected row
		// is its current track; auto-resume is switched off and startPosition zeroed before the
		// intent is sent.
		case CM_PAUSE:
			if (audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case CM_STOP:
			if (audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Restart rewinds: for the row being played the service seeks to 0 and its cached progress
		// is reset; for any other row only the cached progress is reset, which needs the cache
		// service. The list is redrawn only when one of those happened.
		case CM_RESTART:
			if (audioService != null &&
					playlist != null) {
				boolean updateNeeded = false;
				if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(position),
								0);
					}
					updateNeeded = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(position),
							0);
					updateNeeded = true;
				}
				if (updateNeeded == true) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletion goes straight to the bound cache service, or through a DELETE intent that
		// starts it.
		case CM_DELETE_DOWNLOADED:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent(
								"com.obvavik.shelat.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
					else {
						audioCacheService.deleteDownload(audioItem.uri);
					}
				}
			}
			break;
		// Only records the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case CM_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen in order: inflate the controls stub and wire the buttons, set up the list,
	 * restore saved fields, then either start an asynchronous playlist load or build a fixed
	 * playlist from resource arrays. Service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio92843_activity_title);

		// An inflated id of -1 (View.NO_ID) lets the inflated layout keep the id declared in its
		// own XML; a failed inflate hides the stub.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView assume adapter changes do not alter its own dimensions.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the id is looked up once and reused for the share fallback
		// text.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// true while the track info dialog is shown or its info is still being fetched
		boolean restoringTrackInfo;
		// Keys mirror onSaveInstanceState. restoringTrackInfo also turns true when an item whose
		// info was still being fetched was saved, which later changes the playlist load age.
		if (savedInstanceState != null) {
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status line is shown again right away instead of waiting for a service
			// broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay from the launching intent applies only to a fresh start, so recreation
			// after rotation does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, expandable playlists are loaded asynchronously and arrive
		// through PlaylistManagerReceiver, while fixed ones are built here from the resource
		// arrays and shown at once.
		if (Audio92843_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio92843_track_types, R.array.Audio92843_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day by default; 0 while a track-info dialog is being shown or restored.
				long maxLoadAge = MILLISECS_PER_DAY;
				if (showingTrackInfo || restoringTrackInfo) {
					maxLoadAge = 0L;
				}
				startPlaylistLoad(maxLoadAge);
			}
			else {
				// Same id, source and owner as expandPlaylist uses, with modes taken from saved
				// preferences through getShuffleMode and getRepeatMode.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio92843/playlist_35";
				builder = builder.fromResources(
						this,
						R.array.Audio92843_track_files,
						R.array.Audio92843_track_titles,
						R.array.Audio92843_track_descriptions,
						R.array.Audio92843_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already busy, so no new load starts; the flags are recomputed only on
			// a fresh start, and a running expansion shows the spinner until PLAYLIST_EXPANDED or
			// an error broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio92843_track_types, R.array.Audio92843_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio92843_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowService =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTint derive the control colors from the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog to fill; OK
	 * or cancel clears showingTrackInfo so the dialog is not restored after recreation. Cancelling
	 * the progress dialog stops a running fetch and removes the dialog, so the next showDialog
	 * builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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
	 * The share item is pinned as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set and is cached in refreshMenuItem so showRefreshAction can swap in
	 * the spinner; a spin requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Reloads the content ad into the same container used in onCreate once the delayed ad load
	 * fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the time blinker and cancels any track-info fetch with interruption, then drops the
	 * pending item and the service reference.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text preference order: the service's now-playing text plus the current item's URL when
	 * a track is loaded, else the playlist's current item through buildNowPlayingText, else the
	 * listening_to string with the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			AudioItem audioItem = null;
			String msgText = "";
			// The no_track placeholder is not shared as a title.
			if (audioService != null &&
					audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
					String nowPlayingStr = getString(R.string.listening_to, trackName);
					msgText = nowPlayingStr;
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (msgText.length() > 0) {
						msgText += " ";
					}
					msgText += audioItem.uri;
				}
			}
			else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				audioItem = playlist.getCurrentItem();
				msgText = buildNowPlayingText(audioItem);
			}

			if (msgText.length() == 0) {
				msgText = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also sees them after the mode
		// is set.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		// The scroll position is saved first so restoreListPosition can return to it when the
		// expanded list is shown again.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio92843");
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Persists the list position and current track so restoreListPosition can scroll back later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * DIALOG_TRACK_INFO fills the inflated view from the trackInfo fields;
	 * DIALOG_GETTING_TRACK_INFO starts the fetch each time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled while showingTrackInfo is false or the view was not inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				String text = trackInfoTitle;
				if (!(text != null && text.length() > 0)) {
					text = getString(R.string.track_has_no_title);
				}
				view.setText(text);
			}
			// Each optional section (artist, album, year, stream stats, description) has a
			// heading, a divider and a text; all three are shown only for a non-empty value and
			// set to GONE otherwise, so no empty heading remains.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			String artist = trackInfoArtist;
			if (artist != null && artist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(artist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			String album = trackInfoAlbum;
			if (album != null && album.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(album);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			String year = trackInfoYear;
			if (year != null && year.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(year);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			String shoutcast = trackInfoShoutcast;
			if (shoutcast != null && shoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(shoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			String description = trackInfoDescription;
			if (description != null && description.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(description);
					view.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out;
					// trackInfoScrollY is the offset saved across recreation, 0 for a fresh
					// dialog.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = gettingTrackInfo;
			// Without an item the dialog removal and the error toast are posted, so they run after
			// this prepare call returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio92843.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
			String url = item.uri;
			// Live streams are queried through StreamInfoTask2 unless this URL is the one that
			// last failed with NO_STATUS_PAGE or BAD_HTML; then the dialog opens at once with
			// empty info.
			if (item.type.isLiveStream()) {
				if (isNewBadPage(url) == true) {
					gettingTrackInfo = item;
					Downloader.DownloadListener liveInfoCallback = new Downloader.DownloadListener() {
						@Override
						public void onDownloaded(TrackInfo2 info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
							// Only these two error codes mark the URL as bad, so isNewBadPage
							// skips a retry for it; other errors leave lastBadUrl unchanged.
							if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
								lastBadUrl = url;
							}
						}
					};
					StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(liveInfoCallback);
					trackInfoTask = streamInfoTask2;
					streamInfoTask2.execute(new String[]{url});
				}
				else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else {
				gettingTrackInfo = item;
				// The dialog is shown first with empty info. When tags arrive, a second runnable
				// fills artist, album and year and recreates the dialog; both runnables go through
				// the same handler in order, so the blanking done by showTrackInfo's runnable
				// happens before the tags are written.
				TrackInfoCallback streamInfoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, TrackInfo2.empty());
						if (info != null) {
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
						}
					}
				};
				// Assets are opened relative to the playlist folder: folder music and url a.mp3
				// give music/a.mp3. If openFd throws, the pending state is cleared and the dialog
				// shows without tags.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoCallback);
					trackInfoTask = assetInfoTask;
					try {
						String location = url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !("".equals(folder))) {
							location = folder + "/" + location;
						}
						AssetFileDescriptor assetFD =
								getAssets().openFd(location);
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
					}
				}
				else {
					// Non-asset, non-live tracks read their tags through StreamInfoTask from the
					// URL.
					StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{url});
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu is prepared; a repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant continues with the stashed track index; a denial or cancelled request does nothing.
	 * The stash is reset to -1 afterwards in every case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, returning to the screen reconciles with the manager's status:
	 * EXPANDED re-runs the expansion, SAVED reloads with a one-day age limit, and other statuses
	 * leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio92843_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MILLISECS_PER_DAY);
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

	/**
	 * Marks that the activity is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror the restore block in onCreate. The dialog's scroll offset is read from the live
	 * view only while it is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService and AudioCacheService once per start; the connections fill audioService
	 * and audioCacheService asynchronously. The receivers are registered with
	 * LocalBroadcastManager, so only broadcasts sent inside this process reach them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// The START intent serves only as the bind target here; binding does not deliver it to the
		// service's onStartCommand.
		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
						broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						broadcastFilter);
			}
		}

		// Runs before the service connects, so the seek bar starts out disabled and reset; the
		// connection callback calls it again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, undoes a bind even while it is still pending, and unregisters the receivers.
	 * titleView and seekBar are cleared so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				Audio92843_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true || serviceBindRequested == true) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBindRequested = false;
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
		hideRefreshAction();
	}

	/**
	 * -1 means no swatch color, so the controls keep their background; applyToolbarTint also
	 * treats a tintColor of -1 as a request to derive colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int tintColor) {
		if (swatchBackgroundColor != -1) {
			toolbarColor = swatchBackgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect the service reference comes from the ServiceBinder's serviceRef and may be null.
	 * The lists are then reconciled: a matching non-empty service list replaces this one so both
	 * share one instance, an absent or empty service list is given this one, and a non-matching
	 * list leaves both as they are.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused session on this playlist starts the time blinker as soon as the screen
			// reconnects.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist resPlaylist = audioService.getPlaylist();
				if (resPlaylist != null && resPlaylist.size() != 0) {
					if (playlist.matches(resPlaylist) == true) {
						playlist = resPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(resPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Pending autoplay runs last, a specific track before the first-track request;
				// both flags are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the bound cache service at audio_cache.dat and requests a merge-and-delete of
			// Audio92843_cache.dat.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio92843_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Lowercases the fixed category, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The request code and track index are stashed first because the rationale dialog,
	 * onRequestPermissionsResult and the granted branch all read them. With storage permission
	 * already granted the sound is set at once and the stash cleared; otherwise a rationale dialog
	 * or a direct request follows, using requestCode so the result maps back to the sound type.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again
				// once the user accepts it.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// Positive asks for the permission with the stashed code; any other button
						// drops the stash.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio92843.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// requestCode values other than REQUEST_RINGTONE, REQUEST_NOTIFICATION and
			// REQUEST_ALARM start nothing here, though the stash is still cleared.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio. Each failed check shows a toast and stops; success sends the
	 * item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void startSetSoundService(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						String message = getString(
								R.string.unable_to_set_live_stream,
								soundTypeName);
						Toast toast = Toast.makeText(
								this,
								message,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					else if (isTelephonyAvailable() == false &&
							soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					Intent handleIntent =
							new Intent(this, SetRingtoneService.class);
					handleIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
					handleIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					handleIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(handleIntent);
				}
				else {
					Toast toast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					soundTypeName);
			Toast toast = Toast.makeText(
					this,
					message,
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; soundType must be TYPE_ALARM, TYPE_NOTIFICATION or
	 * TYPE_RINGTONE, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = R.string.notification_sound;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Returns true when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE; a
	 * device reporting PHONE_TYPE_NONE gets false, which hides the ringtone entry and refuses
	 * ringtone requests.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stashes the request and asks the user to open the write-settings screen for this package;
	 * the answer arrives in onActivityResult under REQUEST_SETTINGS. Declining or cancelling
	 * resets the stash to -1.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.obvavik.shelat"));
					startActivityForResult(intent, REQUEST_SETTINGS);
					break;
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * One click listener serves both buttons and switches on the button id it receives.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the playlist cursor, then looks the item up through the adapter, so nothing plays
	 * before refreshPlaylistView has attached one or while audioService is null. The play intent
	 * carries the track index; titleView is cleared so the next title update looks the view up
	 * again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent startPlayingIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startPlayingIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				startService(startPlayingIntent);
				titleView = null;
				// A service reference without an active binding, as after onServiceDisconnected,
				// is bound again; the connection callback then refreshes the seek bar.
				if (serviceBound == false) {
					serviceBindRequested = true;
					bindService(startPlayingIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Registers a playlist built only from id, source, modes and owner as the manager's current
	 * playlist, then starts EXPAND with the four resource array ids and the JSON filename.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result; the list comes back as
	 * PLAYLIST_EXPANDED in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio92843.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio92843_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio92843/playlist_35";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio92843_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio92843_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio92843_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio92843_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio92843_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio92843_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved position. Pending autoplay runs only when the service is stopped, or paused on
	 * another playlist, so current playback on this list is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio92843);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// autoPlayTrack is consumed here whether or not it played, so it fires once.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With neither autoplay request pending the method ends here.
				if (!autoPlayFirst) {
					return;
				}
				boolean playingThisPlaylist =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The intent carries only the filename; the playlist itself is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.obvavik.shelat.Audio92843.PlaylistManager.action.SAVE",
				null,
				this,
				Audio92843_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio92843_playlist.json");
		Audio92843_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON no older than maxAge ms; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.obvavik.shelat.Audio92843.PlaylistManager.action.LOAD",
				null,
				this,
				Audio92843_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio92843_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * With the menu item present the spinner layout is installed at once and refreshSpinning
	 * cleared; before the menu exists the flag is set instead, and onCreateOptionsMenu calls this
	 * again to install it.
	 */
	private void showRefreshAction() {
		boolean shouldSpin = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			shouldSpin = false;
		}
		refreshSpinning = shouldSpin;
	}

	/**
	 * Restores the plain refresh icon and clears the pending-spin flag.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * The seek bar is looked up on each call. It is enabled only while the service plays this
	 * playlist; then max is the duration, progress the position, and both time labels are
	 * formatted from them, with -1 shown as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service when no view is cached, no status
					// exists, or the status is still the no_track placeholder.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String posStr = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						posStr = TimeFormatter.format(position);
					}
					else {
						position = 0;
						seekBar.setProgress(position);
					}
					setCurrentTimeText(posStr);
					duration = audioService.getDuration();
					String totStr = "0:00";
					if (duration != -1) {
						totStr = TimeFormatter.format(duration);
					}
					setTotalTimeText(totStr);

					// Starts the once-a-second progress polling only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// programmatic setProgress calls arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the position and re-posts itself after 1000 ms while the service is playing; it stops
	 * once playback stops, the service reference is null, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores its name under
	 * REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at once. A null or
	 * empty toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service's list is shuffled separately only when hasSameOrder says it differs from the
	 * list just shuffled above. That avoids shuffling one shared instance twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			// Turning shuffle off only changes the mode field here; no reorder call is made for
			// SEQUENTIAL.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						shouldShuffle = false;
					}
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The mode name is stored under PLAYLIST_MODE, which loadSavedShuffleMode reads.
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF uses the plain repeat icon in dimColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain one, both in highlightColor. The last setColorFilter sets the final
	 * tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = dimColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = highlightColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				tintColor = highlightColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = dimColor;
				break;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only switches the tint to highlightColor; the
	 * other modes set the shuffle icon in dimColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tintColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = dimColor;
				break;
			case SHUFFLE:
				tintColor = highlightColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = dimColor;
				break;
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows pause only when the service reports playing and it is this playlist; otherwise play is
	 * shown. Views are looked up lazily and missing ones skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Modes live in this named file; list position and current track use getPreferences, a
	 * separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.obvavik.shelat.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode returns null only when getPrefs gives null; otherwise the stored name or
	 * OFF wins, so the playlist and service fallbacks apply just in that case.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			playlistMode = ShuffleMode.valueOf(modeName);
		}
		return playlistMode;
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the text rather than queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With tintColor -1 the highlight comes from the toolbar theme's primary text color, and keeps
	 * its previous value when no toolbar theme resolves; otherwise tintColor is used. dimColor is
	 * the theme's secondary text color with highlight as fallback. Highlight tints play, pause,
	 * prev, next and the texts; dim tints the shuffle and repeat indicators, which
	 * updateShuffleIcon and updateRepeatIcon later retint by mode.
	 */
	private void applyToolbarTint(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, toolbarThemeId);
				int colorPrimary = ThemeUtils.getPrimaryTextColor(themed);
				tintColor = colorPrimary;
				highlightColor = tintColor;
			}
		}
		else {
			highlightColor = tintColor;
		}
		dimColor = highlightColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context themed = ThemeUtils.getThemedContext(this, toolbarThemeId);
			dimColor = ThemeUtils.getSecondaryTextColor(themed, highlightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	// Hands the reloaded playlist to the service, keeping the service's current track
	// when it is already playing the same list.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The new list is adopted unchanged when the service's list equals the current
				// playlist; both callers assign playlist = newPlaylist first, so this compares
				// against the new list. A service list that neither equals nor matches it is left
				// alone and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only while it still points at the item
					// the service is actually on. Otherwise the new list is searched for that
					// item, then for its URL. If neither is found, the index stays -1 and isValidIndex
					// decides whether it is applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, a service index of -1 with the current item at position
							// 5 of the new list yields 5; if only the URL matches, indexOfUri
							// supplies the position.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list records the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Ignores broadcasts unless the service is playing this playlist. STATE_CHANGED drives
	 * buttons, seek bar, blinker and title, then redraws the rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else, including null.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the pause button and resets the bar and time label to 0:00
				// before audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and label, shows play, and blanks the title unless it is
				// the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar =
								(SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlinker();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing goes through updateSeekBar, which restarts the once-a-second polling.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					resetBlinker();
					break;
				// Paused makes the current time label blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION uses the same units as the duration set as the bar's max, and the
				// label is formatted from it.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a non-empty one is blanked while
				// the service is stopped and the title shows something other than the placeholder.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			}
			else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) &&
					"com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; a null message leaves the title as it is.
				String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet =
					"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!ringtoneSet) {
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both swap in the manager's current playlist, reapply the saved modes,
	 * merge it into the service and redraw. NOT_LOADED falls back to expanding from resources; an
	 * ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistLoaded =
					"com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean playlistNotLoaded =
					"com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			boolean expanded =
					"com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			boolean saved =
					"com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			boolean isError =
					"com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.ERROR".equals(action);
			if (playlistLoaded) {
				// Computed before playlist is replaced: true when the service has no list or its
				// list matches the one shown so far, in which case the service is handed the new
				// list after the merge.
				boolean playing =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio92843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is written back through savePlaylist; the expanded
					// branch skips this because expandPlaylist already passes
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if (playlistNotLoaded) {
				expandPlaylist();
			}
			else if (expanded) {
				boolean playing =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio92843_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to return.
				hideRefreshAction();
			}
			else if (saved) {
			}
			else if (isError) {
				String errorText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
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
	 * Stores the first fully visible row, falling back to 0 when none is, plus the player state
	 * and current track when a playlist exists. With row 12 the first fully visible, 12 is stored
	 * and restoreListPosition scrolls back to it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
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
	 * Reads back only listIndex, defaulting to 0; the player state and current track stored
	 * alongside are not read here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int visibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}
	}

	/**
	 * False while unbound or without a playlist; this gate decides whether controls and broadcasts
	 * address the service.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist =
				audioService != null &&
						playlist != null &&
						playlist.matches(audioService.getPlaylist());
		return thisPlaylist;
	}

	/**
	 * statusText is recorded even when the view is missing, so it can be saved and restored.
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
	 * Needs the current-time view; stops the blinking and forces the label visible so it is not
	 * left hidden mid-blink.
	 */
	private void resetBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, tracked by
	 * blinkVisible; the tick rate is set inside Blinker.
	 */
	private Blinker blinker =
			new Blinker(
					new Runnable() {
						@Override
						public void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility(
										blinkVisible ? View.VISIBLE : View.INVISIBLE);
								blinkVisible = !blinkVisible;
							}
						}
					});

	/**
	 * Clears the task and pending item at once so a later save does not record an unfinished
	 * fetch, then posts the UI work to the handler. Artist, album and year are blanked, the
	 * description comes from the item, and the dialog is shown with scroll reset to 0.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Info compared by reference with TrackInfo2.empty() leaves just the item
					// title. Otherwise title Station and song Song A give Station, two line
					// separators, then Song A; an empty song title leaves just Station.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String description = info.getSongTitle();
						trackInfoTitle = item.title;
						if (description.length() > 0) {
							trackInfoTitle += lineSeparator +
									lineSeparator + description;
						}
						// The stream statistics become five lines: status, current and unique
						// listeners, peak, max and bitrate.
						String onlineStr = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						// info.status 0 selects the offline string and any other value the online
						// one; the lines are joined with the platform line separator.
						trackInfoShoutcast = onlineStr + lineSeparator +
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(
										R.string.metadata_peak_listeners,
										info.peakListeners) +
								lineSeparator +
								getString(
										R.string.metadata_max_listeners,
										info.maxListeners) +
								lineSeparator +
								getString(
										R.string.metadata_bitrate,
										info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog, since onPrepareDialog fills
					// nothing while it is false.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadPage(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from the last one that failed; null counts as not new.
	 */
	private boolean isNewBadPage(String html) {
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise checks that the file
	 * at the service's path for that name exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null &&
				path != null && path.length() > 0 &&
				new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * Compares the primary external storage state with MEDIA_MOUNTED; a read-only mount gives
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so true is returned; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
				android.provider.Settings.System.canWrite(this) : true;
	}

	/**
	 * Title Song with album Best, artist Band and year 1999 gives Song (Best, Band, 1999); with
	 * only artist Band it gives Song (Band). When hasUrl is true the URI follows after a space.
	 * Without a title the text is the URI or empty. The result is wrapped in the listening_to
	 * string in every case.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			trackName = audioItem.title;
			if (trackName != null &&
					trackName.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += (", " + year);
						}
					}
					else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += (", " + year);
						}
					}
					else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (audioItem.hasUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
			}
			else {
				trackName = "";
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		String trackFormat = getString(R.string.listening_to, trackName);
		return trackFormat;
	}

	/**
	 * Dialog content written by showTrackInfo and the tag callback, read by onPrepareDialog, and
	 * saved and restored across recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null marks a pending fetch, is saved across recreation
	 * and makes onCreate treat the dialog as restoring.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last URL whose status fetch failed with NO_STATUS_PAGE or BAD_HTML; volatile so a write from
	 * any thread is seen by later reads.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays are turned into a playlist through the playlist manager rather
	 * than built directly in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cached by onCreateOptionsMenu; null when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spin was requested before the menu existed, and saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataTask pendingTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * -1 in both means no sound request is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	int appNameResId = -1;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * Control tints, replaced by applyToolbarTint.
	 */
	private int highlightColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;

	/**
	 * Set by the audio connection callback and cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;

	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * main looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track to play once the service connects, -1 for none; set only on a fresh launch from the
	 * AutoPlayTrack intent extra.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	private String statusText;
	private int toolbarColor;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Reconciles cache entries with this playlist on a background thread by reading the activity's
	 * fields; activity must be assigned before execute. onPostExecute redraws the list when an
	 * entry changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio92843 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean retval = false;
			if (playlist != null &&
					activity.audioCacheService != null) {
				// wifiConnected decides whether a file counts as downloaded; mobileConnected
				// decides whether queued downloads start.
				boolean wifiConnected = NetworkState.isWifi();
				boolean mobileConnected = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0;
							index < size && !isCancelled();
							index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry is marked not downloaded unless Wi-Fi is up and
								// its file still exists; an unpinned DOWNLOADED entry is re-marked
								// downloaded under those conditions and reset to NONE otherwise.
								// Off Wi-Fi, an unpinned DOWNLOADED entry becomes NONE and retval
								// turns true.
								if (cacheItem.pinned) {
									if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										retval = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(
												url, CacheItem.CacheState.NONE);
									}
									retval = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when online, if downloadable
								// and not live; playing or streaming entries that are not the
								// current track of this playlist are set to STOPPED.
								if (mobileConnected &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || currentTrack == false)) {
									activity.audioCacheService.setState(
											url, CacheItem.CacheState.STOPPED);
									retval = true;
								}
							}
							// The current track of this playlist gets STREAMING, PLAYING or PAUSED
							// from the service; a stopped service leaves its entry untouched.
							if (playingThisPlaylist && currentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(url, state);
								retval = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the pinned and downloaded reconciliation runs;
					// entries that need no change are skipped with continue.
					int size = activity.playlist.size();
					for (int index = 0;
							index < size && !isCancelled();
							index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									}
									else {
										activity.audioCacheService.setState(
												url, CacheItem.CacheState.NONE);
									}
								}
								retval = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return retval;
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			// Skipped when cancelled, so the cancel in onStop prevents a redraw after the screen
			// stops.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
