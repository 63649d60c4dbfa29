/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and shows seek, time and shuffle/repeat controls. The playlist is either
 * built at once from resource arrays or, when those arrays are expandable, loaded, expanded and
 * saved by Audio141925_PlaylistManager, which hands the result back through a static shared slot
 * and a local broadcast. onCreate builds the UI and starts loading, onStart binds the playback and
 * cache services and registers three local receivers, and onStop saves the playlist and undoes all
 * of that. A long-press menu per track opens a track-info dialog filled by background tasks,
 * shares a track, or sets it as ringtone, notification or alarm sound after a write-settings grant
 * and then a storage grant. Shuffle and repeat choices are persisted in a named preferences file
 * and pushed to both the local and the service playlists.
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
 * Acts as its own click, item-click and context-menu listener, so every control and list row
 * routes back into onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio141925 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Remembers which sound action (REQUEST_RINGTONES, REQUEST_NOTIFICATIONS or REQUEST_ALARMS)
	 * and which playlist position are waiting on a permission grant; -1 in either means nothing is
	 * pending. Both survive recreation through the instance-state bundle and are reset after each
	 * grant flow ends.
	 */
	private int						pendingRequestCode = -1;
	private int						pendingRequestArg = -1;

	protected RecyclerView			recyclerView;
	private Playlist				playlist;

	/**
	 * Ids for the managed dialogs: the progress dialog (3) starts the info fetch in
	 * onPrepareDialog, and the result dialog (2) is filled from the trackInfo fields once the
	 * fetch finishes.
	 */
	private final static int		ID_SHOW_TRACK_INFO_DIALOG = 2;
	private final static int		ID_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Replaced from PodcastPreferences on every onStart, so the initial value only holds until the
	 * first start.
	 */
	private PlayerType				playerType = PlayerType.STREAM;
	private static boolean			defaultFlag = true;
	/**
	 * -1 until onCreate looks up the app name resource; the share actions use it for their
	 * fallback text.
	 */
	int								appNameResId = -1;
	private int						toolbarColor;

	private String					statusText;

	// Manager helper, used to check if parent activity is reachable
	private static ParentChecker	parentChecker = new ParentChecker();

	/**
	 * Set from the binders in the two ServiceConnection callbacks; stays null until the playback
	 * connection completes.
	 */
	private AudioService			audioService;
	private AudioCacheService		cacheService;
	private boolean					serviceBound = false;
	/**
	 * True from the moment bindService is requested until onStop, so a second onStart before the
	 * connection arrives does not bind again.
	 */
	private boolean					serviceBinding = false;
	private boolean					cacheBound;
	private AudioServiceReceiver	serviceReceiver;
	private SetRingtoneReceiver		ringtoneReceiver;

	/**
	 * Switches for the per-track context menu; each gates both adding its entry and acting on it
	 * in onContextItemSelected.
	 */
	private boolean					ringtoneEnabled = true;
	private boolean					notificationEnabled = true;
	private boolean					alarmEnabled = true;
	private boolean					shareEnabled = true;
	private boolean					shareMenuEnabled = true;

	private PlaylistManagerReceiver	playlistReceiver;

	/**
	 * The toolbar refresh item whose action view is swapped for a spinner; null when the menu has
	 * not been built yet or when the refresh action was removed.
	 */
	private MenuItem				refreshItem;
	/**
	 * needRefresh decides whether the refresh action is kept in the menu; progressPending records
	 * a spinner request made before refreshItem existed so onCreateOptionsMenu can replay it.
	 */
	private boolean					needRefresh;
	private boolean					playlistExpandable;
	private boolean					autoPlayPending;
	private boolean					progressPending;

	// Set while the activity is being retained across a configuration change
	private boolean					retainedInstance;

	protected LinearLayoutManager	layoutManager;

	private LocalBroadcastManager	broadcastManager;

	private boolean					blinkState = false;

	// Last URL for which no track info could be read, so it isn't requested again
	volatile String					lastBadHtml;

	private final Handler			handler = new Handler();

	/**
	 * autoPlayTrack is the track index from the launching intent, read only on a fresh creation;
	 * -1 means no auto-play, and it is cleared once refreshList or onServiceConnected acts on it.
	 */
	private int						rotation = -1;
	private int						autoPlayTrack = -1;

	// For getting track info
	private MetadataTask			pendingInfoTask;
	/**
	 * The trackInfo strings and scroll offset feed the info dialog and are saved and restored with
	 * the instance state, so the dialog can be rebuilt after recreation.
	 */
	TrackInfoTask					infoTask;
	boolean							showingTrackInfo;
	AudioItem						pendingItem;
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	String							trackInfoShoutcast;
	String							trackInfoDescription;
	int								trackInfoScrollY;
	private View					trackInfoView;

	/**
	 * Codes 1 to 3 double as runtime-permission request codes and as pendingRequestCode values; 50
	 * is the request code for the system write-settings screen in onActivityResult.
	 */
	private static final int		REQUEST_RINGTONES = 1;
	private static final int		REQUEST_NOTIFICATIONS = 2;
	private static final int		REQUEST_ALARMS = 3;
	private static final int		REQUEST_PERMISSION = 50;

	/**
	 * Context-menu group ids for cache and playback actions, dispatched on in
	 * onContextItemSelected; the item id of each entry carries the playlist position.
	 */
	private static final int		PLAY_FROM_CACHE_ITEM = 11;
	private static final int		DOWNLOAD_AND_CACHE_ITEM = 12;
	private static final int		REMOVE_FROM_CACHE_ITEM = 13;
	private static final int		REPLAY_ITEM = 14;
	private static final int		CONTINUE_ITEM = 15;
	private static final int		PAUSE_ITEM = 16;
	private static final int		STOP_ITEM = 17;
	private static final int		RESET_POSITION_ITEM = 18;
	private static final int		DELETE_FROM_CACHE_ITEM = 19;

	/**
	 * Group ids for the entries onCreateItemContextMenu adds; each entry is added with its group
	 * as the action and the row position as its item id.
	 */
	private static final int		EXPAND_CONTEXT_MENU = 6;
	private static final int		RINGTONE_CONTEXT_MENU = 1;
	private static final int		NOTIFICATION_CONTEXT_MENU = 2;
	private static final int		ALARM_CONTEXT_MENU = 3;
	private static final int		SHARE_CONTEXT_MENU = 4;

	/**
	 * Starting tints, replaced by applyThemeColors from onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int						activeColor = -536870913;
	private int						inactiveColor = -536870913;

	private ImageButton				playButton;
	private ImageButton				pauseButton;

	private TextView				trackTitleView;
	private SeekBar					seekBar;
	private TextView				currentTimeView;
	private TextView				totalTimeView;

	private CacheSyncTask			cacheTask;

	/**
	 * A single Toast kept so repeated shuffle or repeat toggles update one message instead of
	 * queueing several.
	 */
	private Toast					toast = null;

	// Main
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Main
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Builds the control panel and list, restores saved state, then starts loading the
		// playlist; the order matters because the loading branch reads showingTrackInfo and the
		// restored track-info flag.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio141925_activity_title);

		////////////////////
		// Initialize the UI
		////////////////////

		{
			ViewStub		stub;
			// Inflates the music controls in place of the stub; with View.NO_ID the inflated root
			// keeps the id from its own layout, and the stub is hidden if nothing was inflated.
			stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				if (stub.inflate() == null)
					stub.setVisibility(View.GONE);
			}
		}

		{
			// Play and pause buttons are kept in fields because updatePlayPauseButtons toggles
			// their visibility; the other buttons only need a click listener.
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
		}

		{
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
		}

		{
			ImageButton		button;

			button = (ImageButton)findViewById(R.id.prev);
			if (button != null)
				button.setOnClickListener(this);
		}

		{
			ImageButton		button;

			button = (ImageButton)findViewById(R.id.next);
			if (button != null)
				button.setOnClickListener(this);
		}

		{
			ImageButton		button;

			button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null)
				button.setOnClickListener(this);
		}

		{
			ImageButton		button;

			button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null)
				button.setOnClickListener(this);
		}

		{
			// The list uses a linear layout manager that saveListState and restoreScrollPosition
			// later query and scroll.
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		/////////////////////
		// Initialize members
		/////////////////////

		// Restore state
		boolean			gettingTrackerInfo = false;

		// Restores everything onSaveInstanceState stored; the keys must match the ones written
		// there character for character.
		if (savedInstanceState != null) {
			pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Either a visible info dialog or a restored pendingItem marks track info as in
			// progress, which later makes the playlist load ask for a maximum age of 0.
			gettingTrackerInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackerInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight into the title view so the panel shows
			// it before the service reconnects.
			if (statusText != null)
				setStatusText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		{
			Intent		intent;

			intent = getIntent();
			if (intent != null) {
				// Only a fresh creation honours AutoPlayTrack, so rotating the screen does not
				// restart a track.
				autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		// Cleared here; refreshList and onServiceConnected only start track 0 when this is set.
		autoPlayPending = false;

		// Load the list of files, either from resources
		// or from the playlist manager

		if (!Audio141925_PlaylistManager.isLoading(this)) {

			// With expandable track arrays the playlist comes from the manager service; otherwise
			// it is built right here from the resource arrays and shown without waiting.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio141925_track_types,
				R.array.Audio141925_track_files);

			if (playlistExpandable) {

				needRefresh = true;

				// A normal launch passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the age limit;
				// when track info was being shown or fetched it passes 0 instead.
				long	maxAge = (!showingTrackInfo && !gettingTrackerInfo ? DateUtils.DAY_IN_MILLIS : 0L);

				loadPlaylist(maxAge);

			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same playlist id as expandPlaylist, so both ways of building the list
				// produce playlists with one identity.
				builder.id = "Audio141925/playlist_94";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
					this,
					R.array.Audio141925_track_files,
					R.array.Audio141925_track_titles,
					R.array.Audio141925_track_descriptions,
					R.array.Audio141925_track_types);
				// Shuffle and repeat come from getShuffleMode and getRepeatMode, so persisted
				// preferences apply to the first list built.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				// Installs the adapter for the built playlist and runs the auto-play checks in
				// refreshList.
				refreshList();

			}

		} else {

			// When the manager is already loading, its broadcast will deliver the playlist; on a
			// fresh creation the expandable flag is worked out here, otherwise the restored value
			// is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio141925_track_types,
					R.array.Audio141925_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion already running gets its spinner back; since the menu does not exist
			// yet, startRefreshAnimation only records progressPending.
			if (Audio141925_PlaylistManager.isExpanding(this))
				startRefreshAnimation();

		}

		///////////////////
		// Final preparation
		///////////////////

		// Enable volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Other miscellaneous items
		{
			LinearLayout	layout;

			layout = (LinearLayout)findViewById(R.id.contentAdLayout);
			// Places the content ad in the layout slot; onDelayedAdLoad repeats this for delayed
			// ads.
			AdManager.loadContentAd(this, layout);
		}

		{
			Display		display;

			// Records the display rotation at creation.
			display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
				rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(-1);

	}

	/**
	 * From API 23 writing system settings needs an explicit user grant that
	 * Settings.System.canWrite reports; older versions are treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * Handles the return from the write-settings screen. Example: long-pressing row 4 and choosing
	 * notification sound without the grant stores (2, 4); when the user returns with the grant,
	 * setRingtoneWithPermission(2, 4) runs the storage-permission step. Without the grant the
	 * pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		boolean			retry = false;

		switch (requestCode) {

			case REQUEST_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1)
						retry = true;
				} else {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;

			default:
				break;
		}

		if (retry)
			setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Update the status text
	private void setStatusText(String text) {

		// statusText is kept apart from the view because refreshPlaybackUi and the receiver
		// compare it with the no_track string and it is saved in the instance state.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// Main
	@Override
	public void onStart() {

		super.onStart();

		// The preference is re-read on every start so changes made elsewhere are picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		/////////////////////////////////////
		// Make sure audioService is available
		/////////////////////////////////////

		if (!serviceBound && !serviceBinding) {
			Intent intent;

			// Marked before binding so onStop unbinds even if onServiceConnected has not run yet.
			serviceBinding = true;

			// The playback service is bound with its START action and player type 0;
			// BIND_AUTO_CREATE creates it if it is not running.
			intent = new Intent(
				"com.obvavik.shelat.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.obvavik.shelat.extra.PLAYER_TYPE",
				0);
			bindService(
				intent,
				playbackConnection,
				Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same flag, so onStop unbinds both together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		//////////////////////////////////
		// Set up broadcast manager access
		//////////////////////////////////

		if (serviceReceiver == null) {
			IntentFilter		filter;

			// The service's state, text, position, track and error broadcasts all reach
			// AudioServiceReceiver; LocalBroadcastManager delivers only broadcasts sent inside
			// this process.
			filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		// Each receiver is created only when its field is null, and onStop unregisters and nulls
		// it, so each start registers it once.
		if (ringtoneReceiver == null) {
			IntentFilter		filter;

			filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter	filter;

			// Load, not-loaded, saved, expanded and error results of the playlist manager all
			// arrive at PlaylistManagerReceiver.
			filter = new IntentFilter("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		//////////////////
		// Update it all!
		//////////////////

		refreshPlaybackUi();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and playlist state whenever the screen leaves the foreground.
		saveListState();
		retainedInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to a stopped screen with an expandable list, the manager's stored status
		// decides the next step: EXPANDED expands again, SAVED reloads with a one-day age limit,
		// anything else does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio141925_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Main
	@Override
	public void onDestroy() {
		// Stops the blinker and cancels a running info fetch so neither touches views after
		// destruction.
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change recreates the activity; onPause clears it again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	// Main
	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);
		// The pending permission pair is saved so a grant that returns after recreation still
		// knows which track and sound type it was for.
		state.putInt("PendingRequestArg", pendingRequestArg);
		state.putInt("PendingRequestCode", pendingRequestCode);

		///////////////////////////
		// Remember what to display
		///////////////////////////

		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);

		// The key spelling must match the one read in onCreate.
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read from the live dialog view while the dialog is showing;
		// otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	// Main
	@Override
	public void onStop() {

		// Call the superclass implementation
		super.onStop();

		////////////////////
		// Save the playlist
		////////////////////

		if (playlistExpandable && !Audio141925_PlaylistManager.isSaving(this))
			savePlaylist();

		//////////////////////////
		// Dispose of access to the
		// playback service & cache
		//////////////////////////

		if (cacheTask != null) {
			// A running cache sync is cancelled because its results would update an adapter that
			// is no longer visible.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds once a bind has been requested, even before the connection has completed. Both
		// flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			// The cache connection is released under the same condition, since onStart binds both
			// services together.
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}

		///////////////////////////////
		// Get rid of broadcast receiver
		///////////////////////////////

		if (serviceReceiver != null) {
			// Receivers are unregistered and nulled so the next onStart registers fresh ones.
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		//////////////////
		// Release UI references
		//////////////////

		trackTitleView = null;
		// Dropping the seek bar also ends the progressUpdater loop, which checks it for null
		// before rescheduling.
		seekBar = null;
		stopRefreshAnimation();

	}

	/**
	 * True only when the playback service is bound and its playlist matches this screen's
	 * playlist; the controls, receivers and UI refresh use it to ignore playback that belongs to
	 * another screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Shows the spinner in the refresh item, or, if the menu has not been created yet, sets
	 * progressPending so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}

	}

	/**
	 * Removes the spinner if there is one and always drops any pending request for it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}

	/**
	 * Runtime-permission results for codes 1 to 3 call setAsSound with the matching
	 * RingtoneManager type for the stored position when the first result is granted; the pending
	 * pair is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case REQUEST_RINGTONES:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARMS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;

	}

// Menu options

	// Main
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater	inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is shown in the toolbar when room allows, or removed when sharing is
		// off.
		if (shareMenuEnabled) {
			MenuItem	item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		/////////////
		// Set up the refresh action
		/////////////

		if (needRefresh) {
			// refreshItem is only kept when the list can be refreshed, and a spinner requested
			// before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(
		Menu		menu
		) {

		MenuItem		parent;
		SubMenu			submenu;
		MenuItem		item;

		// Ticks the submenu entry that matches the current mode each time the menu opens:
		// SEQUENTIAL ticks shuffle_mode_off and any other shuffle mode ticks shuffle_mode_on.
		parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			submenu = parent.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			submenu = parent.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own
				// entries.
				int group = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						group = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						group = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(group);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Main
	@Override
	public boolean onOptionsItemSelected(
		MenuItem	item
		) {

		boolean			handled = false;

		switch (item.getItemId()) {

			case R.id.refresh:
				// Saves the scroll position before asking the manager to rebuild the list.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio141925");
				handled = true;
				break;

			// Always answers with a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The repeat entries only count as handled when a playlist exists; otherwise the item
			// falls through to the superclass.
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

			// The shuffle entries leave handled false, so the superclass also receives these
			// items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share: {

				String shareText = "";

				// With a track in the service, the now-playing text is used unless it is empty or
				// equals the no_track string, and a remote item's URI is appended. Example: text
				// "Song A" on a remote item gives the listening_to string for "Song A" followed by
				// a space and the URI.
				if (audioService != null && audioService.hasTrack()) {

					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, s);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0)
								shareText = shareText + " ";
							shareText = shareText + currentItem.uri;
						}
					}

				} else {

					// With no service track, the playlist's current item is described instead, if
					// one is selected.
					if (playlist != null && playlist.getCurrentIndex() != -1)
						shareText = describeItem(playlist.getCurrentItem());

				}

				// Falls back to a listening_to message built from the app name when nothing else
				// produced text.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				}
				handled = true;
				break;

			case R.id.stop:
				// Sends the service its own stop action; without a bound service the item is still
				// reported as handled.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

// Toolbar

	@Override
	protected void onUserLeaveHint() {
	}

	// For analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio141925_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

// Utility routines

	// Work out if parent has an activity of the same type as this one
	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker with the "material" key whether the parent screen can be
		// reached.
		return parentChecker.isReachable(this, "material");
	}

	// Route parent to manager
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primary colour of -1 means no toolbar colour was found; then the control panel keeps its
	 * background. The accent is passed on, where -1 again means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accent);
	}

	// Apply theme colors to control panel
	private void applyThemeColors(
		int				color
		) {

		// -1 asks for the toolbar theme's primary text colour; if the theme attribute does not
		// resolve, activeColor keeps its previous value.
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = color;
			}
		} else
			activeColor = color;

		// inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
		// when the theme resolves.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);

		{
			ImageView		view;
			// Play, pause, prev and next plus the time and title texts get the active tint; the
			// shuffle and repeat indicators start with the inactive tint until updateModeIcons
			// runs.
			view = (ImageView)findViewById(R.id.play);
			if (view != null) {
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView		view;
			view = (ImageView)findViewById(R.id.pause);
			if (view != null) {
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView		view = (TextView)findViewById(R.id.track_title);
			if (view != null)
				view.setTextColor(activeColor);
		}
		{
			TextView		view = (TextView)findViewById(R.id.time_current);
			if (view != null)
				view.setTextColor(activeColor);
		}

		{
			ImageView		view;
			view = (ImageView)findViewById(R.id.prev);
			if (view != null) {
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView		view;
			view = (ImageView)findViewById(R.id.next);
			if (view != null) {
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView		icon;
			icon = (ImageView)findViewById(R.id.indicator_shuffle);
			if (icon != null) {
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView		icon;
			icon = (ImageView)findViewById(R.id.indicator_repeat);
			if (icon != null)
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		{
			TextView		view = (TextView)findViewById(R.id.time_total);
			if (view != null)
				view.setTextColor(activeColor);
		}

	}

// Cache

	// True if the named file exists in the cache
	private boolean cachedFileExists(String fileName) {
		// A file only counts as cached when the cache service is bound, the name is non-empty and
		// the path the service gives for it exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getPath(fileName)).exists();
	}

	// Update whether cached items are being kept or not, and any in progress
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The task reads all its state through host, so host has to be set before execute. The
		 * Boolean it returns says whether any cache entry changed and the list needs redrawing.
		 */
		Audio141925				host;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {

			boolean			rslt = false;

			// Without a playlist or a bound cache service there is nothing to sync and the task
			// reports no change.
			if (host.playlist == null || host.cacheService == null)
				return rslt;

			// Network state is read once per run, so every track in a pass is judged against the
			// same wifi and online values.
			boolean			wifi = NetworkState.isWifi();
			boolean			online = NetworkState.isOnline();

			if (host.audioService != null) {

				// When the service plays a different playlist, the empty item stands in for the
				// current track, so no row of this playlist counts as playing.
				boolean		current = host.playlist.matches(host.audioService.getPlaylist());
				AudioItem	currentItem = (current ? host.audioService.getCurrentItem() : AudioItem.empty());
				int			limit = host.playlist.size();

				for (int ix = 0; ix < limit; ++ix) {
					if (isCancelled())
						break;

					AudioItem		track;

					track = host.playlist.getItem(ix);
					if (track == null)
						continue;

					String			url = track.uri;
					boolean			playing = track.isSameTrack(currentItem);
					CacheItem		item;

					// Only tracks the cache already knows about have their entries adjusted.
					if (host.cacheService.hasItem(url)) {

						item = host.cacheService.getItem(url);

						if (item.pinned) {
							// Clear the keep flag unless on wifi with the cached file present
							if (!(wifi && host.cachedFileExists(item.fileName))) {
								host.cacheService.setDownloaded(url, false);
								rslt = true;
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							// Keep a downloaded item on wifi if its file is present, else reset it
							if (wifi && host.cachedFileExists(item.fileName))
								host.cacheService.setDownloaded(url, true);
							else
								host.cacheService.setState(url, CacheItem.CacheState.NONE);
							// Either branch for a downloaded item changes its entry, so the list
							// is always flagged for redraw.
							rslt = true;
						}

						// If online and item was queued, download it
						// If item was playing but is not the current track, stop it
						CacheItem.CacheState	state = item.state;
						if (online && state == CacheItem.CacheState.QUEUED) {
							// Queued items are only downloaded when the track allows it and is not
							// a live stream.
							if (track.isDownloadable() && !track.type.isLiveStream())
								host.cacheService.download(track.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// A row left marked as playing or streaming is set to STOPPED when the
							// service is on another playlist or another track.
							if (!current || !playing) {
								host.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								rslt = true;
							}
						}
					}

					// If current item, set current state
					if (current && playing) {
						// The current track is marked STREAMING or PLAYING while the service
						// plays, PAUSED while paused; in any other service state its entry is left
						// alone.
						if (host.audioService.isPlaying()) {
							if (host.audioService.isStreaming())
								host.cacheService.setState(url, CacheItem.CacheState.STREAMING);
							else
								host.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							rslt = true;
						}
						else if (host.audioService.isPaused()) {
							host.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							rslt = true;
						}
					}

				}

			} else {

				// Only the keep flags and downloaded states are updated here
				int		limit = host.playlist.size();
				for (int ix = 0; ix < limit; ++ix) {
					if (isCancelled())
						break;

					AudioItem		track;

					track = host.playlist.getItem(ix);
					if (track == null)
						continue;

					String			url = track.uri;
					CacheItem		item;

					if (host.cacheService.hasItem(url)) {

						item = host.cacheService.getItem(url);

						// Without a bound playback service only keep flags and downloaded states
						// are reconciled: pinned items stay pinned only on wifi with the file
						// present, and downloaded unpinned items become kept or reset to NONE.
						if (item.pinned) {
							if (wifi && host.cachedFileExists(item.fileName))
								continue;
							host.cacheService.setDownloaded(url, false);
						} else {
							if (item.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (wifi && host.cachedFileExists(item.fileName))
								host.cacheService.setDownloaded(url, true);
							else
								host.cacheService.setState(url, CacheItem.CacheState.NONE);
						}
						rslt = true;

					}

				}

			}

			return rslt;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean		refresh = (Boolean)result;

			// The adapter is only refreshed for a task that was not cancelled and reported a
			// change.
			if (!isCancelled() && refresh) {

				if (host.recyclerView != null) {

					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				}

			}

		}
	}

	/**
	 * Sends the current playlist to the manager for writing to Audio141925_playlist.json; the list
	 * travels through the static shared slot, which has to be filled before the service starts.
	 */
	private void savePlaylist() {

		Intent		intent;

		intent = new Intent(
			"com.obvavik.shelat.Audio141925.PlaylistManager.action.SAVE",
			null,
			this,
			Audio141925_PlaylistManager.class);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio141925_playlist.json");
		Audio141925_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read Audio141925_playlist.json, passing how old the saved file may be;
	 * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(
		long			maxAgeMillisecs
		) {

		Intent			intent;

		intent = new Intent(
			"com.obvavik.shelat.Audio141925.PlaylistManager.action.LOAD",
			null,
			this,
			Audio141925_PlaylistManager.class);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio141925_playlist.json");
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays. The shared slot is seeded
	 * with an empty playlist carrying the id, modes and owner class, and the manager saves the
	 * result after expanding and broadcasts PLAYLIST_EXPANDED or an ERROR.
	 */
	private void expandPlaylist() {

		Intent			intent;

		intent = new Intent(
			"com.obvavik.shelat.Audio141925.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio141925_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio141925/playlist_94";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio141925_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio141925_track_files);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio141925_track_titles);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio141925_track_descriptions);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio141925_track_types);
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio141925_playlist.json");
		intent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

// Navigation

	// Save the list scroll position and playback state
	private void saveListState() {

		if (layoutManager == null)
			return;

		int			pos;
		// With no fully visible row, such as an empty list, position 0 is stored.
		pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION)
			pos = 0;

		SharedPreferences			prefs;

		// Uses the activity's own preferences file, which is separate from the named file getPrefs
		// returns for the play modes.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor	editor;

		editor = prefs.edit();
		if (editor == null)
			return;

		editor.putInt("listIndex", pos);
		if (playlist != null) {
			// Playlist state and current index are only written when a playlist exists.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before the activity goes further.
		editor.commit();

	}

// Playlist management

	@Override
	public void onItemClick(int position) {

		// This is called when the user
		// clicks an item in the list

		if (position >= 0)
			playTrack(position);
		else
			return;

		// Reached only for non-negative positions, so only real row clicks are logged as plays.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio141925");
	}

	@Override
	public void onClick(View view) {

		if (view == null)
			return;

		int id = view.getId();

		// Play gives the service this playlist and starts the current index, or index 0 when there
		// is no playlist; without a bound service the tap does nothing.
		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio141925");
			}

		} else if (id == R.id.pause) {

			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

		} else if (id == R.id.stop) {

			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

		} else if (id == R.id.prev) {

			// When the service plays this list, prev and next go to the service; otherwise only
			// the local index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else if (id == R.id.indicator_shuffle) {

			// The indicators cycle the modes and show a toast describing the new state.
			toggleShuffleMode();

		} else if (id == R.id.indicator_repeat) {

			toggleRepeatMode();

		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// This is called ONLY when context menu has been
		// requested for an item in the list

		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {

			// Track info is offered only for a real item; the other entries are added for any
			// valid position according to the feature switches.
			menu.setHeaderTitle(item.title);

			menu.add(EXPAND_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);

		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a device that reports telephony.
		if (ringtoneEnabled && hasTelephony())
			menu.add(RINGTONE_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(NOTIFICATION_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(ALARM_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(SHARE_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_share);

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// This is called ONLY when context menu has been
		// requested for an item in the list

		if (menuItem.getItemId() == -1)
			return super.onContextItemSelected(menuItem);

		// The item id is the playlist position set in onCreateItemContextMenu, and the group id
		// selects the action.
		boolean			rslt = true;
		int				pos = menuItem.getItemId();

		switch (menuItem.getGroupId()) {
			// Builds a pending PLAY request for the service carrying the index, playlist id,
			// manager prefix, title and a nested pending load of the saved playlist, then has the
			// cache download the track and fire that request.
			case PLAY_FROM_CACHE_ITEM: {
				if (playlist != null) {
					AudioItem		track = playlist.getItem(pos);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

						// A fresh request code keeps this pending intent from being matched to an
						// earlier one with an equal intent.
						int			requestCode = IdGenerator.next();
						Playlist	list = playlist;
						String		title = track.title;

						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
							Audio141925_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						Intent loadIntent = Audio141925_PlaylistManager.createLoadIntent(this, "Audio141925_playlist.json");
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {

							// Download first, then play from the cache
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, pendingPlay);
							} else {
								// Without a bound cache service the download is started as a
								// service command with AUTOPLAY set and the pending play attached.
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio141925");

						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

					}
				}
				break;
			}

			case DOWNLOAD_AND_CACHE_ITEM: {
				if (playlist != null) {

					AudioItem		track = playlist.getItem(pos);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

						// Same download without auto-play, sent as a command when the cache
						// service is not bound.
						if (cacheService == null) {
							Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
							intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(intent);
						} else
							cacheService.download(track.uri);
					}

				}
				break;
			}

			case REMOVE_FROM_CACHE_ITEM: {
				// Cancelling a download needs the bound cache service; without it the entry does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem		track = playlist.getItem(pos);
					if (track != null)
						cacheService.cancelDownload(track.uri);
				}
				break;
			}

			case REPLAY_ITEM:
			case CONTINUE_ITEM:

				// Replay and continue both start the row through playTrack.
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio141925");
				break;

			case PAUSE_ITEM: {

				// Pause and stop only act on the row the service is currently playing from this
				// playlist, and clear the resume position first.
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(pos)) {

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				}

				break;
			}

			case STOP_ITEM: {

				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(pos)) {

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

				break;
			}

			case RESET_POSITION_ITEM:

				if (audioService != null && playlist != null) {

					boolean		clear = false;

					// On the service's current track the player also seeks to 0; on any other
					// track only the cached progress is reset, which needs the cache service. The
					// list is redrawn only when something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {

						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(pos), 0);

						clear = true;

					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
						clear = true;
					}

					if (clear) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

				}
				break;

			case DELETE_FROM_CACHE_ITEM:

				if (playlist != null) {

					AudioItem		track = playlist.getItem(pos);

					if (track != null) {

						// Deletion goes through a service command when the cache service is not
						// bound.
						if (cacheService == null) {
							Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
							startService(intent);
						} else
							cacheService.deleteDownload(track.uri);
					}

				}
				break;

			case EXPAND_CONTEXT_MENU:

				if (playlist != null) {

					AudioItem			item = playlist.getItem(pos);

					if (item != null) {

						// Stores the item and opens the progress dialog; onPrepareDialog starts
						// the actual fetch for it.
						pendingItem = item;
						showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
					}

				}
				break;

			case RINGTONE_CONTEXT_MENU: {
				// Each sound entry first needs the write-settings grant; when it is missing the
				// user is sent to the system screen and onActivityResult continues the flow.
				if (!ringtoneEnabled)
					break;
				if (!canWriteSettings())
					requestSettingsPermission(REQUEST_RINGTONES, pos);
				else
					setRingtoneWithPermission(REQUEST_RINGTONES, pos);
				}
				break;

			case NOTIFICATION_CONTEXT_MENU:
				if (!notificationEnabled)
					break;
				if (!canWriteSettings())
					requestSettingsPermission(REQUEST_NOTIFICATIONS, pos);
				else
					setRingtoneWithPermission(REQUEST_NOTIFICATIONS, pos);
				break;

			case ALARM_CONTEXT_MENU:
				if (!alarmEnabled)
					break;
				if (!canWriteSettings())
					requestSettingsPermission(REQUEST_ALARMS, pos);
				else
					setRingtoneWithPermission(REQUEST_ALARMS, pos);
				break;

			case SHARE_CONTEXT_MENU: {
				if (!shareEnabled)
					break;

				Intent			intent = null;

				if (playlist != null) {

					AudioItem	item = playlist.getItem(pos);

					if (item != null) {

						// describeItem never returns an empty string, so the app-name fallback
						// here only matters if that changes.
						String shareText = describeItem(item);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
				}
				break;

			default:

				rslt = super.onContextItemSelected(menuItem);
				break;
		}

		return rslt;
	}

// Dialog management

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Fills the result dialog from the trackInfo fields; each row's heading, line and text are
		// hidden together when the field is null or empty.
		if (id == ID_SHOW_TRACK_INFO_DIALOG) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = null;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String text;
					// A missing or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						text = getString(R.string.track_has_no_title);
					else
						text = trackInfoTitle;
					titleText.setText(text);
				}

				// The do-while(false) block lets break jump past the rest of a row once it has
				// been hidden.
				do {

					View artistHeading, artistLine;
					TextView artistText;

					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
						break;
					}

					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}

				} while (false);

				do {

					View albumHeading, albumLine;
					TextView albumText;

					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
						break;
					}

					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}

				} while (false);

				do {

					View yearHeading, yearLine;
					TextView yearText;

					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
						break;
					}

					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}

				} while (false);

				do {

					View shoutcastHeading, shoutcastLine;
					TextView shoutcastText;

					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
						break;
					}

					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}

				} while (false);

				do {

					View descHeading, descLine;
					TextView descText;

					descHeading = trackInfoView.findViewById(R.id.description_heading);
					descLine = trackInfoView.findViewById(R.id.description_line);
					descText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descLine != null)
							descLine.setVisibility(View.GONE);
						if (descText != null)
							descText.setVisibility(View.GONE);
						break;
					}

					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posting defers the scroll until the dialog has laid out its content;
							// this only happens when a description is shown.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} while (false);

			}

		} else if (id == ID_TRACK_INFO_PROGRESS_DIALOG) {

			// A local copy is captured by the callbacks below, because the field can be cleared
			// before they run.
			final AudioItem		pendingItem = this.pendingItem;

			if (pendingItem != null) {

				// Live streams get StreamInfoTask2 unless this URL is the last one that gave
				// nothing, in which case the dialog opens straight away with no stream data.
				if (pendingItem.type.isLiveStream()) {

					if (hasNewHtml(pendingItem.uri)) {

						this.pendingItem = pendingItem;

						Downloader.DownloadListener	listener;

						listener = new Downloader.DownloadListener() {

							// UI thread
							@Override
							public void onDownloaded(TrackInfo2 result) {

								// An empty result marks the URL as bad so the next request for it
								// skips the network.
								if (result == TrackInfo2.empty())
									lastBadHtml = pendingItem.uri;

								showTrackInfo(pendingItem, result);

							}
						};

						// The task is kept in infoTask so cancelling the progress dialog can stop
						// it.
						StreamInfoTask2	streamTask = new StreamInfoTask2(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] {pendingItem.uri});

					} else
						showTrackInfo(pendingItem, TrackInfo2.empty());

				} else {

					this.pendingItem = pendingItem;

					TrackInfoCallback			listener;

					// For files, the dialog is opened first without tags; if tags were read, a
					// second post writes artist, album and year and rebuilds the dialog. Both
					// runnables go to the same handler in order, so the tags land after
					// showTrackInfo blanks those fields.
					listener = new TrackInfoCallback() {

						// UI thread
						@Override
						public void onTrackInfo(TrackInfo result) {

							if (result == null)
								lastBadHtml = pendingItem.uri;

							showTrackInfo(pendingItem, TrackInfo2.empty());
							if (result != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoArtist = result.artist;
										trackInfoAlbum = result.album;
										trackInfoYear = result.year;
										removeDialog(ID_SHOW_TRACK_INFO_DIALOG);
										// Removing before showing makes onCreateDialog inflate a
										// fresh view, which onPrepareDialog then fills with the
										// new values.
										showDialog(ID_SHOW_TRACK_INFO_DIALOG);
									}
								});
						}
					};

					// Assets are opened under the playlist folder when one is set. Example: folder
					// "sounds" and uri "a.mp3" open "sounds/a.mp3".
					boolean			assetFile = 
						pendingItem.isAsset();

					if (assetFile) {

						AssetInfoTask		assetTask;

						assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;
						try {

							String file = pendingItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								file = folderName + "/" + file;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(file);
							assetTask.execute(new AssetFileDescriptor[] {descriptor});

						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog opens without tag data.
							e.printStackTrace();

							infoTask = null;
							this.pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
										showTrackInfo(pendingItem, TrackInfo2.empty());
									}
								});
							}
						}

					} else {

						StreamInfoTask	streamTask;

						streamTask = new StreamInfoTask(listener);

						infoTask = streamTask;
						streamTask.execute(new String[] {pendingItem.uri});
					}

				}

			} else {

				// Without a pending item the progress dialog is dismissed and a toast reports that
				// no info could be read.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Audio141925.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog			dialog;

		switch (id) {

			case ID_TRACK_INFO_PROGRESS_DIALOG: {

				// An indeterminate spinner; backing out cancels the running fetch and dismisses
				// the dialog, but only while a task is recorded.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (infoTask != null) {

							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);

						}
					}
				});

				break;
			}

			case ID_SHOW_TRACK_INFO_DIALOG: {

				android.support.v7.app.AlertDialog.Builder			builder;

				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	// Called when track info has been collected
	private void showTrackInfo(
		final AudioItem			item,
		final TrackInfo2	result
		) {

		// Clears the pending state at once; all UI work is posted to the handler.
		pendingItem = null;
		infoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);

					String shoutcast;
					// Only a real stream result adds a song line and listener data; a null or
					// empty result keeps just the track title and an empty stream section.
					if (result != null && result != TrackInfo2.empty()) {

						String newline = System.getProperty("line.separator");

						// Example: item title "Station" and song title "Tune" give "Station", two
						// line separators, then "Tune".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A nonzero status reads as online; the lines after it list current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast =
							getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate, result.bitrate);

					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked here, so those rows stay hidden until
					// onTrackInfo sets a tagged track's.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the item and the scroll offset restarts at the
					// top for each new dialog.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ID_SHOW_TRACK_INFO_DIALOG);

					hasNewHtml(item.uri);

				}
			});
		}

	}

	// True if the URL is not the last one that gave no track info
	private boolean hasNewHtml(String url) {

		// Returns false for a null URL or the one recorded in lastBadHtml, true for any other.
		return url != null && !url.equals(lastBadHtml);

	}

// Playlist management

	private void toggleShuffleMode() {
		// Flips between SEQUENTIAL and SHUFFLE and passes a toast message for the new state.
		Playlist.ShuffleMode mode = getShuffleMode();
		if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		else
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	}

	private void toggleRepeatMode() {
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
		Playlist.RepeatMode mode = getRepeatMode();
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
	}

	/**
	 * The stored preference comes first; the playlist, then the service, then OFF are used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode;

		mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup order for shuffle, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode;

		mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator and stores
	 * it under REPEAT_MODE; the menu passes a null message, so no toast appears from there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Update the control
		updateRepeatIcon(mode);

		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);

	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {

			int color;

			// ONE_TRACK uses the repeat-one drawable; the SRC_IN filter set last gives OFF the
			// inactive tint and the repeat modes the active tint.
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * The local list is reshuffled when SHUFFLE is chosen; the service's list is reshuffled only
	 * if its order differs from the local one or there is no local list, then the mode is stored
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();

		}

		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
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

		if (message != null && message.length() > 0)
			showToast(message);

	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {

			int color;

			// SHUFFLE keeps the current drawable and only gets the active tint; other modes reset
			// the drawable and use the inactive tint.
			switch (mode) {
				case SEQUENTIAL: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}

	}

	/**
	 * Brings both indicators in line with the current modes, used after the service connects or a
	 * new playlist arrives.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode						mode;
		SharedPreferences						prefs;
		prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as OFF; Enum.valueOf throws IllegalArgumentException for a
			// stored name outside the enum.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		} else
			mode = null;

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode					mode;
		SharedPreferences						prefs;
		prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else
			mode = null;

		return mode;
	}

	private SharedPreferences getPrefs() {

		SharedPreferences		prefs;

		// A named preferences file for the play modes, apart from the activity file saveListState
		// writes.
		prefs = getSharedPreferences(
			"com.obvavik.shelat.AudioActivity",
			MODE_PRIVATE);

		return prefs;
	}

	private void restoreScrollPosition() {

		SharedPreferences		prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row saved by saveListState, or row 0 if none
			// was saved.
			int listIndex = prefs.getInt(
				"listIndex",
				0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

	}

	private void refreshList() {

		if (recyclerView == null)
			return;

		// Set up the list
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap its playlist.
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio141925));
			} else {
				PlaylistAdapter			plAdapter;
				if (adapter != null) {

					plAdapter = (PlaylistAdapter)adapter;
					plAdapter.setPlaylist(playlist);

				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {

			// With an auto-play index, playback starts if the service is stopped, or paused on
			// another playlist, and the index is cleared either way. Example: launched with
			// AutoPlayTrack 2 and a stopped service, track 2 plays and autoPlayTrack becomes -1.
			if (autoPlayTrack >= 0) {

				boolean		samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;

			} else {

				// Without an index, track 0 only starts when autoPlayPending was set; without a
				// playlist or service nothing is consumed and onServiceConnected takes over.
				if (!autoPlayPending)
					return;

				boolean		samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
					playTrack(0);

			}

			autoPlayPending = false;
		}

	}

	// Bring the service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getPlaylist();

		if (serviceList != null) {

			Playlist.prepare();

			// When the service's list differs from the current one but is the same playlist, the
			// new list's index is moved to the service's current item, matched by item first and
			// then by URI; a service playlist for another list leaves everything unchanged.
			if (!serviceList.isEqualTo(playlist)) {

				if (!serviceList.matches(newPlaylist))
					return;

				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {

					// Move the index along to match service
					AudioItem	oldItem = audioService.getCurrentItem();
					if (oldItem != null) {
						index = newPlaylist.indexOf(oldItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(oldItem.uri);
					} else
						index = -1;

				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new list takes over the service's playback state before it is handed to the
			// service.
			newPlaylist.playerState = audioService.getState();

		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Checks, in order, external storage, a valid item, not a live stream, and telephony for
	 * ringtones, each failing with a toast; then SetRingtoneService receives the item, folder and
	 * sound type.
	 */
	private void setAsSound(int position, int type) {

		// Verify the presence of external storage
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem item;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			else
				item = null;

			if (item != null) {

				if (item.type.isLiveStream()) {

					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;

				} else {

					// A ringtone can only be set on a device with telephony

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}

			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

	}

	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only media fail the check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

// MISC

	private void refreshPlaybackUi() {

		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// When the service is not playing this list, the panel returns to an idle state: bar
		// disabled, zero times and the no_track text.
		if (audioService == null || !isPlayingThisPlaylist()) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			hideTrackTitleBlink();

			RecyclerView.Adapter bindings = recyclerView.getAdapter();
			if (bindings != null)
				bindings.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {

			seekBar.setMax(audioService.getDuration());

			// The status is taken from the service only when there is no title view or the text is
			// missing or no_track, so a message already shown is kept.
			if (trackTitleView == null ||
				statusText == null ||
				statusText.equals(getString(R.string.no_track)))

				setStatusText(audioService.getNowPlayingText());

			int		seekPosition;
			String	currentTime;
			seekPosition = audioService.getPosition();
			// A position of -1 resets the bar and shows 0:00; a duration of -1 also shows 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				currentTime = TimeFormatter.format(seekPosition);
			}
			else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTime(currentTime);

			String totalTime;
			int duration = audioService.getDuration();
			if (duration != -1)
				totalTime = TimeFormatter.format(duration);
			else
				totalTime = "0:00";
			setTotalTime(totalTime);

			// Starts the one-second updater only while playing; it keeps rescheduling itself for
			// as long as that lasts.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);

		} else {
			seekBar.setProgress(0);
		}

		// Only drags by the user seek, and only when the service plays this list; the time label
		// follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());

	}

	private void playTrack(int track) {

		if (playlist != null) {
			// The local index moves even when nothing is sent to the service.
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter			adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem				item = (adapter != null ? adapter.getItem(track) : null);

		// The track is fetched through the adapter, so without an adapter, item or bound service
		// nothing is played.
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent		intent;
			intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			intent.putExtra(
				"com.obvavik.shelat.extra.TRACK_INDEX",
				track);

			startService(intent);

			// Force the title of the new track to be looked up again
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind; otherwise the
			// panel is refreshed straight away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();

		}

	}

// Track info management

	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types are named; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Build the "listening to" text for an item
	private String describeItem(AudioItem item) {

		String text = "";

		if (item != null) {

			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);

				boolean hasYear = (year != null && year.length() > 0);

				// Album, artist and year are added in brackets in that order, comma-separated.
				// Example: title "Song", album "LP", no artist, year "1999" gives "Song (LP,
				// 1999)"; only artist "Bob" gives "Song (Bob)".
				if (hasAlbum || hasArtist || hasYear) {

					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else {
						if (hasYear)
							title += year;
					}

					title += ")";
				}

				// Remote items also get their URI after a space; an item without a title is
				// described by its URI alone.
				if (item.isRemote()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + item.uri;
				}

				text = title;

			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		// Always wrapped in the "listening to" string, even when text stayed empty.
		return getString(R.string.listening_to, text);
	}

	private boolean hasTelephony() {

		TelephonyManager			tm;
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestSettingsPermission(int requestCode, int index) {

		// The pair is stored before the dialog so onActivityResult can resume after the settings
		// screen.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							// OK opens the system write-settings screen for this package and comes
							// back through onActivityResult with REQUEST_PERMISSION; cancel, back
							// or any other button clears the pending pair.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.obvavik.shelat"));
							startActivityForResult(intent, REQUEST_PERMISSION);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			});
	}

	private void setRingtoneWithPermission(int requestCode, int index) {

		// Second step of the sound flow: needs the external-storage permission, requested with the
		// action's code so onRequestPermissionsResult can finish the job.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android asks for a rationale, a confirm dialog appears first; OK requests
				// the permission, anything else clears the pending pair.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
										Audio141925.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}

		} else {

			// With the permission already granted, the sound is set at once and the pending pair
			// is cleared.
			switch (requestCode) {
				case REQUEST_RINGTONES:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATIONS:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARMS:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}

	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
		) {

		// The same listener serves both buttons, so callers tell them apart by the button value.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

	}

// Player control management

	private ServiceConnection playbackConnection = new ServiceConnection() {

		// On connecting, the service reference is taken from the binder, the UI is refreshed, the
		// playlists are reconciled and any pending auto-play is started.
		@Override
		public void onServiceConnected(ComponentName compName, IBinder binder) {
			// Get a handle to the service so we can access its information
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// When this list is paused in the service, the blinker is stopped.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {

				if (blinker != null)
					blinker.stop();

			}

			if (playlist != null && audioService != null) {

				// If the service already holds this same playlist, the activity adopts the
				// service's object so both see the same index and order.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// Use the service's copy when it holds the same playlist
					if (playlist.matches(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (plAdapter != null)
							plAdapter.setPlaylist(servicePlaylist);

					}

				} else {

					// A service with no playlist, or an empty one, receives this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

				}

				// If designated, start the indicated item

				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {

					// Otherwise, if designated, start the first item

					playTrack(0);
					autoPlayPending = false;

				}

			}

			updateModeIcons();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the stale service reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Called on each connection; the cache is switched to audio_cache.dat and then asked
			// to merge this screen's Audio141925_cache.dat into it.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.switchToCache("audio_cache.dat");

			cacheService.requestMergeAndDelete("Audio141925_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the flag and the pending task are cleared here.
			pendingInfoTask = null;
		}

	};

	private void updatePlayPauseButtons(boolean playing) {

		// Pause shows only while playing this screen's list; in every other case play shows.
		boolean		same = (playing && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {

			if (same)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {

			if (same)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);

		}

	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates bar and time from the service each second and reschedules itself only while
			// playing; a null seek bar after onStop ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void hideTrackTitleBlink() {
		if (blinker != null) {
			// Starts the blinker and makes the time view visible, and only when the time view has
			// already been looked up.
			if (currentTimeView != null) {
				blinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Blinks the current time while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each run flips the time label between visible and invisible.
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private void showToast(String message) {
		// Empty or null messages are ignored; otherwise the single Toast is reused with new text.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void resetProgress() {
		// Clears bar and time together, looking the bar up if onStop dropped it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		// Views are looked up once and cached; a missing view is skipped quietly.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts are ignored unless the service plays this screen's playlist.
			String action = intent.getAction();

			// Ignore other players
			if (!isPlayingThisPlaylist())
				return;

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

				// The state arrives as an enum name and is turned back into a PlaybackState with
				// valueOf.
				String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new track's text and the pause button and clears
					// progress before any position arrives.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing: {

						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();

						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.stop();
						break;
					case Stopped:
						// Stopped clears progress and blanks the status unless it already shows
						// no_track.
						resetProgress();
						updatePlayPauseButtons(false);
						hideTrackTitleBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))

							setStatusText("");
						break;
					default:
						break;
				}

				// Each state change also redraws the rows so per-track play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent
					.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a status other than
				// no_track is blanked instead.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))

							title = "";
					}
				}

				setStatusText(title);

			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}

		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist is replaced: the service is updated if it has no
				// playlist or holds one matching the old local list.
				boolean		updateService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				// Modes are read before the swap so the persisted preferences override whatever
				// the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio141925_PlaylistManager.getSharedPlaylist();
				if (newList != null) {

					playlist = newList;

					// Apply the saved modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					// The loaded list is saved again, so the saved file reflects the modes just
					// applied.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.stop();
					}

				}

				return;

			} else if ("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A failed load falls back to rebuilding the list from the resource arrays.
				expandPlaylist();
				return;

			} else if ("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The expanded list goes through the same swap as a loaded one, but is not saved
				// here because expandPlaylist asked the manager to save after expanding.
				boolean		updateService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio141925_PlaylistManager.getSharedPlaylist();
				if (newList != null) {

					playlist = newList;

					// Apply the saved modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

				}

				stopRefreshAnimation();
				return;

			} else if ("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				return;

			} else if ("com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

				PlaylistStatus	status;

				if (statusStr != null) {

					// The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING
					// acts, by stopping the spinner.
					status = PlaylistStatus.valueOf(statusStr);

					switch (status) {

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

	/**
	 * Registered in onStart for the ringtone service's set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private static String getEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

}
