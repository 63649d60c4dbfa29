/*
 * Activity that shows one playlist of audio tracks and controls playback through a bound audio
 * service, with a second bound service that tracks per-track cache state. onCreate builds the
 * playlist straight from resource arrays, or, when the playlist is expandable, asks the playlist
 * manager service to load or expand it and waits for its broadcasts. onStart binds both services
 * and registers local broadcast receivers, and onStop undoes all of it. When the audio service
 * connects, its playlist and ours are reconciled and any pending auto-play runs. Service
 * broadcasts then keep the seek bar, times, title and play/pause buttons current. Ringtone,
 * notification and alarm requests pass through the write-settings and storage permission steps,
 * and pendingPermRequest and pendingPermRequestCode carry the chosen action and track across
 * dialogs, results and recreation.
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

public class Audio93342 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private int toolbarColor; // color of the top music control bar
	/**
	 * Resource id of the app name, where -1 means not resolved yet; onCreate resolves it once, and
	 * the share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * A single Toast reused by showToast, so that quick successive messages replace the text on
	 * screen instead of queuing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * Context-menu group of the pending sound request (1 ringtone, 2 notification, 3 alarm), also
	 * used as the runtime-permission request code; -1 means nothing is pending. It is saved and
	 * restored with the instance state.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Despite its name, this holds the playlist index of the track the pending sound request is
	 * for, or -1 when none is pending.
	 */
	private int pendingPermRequestCode = -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Text last passed to setTitle, kept even when the title view is missing. Several handlers
	 * compare it with the no_track string to decide whether the shown title may be replaced or
	 * cleared.
	 */
	private String statusText;

	// the following context menu options are enabled
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide both whether the context menu offers the entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// the following options menu items are enabled
	private boolean shareActionEnabled = true;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
	 * and it is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand; this
	 * picks the load/expand path over building the list in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Vertical scroll of the track-info dialog, read in onSaveInstanceState and reapplied in
	 * onPrepareDialog so that rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown by the track-info dialog (id 2). They are filled by showTrackInfo and by
	 * the tag callback, and they are saved with the instance state so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info the progress dialog (id 3) is fetching. If it is non-null when the state is
	 * saved, onCreate treats the progress dialog as showing after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. It is cancelled by onDestroy and by cancelling the progress dialog, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	private MetadataTask dialogTask;

	// Stream track info is only fetched for URIs that differ from this one.
	volatile String lastBadHtml;

	/**
	 * Null until audioConnection connects, and set back to null in onDestroy, which is why nearly
	 * every use first checks for null.
	 */
	private AudioService audioService;
	/**
	 * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it,
	 * and it decides whether the dialog's scroll is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound becomes true only once the connection callback runs. bindRequested covers the
	 * time before that, so onStart does not bind twice and onStop still unbinds a binding that is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, and -1 means none. Both
	 * values are consumed once, either when the service connects or in refreshPlaylistView,
	 * whichever first has a playlist and a service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * Non-null only between onStart and onStop; onStop uses the null check to unregister each
	 * receiver exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set true when a non-configuration instance is retained, and reset to false on every onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed, so that
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean progressWhenReady;
	private SeekBar seekBar;
	private CacheSyncTask cacheTask;
	/**
	 * cacheBound and cacheService are set when cacheConnection connects; onStop clears cacheBound
	 * when it unbinds.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Next visibility for the blinking current-time field; the blinker flips it on each tick.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * While playback is paused, the blinker's runnable alternately shows and hides the
	 * current-time view. stopBlinking stops it and forces the view back to VISIBLE.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Connection to the cache service. On connect it keeps the service instance, switches the
	 * service to the shared cache file, and asks it to merge in and delete this activity's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get
			// the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Point the cache service to the shared cache file and merge in
			// this activity's own cache file
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio93342_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The dialog task is dropped along with the binding.
			dialogTask = null;
		}
	};
	/**
	 * Connection to the audio service. On connect it refreshes the player bar, starts blinking if
	 * the service is paused on our playlist, and reconciles playlists so that both sides share one
	 * instance where they match. It then runs any pending auto-play and redraws the shuffle and
	 * repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get
			// the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before playlist reconciliation so the seek bar and title already
			// reflect the service state that was just obtained.
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// If the player is paused, blink the current time field
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					// Get a reference to the service's current playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// If the service doesn't have a playlist yet, share
						// ours
						audioService.setPlaylist(playlist);
						// When our playlist is handed over or adopted, the service's start
						// position is set to 0 and auto-resume is turned off.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						// If the service's playlist is the same as ours, use
						// the service's instance
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// Refresh the RecyclerView since the playlist has
							// changed
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A specific track from the launch intent wins over playing track zero. Each
					// flag is cleared after use, so a later reconnect does not start playback
					// again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						// The track auto-play supersedes playing track zero
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			// Refresh the shuffle mode and repeat mode indicators
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Screen rotation read in onCreate; -1 until then or if no display is available.
	 */
	private int rotation = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array resource.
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Progress tick: it copies the service position into the seek bar and the current-time text,
	 * and reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop. A position of -1 sets the seek bar to -1 and the text to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int msec = audioService.getPosition();
				if (msec != -1) {
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				} else {
					seekBar.setProgress(msec);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. The info-task callbacks use it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting colors, replaced by applyToolbarTheme in onCreate and again whenever the toolbar
	 * swatch arrives.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/*
	 * ACTIVITY LIFECYCLE METHODS
	 */

	@Override
	protected void setContentView() {
		// Main layout holding the player-controls stub, the recycler, the ad container and the
		// seek bar.
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creation order matters: controls are inflated before their listeners are attached, the
		// recycler gets its layout manager before any playlist is shown, and saved state is read
		// before choosing how to obtain the playlist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio93342_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set button listeners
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

		// Create the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// If we changed orientation or got killed and recreated, recover the
		// previous state of the dialog
		boolean dialogIsShowing = false;
		// Every key read here must match the key written in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			pendingPermRequest = savedInstanceState.getInt("PendingPermRequest", -1);
			pendingPermRequestCode = savedInstanceState.getInt("PendingPermRequestCode", -1);
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means the progress dialog was up; the framework re-shows it
			// and onPrepareDialog restarts the fetch.
			dialogIsShowing = pendingItem != null ? true : false;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored player-bar title is shown straight away, before any service broadcast
			// arrives.
			if (statusText != null) {
				setTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on first creation, so a rotation or restore
			// does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Start loading the playlist or expanding it, unless the playlist
		// manager is already busy with it.
		if (!Audio93342_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio93342_track_types,
					R.array.Audio93342_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A dialog that was showing forces a max age of 0; otherwise a saved playlist up
				// to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is requested. The manager answers
				// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(dialogIsShowing || showingTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Create the playlist from the base resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio93342/playlist_41";
				builder = builder.fromResources(this,
						R.array.Audio93342_track_files,
						R.array.Audio93342_track_titles,
						R.array.Audio93342_track_descriptions,
						R.array.Audio93342_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes the expandable flag; after
			// recreation the saved flags are kept. A running expansion gets its refresh spinner
			// back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio93342_track_types,
						R.array.Audio93342_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio93342_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Remember the current screen rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the theme to the various non-toolbar UI elements
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the options menu. The share item is either pinned to the toolbar with its icon or
	 * removed, and the refresh item exists only while refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh animation requested while the menu did not exist yet is started now that
			// the item is present.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Clearing the field stops startRefreshAnimation from touching an item that was
			// removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Teardown: stops the blink loop and cancels any info fetch, so that no callback later writes
	 * into a destroyed activity's dialog state.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93342_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls bar color untouched, but the text color is still
		// applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Managed dialogs: id 2 is the track-info view and id 3 is the indeterminate progress shown
	 * while info is fetched. Both are filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the fetch and removes dialog 3, so it
					// is not restored after the activity is recreated.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						Audio93342.this.removeDialog(3);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// For each of artist, album, year, shoutcast and description, an empty or null value
			// hides the heading, the divider line and the text together. For example,
			// trackInfoArtist "" sets artist_heading, artist_line and artist_text to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// An empty title falls back to the track_has_no_title string instead of
						// hiding the row.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				final ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; before layout, scrollTo would be clamped to zero.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Live streams use StreamInfoTask2 for status-page data. Other items use AssetInfoTask
			// for bundled assets or StreamInfoTask for URIs, and every path ends in showTrackInfo.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml is not fetched again and is shown with
					// empty info straight away.
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener listener = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only "no status page" and "bad HTML" errors record the URL, so a
								// later request for that stream skips the fetch.
								if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					// showTrackInfo posts a runnable that blanks artist, album and year. The tag
					// runnable is posted to the same handler afterwards, so it runs second and its
					// values survive; removeDialog plus showDialog then rebuilds dialog 2 with
					// them.
					TrackInfoCallback listener = new TrackInfoCallback() {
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
										removeDialog(2);
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. For example,
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(
												Audio93342.this,
												item.uri,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// The progress dialog was shown without an item (for example after state loss), so
				// it is dismissed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio93342.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Handles toolbar items. Each case sets handled, and the superclass sees the item only when
	 * handled is false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so that the rebuilt list can scroll back
			// to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio93342");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat changes need a playlist; without one the item is left to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String shareText = "";
			// Share text prefers the service's now-playing text, wrapped in the listening_to
			// string, plus the URI of a remote current item. Without a service track, it describes
			// the playlist's current item. If the text is still empty, it names the app.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			// Both shuffle entries report false, so super.onOptionsItemSelected also receives them
			// after the mode has been set.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// Stop goes through startService with the service's stop action rather than a direct
			// method call.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				boolean shuffle = resolveShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				menuItem = subMenu.findItem(shuffle ? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				// OFF is the default check, so any mode not listed in the switch shows as off.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 50 is the write-settings screen opened by requestSettingsPermission. If writing
		// is now allowed, the stored group and track continue to the storage-permission step;
		// otherwise the pending request is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermRequestCode != -1) {
					handleStoragePermission(pendingPermRequest,
							pendingPermRequestCode);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermRequestCode = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the pendingPermRequest values passed to requestPermissions, and
		// the track index comes from pendingPermRequestCode. An empty grantResults array means the
		// user cancelled.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermRequestCode,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// The pending request is cleared after any result, granted or not, so a stale track index
		// cannot be reused.
		pendingPermRequest = -1;
		pendingPermRequestCode = -1;
	}

	@Override
	public void onPause() {
		// Save the current position of the list view
		super.onPause();
		// The scroll position and the playlist's player state and current track are written to
		// preferences each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// If the expandable playlist exists, check to see if it needs to be
		// updated
		super.onRestart();
		// Back from being stopped with an expandable list: the manager's stored status decides
		// whether to expand again or reload the saved list, with the same one-day max age used in
		// onCreate.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio93342_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the state that onCreate reads back. pendingItem is stored only when present, so
		// its absence on restore means no progress dialog was up.
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermRequest", pendingPermRequest);
		outState.putInt("PendingPermRequestCode", pendingPermRequestCode);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is visible; otherwise the previous
		// trackInfoScrollY value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service, with a start action and player type 0, and the cache service
	 * together. bindRequested guards both, so a start that follows a stop without a completed
	 * connection does not bind twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START",
						null, this, AudioService.class);
				serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
		}

		// Receive intents from the Audio Service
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

		// Receive intents from the SetRingtone Service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receive intents from the Playlist Manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the player bar from whatever service state is available now; the connection
		// callback refreshes it again once the service is bound.
		refreshPlayerUi();
	}

	/**
	 * Mirror of onStart. It saves an expandable playlist unless the manager is mid-save or
	 * mid-expand, cancels cache syncing, unbinds both services, and unregisters all three
	 * receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Don't save the playlist if we're in the middle of saving
			// or expanding it!
			if (!Audio93342_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop the cache syncing task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is checked as well as serviceBound so that a binding still waiting for its
		// callback is released too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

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

		// The title view and seek bar are dropped so the next refresh looks them up again from the
		// current layout.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/*
	 * PUBLIC CLASSES
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts about a playlist other than ours are ignored entirely. STATE_CHANGED updates
		 * the buttons, blinking and title and then redraws the list rows; POSITION_CHANGED moves
		 * the seek bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or is not a PlaybackState constant
				// name, so the service must send the exact constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// Preparing resets the seek bar and time to zero and shows the pause button before
				// any audio starts.
				case Preparing:
					if (audioService != null) {
						setTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlinking();
					// Reset the seek bar and current time fields
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPause(true);
					stopBlinking();
					break;

				// Paused starts blinking the current time; Playing and Preparing stop it again.
				case Paused:
					updatePlayPause(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPause(false);

					stopBlinking();
					// On stop the title is cleared unless it already shows the no-track text,
					// which is left in place.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTitle("");
					}
					break;
				}

				// Every state change redraws the rows, so per-track indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int msec = intent.getIntExtra(
							"com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				}
				return;
			}

			if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				String title = text;
				// Empty now-playing text becomes the no_track string. Non-empty text arriving
				// while the service is stopped blanks the title instead, unless the title already
				// reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
					title = text;
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTitle(title);
				return;
			}

			if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String text = intent
						.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				// Service errors replace the player-bar title with the message when one is
				// supplied.
				if (text != null) {
					setTitle(text);
				}
			}
		}
	}

	/**
	 * Registered and unregistered together with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Nothing is done for these broadcasts
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist-manager results. A loaded or expanded list replaces ours, keeps the
	 * current shuffle and repeat modes, and is pushed to the service. NOT_LOADED starts an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember whether the service was using our playlist before
				// it was replaced
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches(playlist));
				// Modes are resolved before the playlist reference changes, so the new list
				// inherits the user's current choice and not whatever the manager stored.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// Get the updated playlist from the manager
				Playlist pl = Audio93342_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					// Only the loaded path saves the playlist here; the expand request already
					// asks the manager to save after expanding.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// If the player is paused, blink the current time field
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// If the playlist wasn't loaded, expand it
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Remember whether the service was using our playlist before
				// it was replaced
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// Get the updated playlist from the manager
				Playlist pl = Audio93342_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.obvavik.shelat.Audio93342.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					// Only ERROR_EXPANDING has an effect: it ends the refresh animation.
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Declared without any handling.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * INTERNAL CLASSES
	 */

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Background pass that brings each playlist item's cache entry up to date with disk,
		 * network and player state. Every read goes through this activity reference, which must be
		 * set before execute. The result is true if any entry changed.
		 */
		Audio93342 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Run through all items and bring their cache states up to
				// date
				boolean keepAll = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isOnline();
				boolean updated = false;
				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in as the
					// current track, so isSameTrack matches nothing.
					AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService
							.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked per item, so onStop's cancel stops the loop at
						// the next track.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentTrack);

						// Make sure that the track is in the proper cache
						// state
						if (activity.cacheService.hasItem(url)) {
							CacheItem cache = activity.cacheService
									.getItem(url);
							// A pinned entry stays pinned only if Wi-Fi is up and its named file
							// exists; otherwise it is marked not downloaded. For example, a pinned
							// file checked over cellular is unpinned.
							if (cache.pinned) {
								// The item is locked - make sure that its file
								// still exists
								File file;
								boolean valid = keepAll
										&& activity.cacheService != null
										&& cache.fileName != null
										&& cache.fileName.length() > 0;
								if (valid) {
									file = new File(
											activity.cacheService
													.getPath(cache.fileName));
									valid = file.exists();
								}
								if (!valid) {
									activity.cacheService
											.setDownloaded(
													url, false);
									updated = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// The item is downloaded but not locked - lock
								// it if its file exists, otherwise reset it
								File file;
								boolean valid = keepAll
										&& activity.cacheService != null
										&& cache.fileName != null
										&& cache.fileName.length() > 0;
								if (valid) {
									file = new File(
											activity.cacheService
													.getPath(cache.fileName));
									valid = file.exists();
								}
								if (valid) {
									activity.cacheService
											.setDownloaded(
													url, true);
								} else {
									activity.cacheService
											.setState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// The state comes from the CacheItem fetched above for this URL.
							CacheItem.CacheState state = cache.state;
							if (downloadAllowed
									&& state == CacheItem.CacheState.QUEUED) {
								// Start downloading queued tracks
								if (item.isDownloadable()
										&& !item.type.isLiveStream()) {
									activity.cacheService
											.download(item.uri);
								}
							} else {
								// Tracks that aren't the current one can't be
								// playing or streaming
								if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingCurrentPlaylist
											|| !isCurrentTrack) {
										activity.cacheService
												.setState(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

						}

						// If we're playing the current track from this
						// playlist, set it to its current state
						if (isPlayingCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService
									.isPlaying()) {
								if (activity.audioService
										.isStreaming()) {
									activity.cacheService
											.setState(url, CacheItem.CacheState.STREAMING);
									updated = true;
								} else {
									activity.cacheService
											.setState(url, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							} else if (activity.audioService
									.isPaused()) {
								activity.cacheService
										.setState(url, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem cache = activity.cacheService
									.getItem(url);
							if (cache.pinned) {
								// The item is locked - make sure that its file
								// still exists
								File file;
								boolean valid = keepAll
										&& activity.cacheService != null
										&& cache.fileName != null
										&& cache.fileName.length() > 0;
								if (valid) {
									file = new File(
											activity.cacheService
													.getPath(cache.fileName));
									valid = file.exists();
								}
								if (!valid) {
									activity.cacheService
											.setDownloaded(
													url, false);
									updated = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// The item is downloaded but not locked - lock
								// it if its file exists, otherwise reset it
								File file;
								boolean valid = keepAll
										&& activity.cacheService != null
										&& cache.fileName != null
										&& cache.fileName.length() > 0;
								if (valid) {
									file = new File(
											activity.cacheService
													.getPath(cache.fileName));
									valid = file.exists();
								}
								if (valid) {
									activity.cacheService
											.setDownloaded(
													url, true);
								} else {
									activity.cacheService
											.setState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
				result = updated;
			} else {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing changed, or the task was cancelled: the list is not redrawn.
			if (isCancelled() || !result.booleanValue()) {
				return;
			}

			// If we did anything, refresh the playlist
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * PRIVATE METHODS
	 */

	/**
	 * Sets the colors of the music control buttons, the time and title texts
	 * and the shuffle and repeat indicators.
	 *
	 * @param themeColor
	 *            - the color to use, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarTheme(int themeColor) {
		// With -1, the accent becomes the toolbar theme's primary text color if that theme
		// resolves; otherwise the previous accent is kept. The tint is the theme's secondary text
		// color derived from the accent, or the accent itself when no theme resolves.
		if (themeColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				this.accentColor = themeColor;
			}
		} else {
			this.accentColor = themeColor;
		}

		this.tintColor = this.accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
					this.accentColor);
		}

		// Set the colors for the player button glyphs
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Colour the shuffle and repeat indicators
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the tint color; the indicator methods switch them to the
		// accent when active.
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Starts the service that sets a track of the playlist as a ringtone,
	 * notification sound or alarm sound.
	 *
	 * @param trackNum
	 *            - the track number of the audio item in playlist that is to be
	 *            set as a ringtone or sound
	 * @param soundType
	 *            - one of {@link RingtoneManager#TYPE_RINGTONE},
	 *            {@link RingtoneManager#TYPE_NOTIFICATION} or
	 *            {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setAsSound(int trackNum, int soundType) {
		// Checks run in this order: external storage, playlist, valid index, not a live stream,
		// and for ringtones a phone radio. The first failure shows a toast and stops. For example,
		// a notification sound on a device without a phone radio still passes.
		if (!isExternalStorageMounted()) {
			Toast toast = Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
							getTypeLabel(soundType)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		Playlist pl = playlist;
		if (pl == null) {
			Toast toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		AudioItem item;
		item = null;
		if (pl.isValidIndex(trackNum)) {
			item = pl.getItem(trackNum);
		}
		if (item == null) {
			Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// Live streams can't be set as a sound
		if (item.type.isLiveStream()) {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// Ringtones can only be set on devices with a phone radio
		if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast toast = Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// The item, the playlist folder and the sound type go to SetRingtoneService, whose
		// broadcasts arrive at SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", pl.folder);
		intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);

	}

	private void showTrackInfo(final AudioItem item,
							   final TrackInfo2 data) {
		// Task state is cleared straight away on the calling thread; the dialog work is posted to
		// the handler because fetch callbacks may come from other threads.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// data is compared by reference with TrackInfo2.empty(). Otherwise the title
					// gets the song title after a blank line, for example "Radio" and "Song" give
					// "Radio", an empty line and "Song", and the status block lists online state,
					// listener counts and bitrate.
					if (data != null && data != TrackInfo2.empty()) {
						String lineBreak = System.getProperty("line.separator");
						trackInfoTitle = data.getSongTitle().length() > 0 ? item.title
								+ lineBreak + lineBreak + data.getSongTitle()
								: item.title;
						String status = getString(data.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineBreak
								+ getString(R.string.metadata_current_listeners,
								data.currentListeners, data.uniqueListeners)
								+ lineBreak
								+ getString(R.string.metadata_peak_listeners,
								data.peakListeners)
								+ lineBreak
								+ getString(R.string.metadata_max_listeners, data.maxListeners)
								+ lineBreak
								+ getString(R.string.metadata_bitrate, data.bitrate);
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared; onTrackInfo sets a tagged track's
					// afterwards. The description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected if it plays the same playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Keeps the service on the new playlist without losing its place. A service list that
		// differs from our current one and does not match the new one is left alone. Otherwise the
		// service's current track is found in the new list, first by item and then by URI, and
		// selected there if the index is valid.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int serviceTrackNum = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item being
					// played; otherwise the index is searched for.
					if (serviceTrackNum == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(serviceTrackNum),
									audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceTrackNum = newPlaylist.indexOf(serviceTrack);
							if (serviceTrackNum == -1) {
								serviceTrackNum = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							serviceTrackNum = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackNum)) {
						newPlaylist.setCurrentIndex(serviceTrackNum);
					}
				}
				// The new list also records the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. The manager's
	 * current playlist is first reset to an empty one with the same id, modes and owner class. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio93342.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio93342_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio93342/playlist_41";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio93342_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio93342_track_files);
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio93342_track_titles);
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio93342_track_descriptions);
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio93342_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio93342_playlist.json");
		// The manager is told to save the expanded list to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * True for any non-null URI other than the last one that had no usable status page; a null URI
	 * gives false.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shuffle and repeat preferences live in a shared file named for the audio activity in
	 * general, not in this activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because readRepeatPref supplies OFF when the key is missing, the
	 * playlist, service and OFF fallbacks apply only if no preferences object is returned.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = readRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as resolveRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = readShufflePref();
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
	 * A stored name that is not a RepeatMode constant makes valueOf throw an
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge as the maximum age in
	 * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.obvavik.shelat.Audio93342.PlaylistManager.action.LOAD", null,
				this, Audio93342_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio93342_playlist.json");
		intent.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio93342.PlaylistManager.action.SAVE", null,
				this, Audio93342_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio93342_playlist.json");
		// The manager saves whatever its current playlist is, so ours is installed first.
		Audio93342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreListPosition() {
		// Uses this activity's private preferences, separate from the shared shuffle and repeat
		// file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (for example an empty or unlaid list) is stored as 0. commit writes
			// synchronously before onPause returns.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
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
	 * Applies the mode to our playlist and to the service's. With SHUFFLE, our list is shuffled,
	 * and the service's list is shuffled only when there is no local list or hasSameOrder reports
	 * a different order. The mode is then saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !pl.hasSameOrder(playlist) : true) {
					pl.shuffle();
				}
			}

		}

		updateShuffleIndicator(mode);

		// Save the new shuffle mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service, our playlist, the indicator and the REPEAT_MODE preference are all updated, so
	 * resolveRepeatMode returns the new value afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the new repeat mode in preferences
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
	 * SEQUENTIAL resets the icon and uses the tint color; SHUFFLE keeps the icon and uses the
	 * accent, so the color alone marks shuffle as active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			// The colorPrimary filter set here is replaced by the SRC_IN accent filter applied
			// after the switch.
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True only when the service exists and its playlist matches ours; buttons, receivers and
	 * seeking all use this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The same listener serves both buttons, so callers tell OK from Cancel by the which argument;
	 * back-press dismissal goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Null or empty text is ignored.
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
	 * Creates the adapter on first use or swaps in the current playlist, then restores the saved
	 * scroll. Pending auto-play runs only if the service is stopped, or paused on another
	 * playlist; the flags are cleared even when nothing plays.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio93342));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Play the track if the service is stopped, or paused on
				// another playlist
				boolean isCurrentPlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService
						.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				// The track auto-play supersedes playing track zero
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				// Play the track if the service is stopped, or paused on
				// another playlist
				boolean isCurrentPlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService
						.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Selects the track, hands our playlist to the service, and starts it with the play action and
	 * TRACK_INDEX. The item is looked up through the adapter, so nothing plays before an adapter
	 * exists.
	 */
	private void playTrack(int trackNum) {
		Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(trackNum);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNum)
				: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNum);
			startService(intent);
			// Look the title view up again on the next update
			titleView = null;
			// Bind to the service if not already bound
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasCellular() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
		// returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
	 * callers must pass one of the three RingtoneManager constants.
	 */
	private String getTypeLabel(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Stores the group and track, then checks storage write permission. If it is granted, the
	 * matching setAsSound runs now and the pending state is cleared. If not, a rationale dialog or
	 * a direct request follows, using the group as request code, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void handleStoragePermission(int type, int trackNum) {
		pendingPermRequest = type;
		pendingPermRequestCode = trackNum;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio93342.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermRequest = -1;
									pendingPermRequestCode = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermRequest = -1;
							pendingPermRequestCode = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingPermRequest);
			}
		} else {
			switch (pendingPermRequest) {
			case 1:
				setAsSound(pendingPermRequestCode, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingPermRequestCode,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingPermRequestCode, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermRequest = -1;
			pendingPermRequestCode = -1;
		}
	}

	/**
	 * Confirms with the user, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult picks the stored group and track up again. Declining or
	 * cancelling clears them.
	 */
	private void requestSettingsPermission(final int type, final int trackNum) {
		pendingPermRequest = type;
		pendingPermRequestCode = trackNum;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.obvavik.shelat"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequest = -1;
							pendingPermRequestCode = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermRequestCode = -1;
					}
				});
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so later comparisons still see the
	 * latest text.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Returns a summary description of an audio item for display to the user.
	 *
	 * @param item
	 *            - the audio item whose track info is to be returned
	 * @return the title and description of the item
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
		// for remote items, and wraps the result in the listening_to string. For example, title
		// "Song", album "A", no artist and year "2001" give "Song (A, 2001)". With no title, the
		// URI is used.
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String performer = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasPerformer = performer != null
						&& performer.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasPerformer || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasPerformer) {
							title += ", " + performer;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += ", " + year;
						}
					} else if (hasPerformer) {
						title += performer;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				trackInfo = title;
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in progressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// The action view is removed and any remembered request is dropped.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Draws the player bar from the service. When the service is missing or on another playlist,
	 * everything resets to zero and no_track. Otherwise the seek bar's maximum is set to the
	 * duration, position and times are filled in, a progress tick is scheduled while playing, and
	 * seeking is enabled.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
		if ((audioService == null) || !isPlayingCurrentPlaylist) {
			// If the UI doesn't match the service's playlist, just set
			// everything to the defaults
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitle(getString(R.string.no_track));
			stopBlinking();

			// Notify the adapter that the data set changed
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				seekBar.setMax(audioService.getDuration());

				// The now-playing text replaces the title only if the title view must be looked up
				// again or the title is unset or reads no_track.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTitle(audioService.getNowPlayingText());
				}

				int msec = audioService.getPosition();
				if (msec != -1) {
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				msec = audioService.getDuration();
				if (msec != -1) {
					setTotalTime(TimeFormatter.format(msec));
				} else {
					setTotalTime("0:00");
				}

				// And if it's playing, start the progress update
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {
							// Only user drags seek, and only while the service plays our playlist;
							// the time label follows the thumb in either case.
							if (fromUser) {
								if (audioService == null) {
									return;
								}
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
			updatePlayPause(audioService.isPlaying());
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Blinking is stopped only once the time view has been looked up, so the view can be
			// forced back to VISIBLE.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlayPause(boolean visible) {
		// The pause button shows only if the caller says playing and the service is on our
		// playlist; otherwise play shows.
		boolean showIndicator = visible && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showIndicator ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showIndicator ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/*
	 * EVENT HANDLERS
	 */

	@Override
	public void onClick(View view) {
		// Transport and indicator buttons. Play, pause and stop go to the service by intent. Prev
		// and next use the service when it plays our list, and otherwise only move our list's
		// selection. Shuffle toggles, and repeat cycles through its three modes.
		if (view == null) {
			return;
		}
		int viewID = view.getId();

		if (viewID == R.id.play) {
			// Start the playback service using the current list of tracks
			// and the activity's current track position in the list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Play starts at our list's current index, or 0 when there is no playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio93342");
			}
			return;
		}
		if (viewID == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (viewID == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (viewID == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			return;
		}
		if (viewID == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			return;
		}
		if (viewID == R.id.indicator_shuffle) {
			String toast = null;
			// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
			Playlist.ShuffleMode mode = resolveShuffleMode();
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (mode == newMode) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on);
			} else {
				toast = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, toast);
			return;
		}
		if (viewID == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = resolveRepeatMode();

			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (mode) {
			case ALL_TRACKS:
				// If repeat all is on, turn it off
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				// If repeat current song is on, turn it on for all songs
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				// If repeat is off, turn it on for current song
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			return;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio93342");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id picks the action and the item id carries the track position, so
		// onContextItemSelected can find the track without other state.
		Playlist pl = playlist;
		if (pl == null || !pl.isValidIndex(position)) {
			return;
		}
		AudioItem item = pl.getItem(position);

		// The group IDs select the action, the item IDs identify the track.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && hasCellular()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Dispatches on the menu group, with the item id as track index. Groups 1 to 3 run the
		// permission chain for the sound type, 4 shares, and 6 opens track info. Groups 11 to 19
		// cover download, play, pause, stop, progress reset and delete.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			// The write-settings grant comes first; only once it is held does the storage
			// permission step run.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
			}
			break;

		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem audioItem = pl.getItem(itemId);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Setting pendingItem before showDialog(3) is required, because onPrepareDialog reads it
		// to start the fetch.
		case 6: {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem audioItem = pl.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		case 11: {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem audioItem = pl.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Separate request codes from IdGenerator keep these PendingIntents from being
					// matched to earlier ones built from an equal intent.
					int serviceRequestCode = IdGenerator.next();
					String title = audioItem.title;
					Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
							Audio93342_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio93342_PlaylistManager
							.createLoadIntent(this, "Audio93342_playlist.json");
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadPlaylistIntent, 0));
					PendingIntent serviceIntent = PendingIntent
							.getService(this,
									serviceRequestCode, playIntent, 0);
					if (serviceIntent != null) {
						// A bound cache service is called directly; otherwise the same download is
						// sent as a DOWNLOAD intent, with autoplay and the play PendingIntent as
						// extras.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false,
									true, serviceIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.obvavik.shelat.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.obvavik.shelat.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.obvavik.shelat.extra.AUTOPLAY_INTENT",
									serviceIntent);
							this.startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio93342");
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;
		}

		case 12: {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem audioItem = pl.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.obvavik.shelat.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra(
								"com.obvavik.shelat.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			break;
		}

		case 13: {
			Playlist pl = playlist;
			// Cancelling needs the bound cache service; without it nothing happens.
			if (pl != null && cacheService != null) {
				AudioItem audioItem = pl.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio93342");
			break;

		case 16: {
			// Pause, and stop below, apply only when the service plays our list and this row is
			// its current track.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case 17: {
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case 18: {
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				// For the current track, the player seeks to zero and the cached progress is
				// cleared. For any other track only the cached progress is cleared, and the rows
				// are redrawn if anything was reset.
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					cleared = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					cleared = true;
				}
				if (cleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		case 19: {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem audioItem = pl.getItem(itemId);
				if (audioItem != null) {
					// Deletes through the bound service, or with a DELETE intent when the service
					// is not bound.
					if (cacheService != null) {
						cacheService.deleteDownload(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.obvavik.shelat.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.obvavik.shelat.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		// Every listed group reports true, even when its feature flag made it do nothing.
		return true;
	}

}
