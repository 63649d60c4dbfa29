/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and an AudioCacheService for downloads. onCreate either builds the playlist at once from
 * resource arrays or asks Audio137057_PlaylistManager to load or expand it. Load and expand
 * results arrive through PlaylistManagerReceiver, which swaps in the new playlist, syncs it to the
 * player service and rebinds the adapter. onStart binds both services and registers local
 * receivers, and onStop saves, unbinds and unregisters, so every service call has to cope with a
 * missing service. Service state broadcasts drive the play and pause buttons, seek bar, title and
 * the blinking pause indicator, while context menu actions set sounds through a two-step
 * permission flow, share, manage downloads or fetch track info for a dialog.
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

public class Audio137057 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean controlsEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set when audioConnection connects and nulled only in onDestroy, so it can still refer to the
	 * service after unbinding; each use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from a connection until onServiceDisconnected or onStop. bindRequested
	 * stops onStart from binding again while a bind is pending, and playTrack sets it when it
	 * binds on its own.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set by cacheConnection. The download, cancel, rewind and delete actions call it directly
	 * when set and otherwise send an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private MetadataTask cacheWatcher;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and their handling in
	 * onContextItemSelected. shareInMenu decides whether the options menu pins share as an action
	 * or removes it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * -1 until onCreate resolves it; used to name the app in fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Replaced by applyToolbarTheme. primaryColor tints the player controls and the "on" state of
	 * the mode icons, and secondaryColor tints their "off" state.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Both return to -1 once the ringtone flow finishes, is declined or is cancelled. Both are
	 * saved across recreation, so a permission result that arrives afterwards still finds its
	 * item.
	 */
	private int pendingRequestCode = -1;     // requestCode from most recent permissions request
	private int pendingItemIndex = -1;       // item index from most recent permissions request
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask backgroundTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Reused by showToast, so a new message replaces the text of the one Toast instead of creating
	 * another.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * trackInfoView is the inflated layout of dialog 2. The trackInfo strings below hold what that
	 * dialog shows, and they are saved and restored so the dialog can be rebuilt after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. currentTask is that
	 * fetch, kept so cancelling the dialog or destroying the activity can cancel it.
	 */
	AudioItem pendingTrack;
	TrackInfoTask currentTask;
	/**
	 * The stream URL of the last info fetch that ended with NO_STATUS_PAGE or BAD_HTML. It is
	 * written from the fetch's error callback and compared in isNewFailure, so a repeat request
	 * for the same stream skips the network.
	 */
	volatile String lastFailureHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * refreshPending keeps the refresh item in the options menu. startProgressPending records that
	 * a refresh spinner was asked for before the menu item existed. statusText is the last title
	 * text and is compared against no_track in several places.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private int toolbarColor;

	/**
	 * autoPlayTrack is the track index from the launch intent, or -1 when there is none;
	 * autoPlayPending asks for track 0 instead. Both are used up once a playlist and the service
	 * are both available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the main
	 * thread, where the dialog and view updates must happen.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceRef, and the cast assumes the
			// AudioService binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so the UI first reflects whatever the
			// service already holds.
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so both share one current index and order. A
			// non-matching service playlist is left playing untouched, and an empty or missing one
			// receives ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Initialise the service playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launch intent wins over the generic autoplay of track
				// 0. Both fields are cleared so a later reconnection does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Set state of shuffle and repeat icons.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Runs on each connection, so both cache calls repeat every time onStart binds. The
			// shared cache file is selected before the activity-specific file is passed to
			// requestMergeAndDelete.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio137057_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// This is the only place cacheWatcher is cleared.
			cacheWatcher = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Shows the view when blinkVisible was true and then flips the flag, so successive
				// ticks alternate. stopBlinking restores VISIBLE after stopping.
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
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so it ends on pause or stop, and refreshPlayerUi starts it again. The progress value
	 * and the maximum set in refreshPlayerUi both come from the service, in the same units.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means unknown and shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String timeString = TimeFormatter.format(currentPosition);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						int interval = 1000; // 1 second
						seekBar.postDelayed(progressUpdater, interval);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio137057_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchSecondaryColor) {
		// -1 means no swatch colour, so the control bar keeps its layout background. The secondary
		// swatch goes on to applyToolbarTheme, where -1 means use the theme.
		if (swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchSecondaryColor);
	}

	/**
	 * primaryColor comes from the argument, or from the toolbar theme's primary text colour when
	 * the argument is -1; if the theme attribute does not resolve, the previous value stays.
	 * secondaryColor starts equal to primary and is replaced by the theme's secondary text colour
	 * derived from it. Play, pause, prev, next and the three text views take primaryColor, and the
	 * shuffle and repeat indicators take secondaryColor, the same tint the icon updaters use for
	 * their off state.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTrackTextView = (TextView)findViewById(R.id.track_title);
		if (currentTrackTextView != null) {
			currentTrackTextView.setTextColor(this.primaryColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.primaryColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Called when the item at position 'index' is clicked in the list.
	 * @param index index in list of selected item
	 */
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as -1 for no position, are ignored.
		if (index < 0) {
			return;
		}

		// playTrack sets the playlist's current index, then starts playback through the service
		// when it is available.
		playTrack(index);

		// record analytics on item being played
		String event = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
		// Logs a fixed category, action and label, not the event or activityTitle values computed
		// above.
		Analytics.logEvent("Audio", "Play", "Audio137057");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The menu group id encodes the action and the item id carries the playlist index, which
		// onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
		// alarm and 4 share.
		if (playlist == null) return;
		if ( ! playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone also needs a phone radio, matching the check in setRingtone.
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

	/**
	 * Method invoked when the an item in the menu has been selected.
	 * @param menuItem
	 *   The menu item that was selected.
	 * @return
	 *   Returns true to consume the event, false to allow normal event handling to continue.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item ids hold the playlist index, so -1 marks an item this class did not add, and it
		// goes to the base class.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Shows progress dialog 3; preparing that dialog in onPrepareDialog starts the fetch for
		// pendingTrack.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingTrack = item;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 11 to 19 are handled here too, besides the five added in onCreateItemContextMenu.
		switch(groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// The flow has two permission steps: first WRITE_SETTINGS, through the system
					// screen when it is missing, then storage in handlePermissionRequest. Group
					// ids 1 to 3 are reused as request codes so the result handlers know which
					// sound type to set.
					if (canWriteSettings()) {
						handlePermissionRequest(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
			}
			break;
	
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handlePermissionRequest(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
			}
			break;
	
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handlePermissionRequest(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
			}
			break;

			case 4: {
				// Share.
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = describeTrack(item);
							// Falls back to naming the app when the description comes out empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
			}
			break;

			// Builds a PLAY intent for AudioService carrying the track index, player type 0,
			// playlist id, manager prefix, an optional title and a PendingIntent that reloads the
			// playlist from its JSON file. It then gives the cache service a PendingIntent for
			// that intent to fire after the download.
			case 11: {
				// Download, then play.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. With
						// flags 0, an equal intent with the same request code would return the
						// existing PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						String title = item.title;
						Intent playIntent = new Intent(
							"com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio137057_PlaylistManager.getPrefix());
						if (title != null
								&& ! title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						Intent playlistIntent = Audio137057_PlaylistManager.createLoadIntent(
							this, "Audio137057_playlist.json");
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent autoplayPendingIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);
						// A null PendingIntent shows an error and leaves the switch; the method
						// still returns true.
						if (autoplayPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						// The bound service takes the request directly; otherwise the same request
						// goes out as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, autoplayPendingIntent);
						} else {
							Intent i = new Intent(
								"com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
							i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
							i.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
							startService(i);
						}

						// record analytics on item being played
						String event = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio137057");
					}
				}
			}
			break;

			case 12: {
				// Download.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent i = new Intent(
								"com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
							i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(i);
						} else {
							audioCacheService.download(item.uri);
						}
					}
				}
			}
			break;

			case 13: {
				// Cancel pending download.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			}
			break;

			case 14:
			case 15: {
				// Play.
				playTrack(index);

				// record analytics on item being played
				String event = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio137057");
			}
			break;

			case 16:
				// Pause.
				if (audioService != null && playlist != null) {
					// Acts only when the service holds this playlist and the row is its current
					// track, so pausing any other row does nothing. Stop follows the same rule.
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			case 17:
				// Stop.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
	
			case 18:
				// Rewind.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							Intent i = new Intent(
									"com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
							startService(i);
						} else {
							audioCacheService.deleteDownload(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group consumes the event, even when its feature flag was off and nothing
		// ran.
		return true;
	}

	/**
	 * Second ringtone step. The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later. With storage granted, the sound is set at once
	 * and the fields are cleared. Otherwise the request goes to the system, after a rationale
	 * dialog when Android asks for one, and the result returns with the same code 1 to 3.
	 */
	private void handlePermissionRequest(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// Will be cleared if any required permission is denied.
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Requests with pendingRequestCode, which was set above to
									// this call's code.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio137057.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is granted.
			switch (requestCode) {
				// Code 1 sets the ringtone, 2 the notification sound and 3 the alarm. Other codes
				// set nothing but still clear the pending fields.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Opens the system screen that grants WRITE_SETTINGS for this package. It returns through
	 * onActivityResult with code 50, where the permission is checked again because that screen
	 * reports no grant result.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.shelat"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Continues to the storage step only if a request is still pending; for
					// example, code 1 for item 4 calls handlePermissionRequest(1, 4).
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						handlePermissionRequest(pendingRequestCode, pendingItemIndex);
					}
				} else {
					// Permission not granted.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The item comes from pendingItemIndex, not from the result. grantResults can be empty
		// when the request is interrupted, which counts as a denial here.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared on every path, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by which. Dismissing with back
		// or an outside touch goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Method invoked when the activity creates for the first time.
	 * If we have a playlist manager, call it to load or create
	 * the playlist as necessary. Else if no playlist manager
	 * is available just load the preset items (resources).
	 * @param savedInstanceState
	 *   If the activity has been previously destroyed and then
	 *   recreated, this should contain the data it most recently
	 *   supplied in onSaveInstanceState().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs in order: inflate the player controls, wire the buttons, set up the list, restore
		// saved state, obtain the playlist from resources or through the playlist manager, then
		// apply theme colours.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio137057_activity_title);

		// Insert the 'now playing' controls for music player.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
		// wired here.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Other methods call recyclerView.getAdapter() without a null check, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// savedTrackInfo becomes true when a track info dialog was showing, or a fetch was under
		// way, when the state was saved.
		boolean savedTrackInfo = false;
		if (savedInstanceState != null) {
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedTrackInfo = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastFailureHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				savedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			// The launch intent's track is honoured only on a fresh start, so recreation after
			// rotation does not start it again.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager service is idle, an expandable playlist is requested from it and arrives
		// later through PlaylistManagerReceiver; otherwise the playlist is built here from four
		// resource arrays with the saved modes. If the manager is already busy, nothing is started
		// and its pending broadcast supplies the playlist.
		if ( ! Audio137057_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or expanding. We can force loading or expanding.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio137057_track_types, R.array.Audio137057_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// If we are showing the dialog we shalt not expand.
				boolean maxAgeIsZero = (showingTrackInfo || savedTrackInfo);
				// For example, showingTrackInfo true gives 0L, and otherwise 86400000L is sent.
				long maxPlaylistAgeMillis = maxAgeIsZero ? 0L : DateUtils.DAY_IN_MILLIS;    // default: 24 hours
				loadPlaylist(maxPlaylistAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same id that expandPlaylist gives its builder.
				builder.id = "Audio137057/playlist_91";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this,
						R.array.Audio137057_track_files,
						R.array.Audio137057_track_titles,
						R.array.Audio137057_track_descriptions,
						R.array.Audio137057_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getEffectiveShuffleMode();
				loaded.repeatMode = getEffectiveRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio137057_track_types, R.array.Audio137057_track_files);
				// On a fresh start the refresh item follows expandability; after recreation the
				// restored values stand.
				refreshPending = playlistExpandable;
			}
			if (Audio137057_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies swatch colours.
		applyToolbarTheme(-1);
	}

	/**
	 * Share is pinned as an action when shareInMenu is set, and removed otherwise. The refresh
	 * item stays only when refreshPending; it is kept in refreshMenuItem so showRefreshMenu can
	 * attach a spinner, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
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
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Items left unconsumed fall through to the base class at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;
				break;
			}
			case R.id.refresh:
				// The list position is saved first so restoreListPosition can scroll back after
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				// Record analytics on a user-selected refresh.
				String event = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio137057");

				consumed = true;
				break;

			case R.id.share: {
				// Share what we are currently listening to.
				String text = "";
				if (audioService != null
						&& audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null
							&& title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null
							&& playingItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					// Allow share no matter what is going on.
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				consumed = true;
				break;
			}
			// The shuffle cases leave consumed false, so the base class also sees the item; the
			// repeat cases consume only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				// Consumed even when no service is bound.
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Missing keys default to SEQUENTIAL here and to OFF for repeat mode, and an unknown stored
	 * name makes valueOf throw. null is returned only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	/**
	 * The stored preference wins. The playlist, the service and then SEQUENTIAL are tried in turn
	 * only when loadSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Uses the same fallback chain as the shuffle mode, ending at OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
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

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling ours first. The
	 * service's list is shuffled only when hasSameOrder reports that it differs from ours. The
	 * mode is then saved with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the list.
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
				boolean shuffleNeeded = true;
				if (playlist != null) {
					shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffleNeeded) {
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
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode reaches the service through setRepeatMode rather than through its playlist, and
	 * is then stored like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing state counts only if the service is on this playlist, so playback started from
		// another list shows the play button. When both buttons exist, exactly one is visible
		// afterwards.
		if (playing) {
			playing = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int filter;
			// SEQUENTIAL resets the icon and uses the secondary, off tint; SHUFFLE keeps the icon
			// and uses the primary tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filter = secondaryColor;
					break;
				case SHUFFLE:
					filter = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int filter;
			// OFF shows the repeat icon with the off tint. ONE_TRACK shows the repeat-one icon and
			// ALL_TRACKS the repeat icon, both with the primary tint.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filter = secondaryColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filter = primaryColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filter = primaryColor;
					break;

				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat settings.
		return getSharedPreferences("com.obvavik.shelat.AudioActivity",
								Context.MODE_PRIVATE);
	}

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

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		switch (viewId) {
			case R.id.play:
				if (audioService == null) {
					break;
				}
				// The play button hands the whole playlist to the service and plays its current
				// index, or 0 without a playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playIndex);
				playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				// record analytics on item being played
				String event = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio137057");
				break;

			case R.id.pause: {
				if (audioService == null) {
					break;
				}
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				break;
			}

			case R.id.stop: {
				if (audioService == null) {
					break;
				}
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				break;
			}

			case R.id.prev:
				// With the service on this playlist, prev and next go to the service; otherwise
				// only the local current index moves and the list redraws, and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(
							audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, and
				// shows a toast.
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				String toastText;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, toastText);
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastText);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastText);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastText);
						break;
				}
				break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the collected track info. Dialog 3 is the progress dialog, and preparing
		// it starts the fetch.
		switch (id) {
			case 2:
				// Each optional section shows its heading, divider and text only when its string
				// is non-empty; otherwise all three are hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String t = trackInfoTitle;
						if (t == null || t.length() == 0) {
							t = getString(R.string.track_has_no_title);
						}
						title.setText(t);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posted so the scroll applies after the dialog is laid out.
							// trackInfoScrollY is the position saved in onSaveInstanceState, or 0.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable(){
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
							descriptionText.setVisibility(View.GONE);
						}
					}
					return;
				}
				break;

			case 3: {
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Live streams query their status page with StreamInfoTask2, unless this URL
					// is the last one that failed, in which case empty info is shown at once.
					if (track.type.isLiveStream()) {
						if (isNewFailure(track.uri)) {
							pendingTrack = track;
							StreamInfoTask2 task =
								new StreamInfoTask2(new Downloader.DownloadListener() {
									@Override
									public void onDownloaded(TrackInfo2 trackInfo) {
										showTrackInfo(track, trackInfo);
									}

									@Override
									public void onError(String url, int code) {
										// Only these two codes mark the URL as failed, so other
										// errors allow a retry.
										if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
											lastFailureHtml = url;
										}
									}
								});
							currentTask = task;
							task.execute(new String[]{track.uri});
							return;
						}
						showTrackInfo(track, TrackInfo2.empty());
						return;
					}

					pendingTrack = track;
					// Non-stream tracks first show the dialog with empty info, then fill in
					// artist, album and year.
					TrackInfoCallback trackInfoListener =
						new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(track, TrackInfo2.empty());
								if (trackInfo != null) {
									// Runs after showTrackInfo's runnable, which empties these fields
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoArtist = trackInfo.artist;
											trackInfoAlbum = trackInfo.album;
											trackInfoYear = trackInfo.year;
											removeDialog(2);
											showDialog(2);
										}
									});
								}
							}
						};
					// Asset tracks are opened under the playlist folder when one is set; for
					// example, folder "music" and uri "a.mp3" open "music/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						currentTask = task;

						try {
							String fullPathUrl = track.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetUrl = fullPathUrl;
							if (assetFolder != null && ! "".equals(assetFolder)) {
								assetUrl = assetFolder + "/" + fullPathUrl;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, TrackInfo2.empty());
									}
								});
							}
							return;
						}
					}
					// Any other track goes to StreamInfoTask by URI.
					StreamInfoTask task = new StreamInfoTask(trackInfoListener);
					currentTask = task;
					task.execute(new String[]{track.uri});
					return;
				}
				// With no pending track, the progress dialog is removed and an error is shown.
				// This is posted so the removal happens after this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio137057.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}

			default:
			break;
		}
	}

	private String describeTrack(AudioItem selectedItem) {
		// Builds "title (artist, album, year)", leaving out missing parts, and leaving out the
		// parentheses when all three are missing, then appends the URL when hasUrl. For example,
		// title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". Without
		// a title the URI alone is used. The result is wrapped in the listening_to string, with an
		// empty description for a null item.
		String description = "";
		String summary;
		if (selectedItem != null) {
			if (selectedItem.title != null
				&& selectedItem.title.length() > 0) {
				String trackName = selectedItem.title;
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description = trackName + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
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
					description = trackName;
				}
				if (selectedItem.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += selectedItem.uri;
				}
			} else if (selectedItem.uri != null
				&& selectedItem.uri.length() > 0) {
				description = selectedItem.uri;
			}
		}
		summary = getString(R.string.listening_to, description);
		return summary;
	}

	/**
	 * Shows the dialog with the track information on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Cleared before the post, so onSaveInstanceState no longer saves this track as a pending
		// fetch.
		currentTask = null;
		pendingTrack = null;

		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Closes the progress dialog before dialog 2 opens.
				removeDialog(3);

				String trackName;
				String shoutcastInfo = "";

				// The comparison uses ==, so only null or the object that TrackInfo2.empty()
				// returns counts as no stream info.
				if (info == null || info == TrackInfo2.empty()) {
					trackName = item.title;
				} else {
					String newline = System.getProperty("line.separator");
					boolean hasTrackName = info.getSongTitle().length() > 0;

					if (hasTrackName) {
						// Stream info puts two line separators and the current song title below
						// the track title.
						trackName = item.title + newline + newline
							+ info.getSongTitle();
					} else {
						trackName = item.title;
					}

					// Lists online or offline (a non-zero status means online), then current and
					// unique listeners, peak, maximum and bitrate, one per line.
					shoutcastInfo = getString(
						info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newline
						+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
						+ newline
						+ getString(R.string.metadata_peak_listeners,
							info.peakListeners)
						+ newline
						+ getString(R.string.metadata_max_listeners,
							info.maxListeners)
						+ newline
						+ getString(R.string.metadata_bitrate,
							info.bitrate);
				}

				trackInfoTitle = trackName;
				// These resets are why TrackInfoCallback posts its artist, album and year after
				// this runnable.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = shoutcastInfo;
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(2);

				isNewFailure(item.uri);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the effective modes; any repeat mode other than
		// ONE_TRACK and ALL_TRACKS ticks off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int selectedId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on;
				MenuItem shuffleSelected =
					shuffleSubMenu.findItem(selectedId);
				if (shuffleSelected !=  null) {
					shuffleSelected.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (effectiveRepeatMode) {
					default:
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatSelected =
					repeatSubMenu.findItem(selectedId);
				if (repeatSelected !=  null) {
					repeatSelected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// The view is kept for onPrepareDialog and onSaveInstanceState. Closing with OK or
				// cancel clears showingTrackInfo so the dialog is not restored.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
				// builds a new one; with no task running, the dialog is only dismissed.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
				dialog = pd;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private boolean isNewFailure(String html) {
		// False for null, otherwise true unless the URL equals lastFailureHtml. For example, with
		// "u1" stored, "u1" gives false and "u2" gives true.
		boolean isNew = html != null;

		if (isNew) {
			isNew = !html.equals(lastFailureHtml);
		}

		return isNew;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// See onCreate for restoration of control states.
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored each time the screen leaves the foreground.
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react here. EXPANDED status expands again, SAVED reloads with
		// a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus savedState = Audio137057_PlaylistManager.readStatus(this);
			if (savedState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (savedState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds both services once per start, registers the three local receivers, then draws the
		// player from whatever is known. The bind passes player type 0 regardless of playerType.
		playerType = PodcastPreferences.getPlayerType(this);
		if ( ! serviceBound && ! bindRequested) {
			bindRequested = true;
			// Connect to audio player service.
			Intent bindIntent = new Intent(
				"com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive information notices from Audio Service.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Receive information notices from Set Ringtone Service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receive information notices from Playlist Manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding.
		if (playlistExpandable
				&& ! Audio137057_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// Clean up player service.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so these views are looked up again after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		// Stops the blinker and any running info fetch before the base class tears down.
		blinker.stop();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastFailureHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the key
		// is absent and onCreate uses 0.
		if (showingTrackInfo
				&& trackInfoView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Sends maxAgeMillis as the MAX_AGE_MILLISECS extra. The answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
		Intent i = new Intent(
			"com.obvavik.shelat.Audio137057.PlaylistManager.action.LOAD", null, this, Audio137057_PlaylistManager.class);
		String filename = "Audio137057_playlist.json";
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private void expandPlaylist() {
		Intent i = new Intent(
			"com.obvavik.shelat.Audio137057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137057_PlaylistManager.class);
		// Seeds the manager's shared current playlist with an empty playlist carrying the id,
		// modes and owner. It then sends the resource array ids to expand from and asks for a save
		// after expanding. The spinner stays until PLAYLIST_EXPANDED, or an ERROR with
		// ERROR_EXPANDING.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio137057/playlist_91";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio137057_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137057_track_files);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137057_track_titles);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137057_track_descriptions);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137057_track_types);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137057_playlist.json");
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// Show the refresh progress indicator in the action bar.
		// Remove when we hear back from Playlist Manager Service.
		showRefreshMenu();
	}

	private void savePlaylist() {
		Intent i = new Intent(
			"com.obvavik.shelat.Audio137057.PlaylistManager.action.SAVE", null, this, Audio137057_PlaylistManager.class);
		String filename = "Audio137057_playlist.json";
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		// The playlist goes through the manager's static current playlist, the same slot that load
		// and expand results are read from.
		Audio137057_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as click and context menu listener;
		// later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137057));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay runs when the service is stopped, or paused on another playlist, since &&
			// binds before ||. For example, when paused on this same playlist nothing plays, but
			// autoPlayTrack is still cleared. With no service yet, both autoplay fields wait for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Restores the list scroll position saved in saveListState().
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, when no row is fully visible, is saved as row 0. The player state name and
			// current index are stored alongside, with commit writing synchronously.
			if (position == -1) {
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

	// Hands the given playlist to the service, keeping the track the service is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Playlist.prepare runs first. When the service's playlist differs from ours but matches
		// the new one, the index is the service's current index if its item is the one playing;
		// otherwise the playing item is found in the new list, first by item and then by URI. An
		// invalid index leaves the current index unchanged, the service's state is copied over,
		// and a non-matching service playlist returns early and keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showRefreshMenu() {
		// Without a menu item yet, the spinner is deferred through startProgressPending, which
		// onCreateOptionsMenu checks and which survives recreation.
		boolean needToInvoke = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needToInvoke = false;
		}
		startProgressPending = needToInvoke;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressPending = false;
	}

	private void setTitleText(String title) {
		// Remembered for saving and for the no_track comparisons.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// throws.
		String typeName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		// Counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
		// TelephonyManager also counts as yes.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for this setting, so it counts as granted.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist is present, the index is
		// valid, the item is not null, it is not a live stream, and a phone radio exists for
		// ringtones. Items that pass go to SetRingtoneService with the folder and type. An invalid
		// index leaves item null and shows the error.
		if ( isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				int index = position;
				boolean canGetItem = playlist.isValidIndex(index);
				if (canGetItem) {
					item = playlist.getItem(index);
					if (item != null) {
						if (item.type.isLiveStream()) {
							String typeName = getRingtoneTypeName(ringtoneType);
							Toast.makeText(
								this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
							return;
						}
						if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				if (item != null) {
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private void refreshPlayerUi() {
		// Has two states: idle when there is no service or a different playlist, with a disabled
		// bar, zero times and the no_track title; and active otherwise. The seekBar field is
		// looked up afresh on each call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null
						|| ! isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the now-playing text only when the title view is
					// not cached yet, no status is set, or it reads no_track; playTrack clears
					// titleView to force this.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTitleText(nowPlaying);
					}
					int currentPosition = audioService.getPosition();
					String timeString = "0:00";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					int totalDuration = audioService.getDuration();
					timeString = "0:00";
					if (totalDuration != -1) {
						timeString = TimeFormatter.format(totalDuration);
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on every refresh. A user drag seeks only while the service is on this
				// playlist, but the time label follows the thumb regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist that matches ours, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops only once the time view has been found, and forces it visible so a blink does not
		// leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasCachedFile(String fileName) {
		// False without a service or a file name; otherwise checks whether a file exists at the
		// service's path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private void playTrack(int index) {
		// The local current index moves first, even when nothing plays. The track is taken from
		// the adapter, and without the adapter, item or service only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackRef = adapter != null ? adapter.getItem(index) : null;

		if (trackRef != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Cleared so refreshPlayerUi replaces the title with the now-playing text.
			titleView = null;
			// When not yet bound, binds with the play intent and leaves the UI update to
			// onServiceConnected.
			if (! serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Reconciles the cache state of each playlist item off the main thread and returns whether any
	 * changed; onPostExecute redraws the list when something changed and the task was not
	 * cancelled. It works through the activity field, which must refer to the host before
	 * execution.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio137057 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			boolean dirty = false;

			if (playlist != null && activity.audioCacheService != null) {
				// networkAvailable holds the Wi-Fi check and autoCacheAllowed the online check.
				boolean networkAvailable = NetworkState.isWifi();
				boolean autoCacheAllowed = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean inPlaylist =
						activity.playlist.matches(activity.audioService.getPlaylist());
					// Outside this playlist, the comparison is against AudioItem.empty().
					AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String trackUrl = playlistItem.uri;
							boolean isCurrent = playlistItem.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(trackUrl)) {
								CacheItem item = activity.audioCacheService.getItem(trackUrl);
								// Pinned items stay marked downloaded only with Wi-Fi and the file
								// present. Unpinned DOWNLOADED items are confirmed, or reset to
								// NONE, by the same test.
								if (item.pinned) {
									if (!(networkAvailable && activity.hasCachedFile(item.fileName))) {
										activity.audioCacheService.setDownloaded(trackUrl, false);
										dirty = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}

								// state comes from the item fetched before the updates above.
								// QUEUED items start downloading when online, downloadable and not
								// a live stream; PLAYING or STREAMING items that are not the
								// service's current track become STOPPED.
								CacheItem.CacheState state = item.state;
								if (autoCacheAllowed && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable()
											&& ! playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!inPlaylist || !isCurrent)) {
									activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED when paused, and unchanged otherwise.
							if (inPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(trackUrl, newState);
								dirty = true;
							}
						}
					}
				} else {
					// Without the service, only the downloaded marks are reconciled.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String trackUrl = playlistItem.uri;
							if (activity.audioCacheService.hasItem(trackUrl)) {
								CacheItem item = activity.audioCacheService.getItem(trackUrl);
								if (item.pinned) {
									if (networkAvailable && activity.hasCachedFile(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(trackUrl, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAvailable && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// This is the Boolean that doInBackground returned.
			Boolean dirty = (Boolean) result;

			if (! isCancelled() && dirty && activity.recyclerView != null) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this activity's playlist.
			if ( ! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						// Preparing shows the pause button and resets progress before playback
						// starts.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already reads no_track.
						if (statusText != null
								&& ! statusText.equals(Audio137057.this.getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						// A full refresh restarts the once-a-second progress updater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Redraws the rows so their playback markers follow the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0.
					int currentPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					String timeString = TimeFormatter.format(currentPosition);
					setCurrentTime(timeString);
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, any other title is blanked instead.
				if (nowPlaying == null
						|| nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Whether to push the playlist to the service is decided before playlist is replaced:
			// only when a service exists and holds either no playlist or one matching ours.
			boolean loaded = "com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio137057_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Saved modes override those stored with the loaded list. The list is then
					// synced to the service, rebound to the adapter and saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
				return;
			}
			if ("com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded results follow the load path without a save, since expandPlaylist
				// already asked the manager for one, and end the spinner.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio137057_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshMenu();
				return;
			}
			// PLAYLIST_SAVED needs nothing; only ERROR reaches the status check, and
			// ERROR_EXPANDING ends the spinner. valueOf throws on an unknown status name.
			if (!"com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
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
}
