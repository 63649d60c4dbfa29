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
import android.content.res.Resources;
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

/**
 * Implements the adapter's click and context-menu listener interfaces so the list rows forward
 * taps and long-presses to onItemClick and onCreateItemContextMenu here.
 */
public class Audio98695 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio98695_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Text shown by the track info dialog; it is written by showTrackInfo, saved in
	 * onSaveInstanceState and read back in onCreate, so an open dialog keeps its content across
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
	 * and onSaveInstanceState captures the dialog's scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is meant to be up,
	 * cleared once showTrackInfo runs or the fetch is cancelled, and saved as a parcelable across
	 * recreation.
	 */
	AudioItem pendingItem;
	private MetadataTask currentDownload;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * serviceBound and cacheBound follow the connection callbacks, while bindRequested is set
	 * before bindService returns, so onStart does not bind a second time while a connection is
	 * still on its way and onStop unbinds even when the connection has not arrived.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * -1 means no action is pending; otherwise these hold the context-menu media type and the
	 * track index across the permission dialog, the system settings screen and activity
	 * recreation, and they are reset to -1 once the action finishes or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * ARGB icon tints used by the controls; applyColorTheme replaces both in onCreate and again
	 * whenever the toolbar swatch is ready, and the shuffle and repeat icons switch between them
	 * by mode.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameResId = -1;


	/**
	 * Flipped on every run of the blink runnable below, so successive runs alternate the current
	 * time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The runnable does nothing until setCurrentTimeText has looked up currentTimeView, because it
	 * checks that view for null before toggling it.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override public void run() {
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Ids for the managed dialogs, passed to showDialog and removeDialog and handled in
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * playlistExpandable means the list comes from the playlist manager service rather than from
	 * resources; needRefreshAction keeps the refresh menu item; refreshExpanded records that the
	 * progress view should go on the refresh item once the menu exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshExpanded;
	private MenuItem refreshItem;
	/**
	 * Track to play as soon as both the list and the service are ready; taken from the launch
	 * intent only on a fresh start, consumed by onServiceConnected or refreshPlaylistView, and
	 * reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Set while the activity is being kept for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedInstance;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;

	/**
	 * Background pass that reconciles the cache service's record for every playlist item with the
	 * files on disk and with what the playback service is doing, then redraws the list if any
	 * record changed. owner must be set before execute, since every step reads the activity's
	 * playlist and services through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio98695 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Becomes true when any cache record is changed, and decides whether onPostExecute
			// redraws the list.
			boolean needsUpdate = false;
			if(owner.playlist != null && owner.cacheService != null)
			{
				// A file only counts as present when on Wi-Fi: off Wi-Fi the checks below unpin
				// every pinned item and reset every downloaded item to NONE whatever is on disk.
				// canDownloadNow, from the online check, only gates sending QUEUED items back to
				// download.
				boolean canDownload = NetworkState.isWifi();
				boolean canDownloadNow = NetworkState.isOnline();
				if(owner.audioService != null)
				{
					// The service's current item is compared only when the service holds this same
					// list; otherwise AudioItem.empty() is what each track is compared against.
					boolean matchesCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if(matchesCurrentList)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					final int n = owner.playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop stops the
					// pass between items rather than mid-update.
					for(int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if(owner.cacheService.hasItem(itemUri))  // first simple pass: look for items wrongly tagged as cached
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if(cacheItem.pinned)  // if pinned
								{
									if(!canDownload || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(owner.cacheService.getPath(cacheItem.fileName)).exists()))  // but not actually in cache
									{
										owner.cacheService.setDownloaded(itemUri, false);  // unpin
										needsUpdate = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)  // if downloaded (and NOT pinned!--else the pinned case above handles this)
								{
									if(canDownload && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getPath(cacheItem.fileName)).exists())))  // if actually in cache (and caching is allowed)
									{
										// If actually in cache but not tagged, tag as pinned.
										owner.cacheService.setDownloaded(itemUri, true);
									}
									else
										owner.cacheService.setState(itemUri, CacheItem.CacheState.NONE);  // set as NOT downloaded
									needsUpdate = true;
								}
								// The state tested from here on is the one on the cacheItem
								// fetched above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items go back to the cache service's download queue only
								// while online and only for remote tracks that are not live
								// streams.
								if(canDownloadNow && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isRemote() && !item.type.isLiveStream())
										owner.cacheService.download(item.uri);  // add to queue
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// reset playing or streaming items that aren't
									if(!matchesCurrentList || !isCurrentItem)
									{
										owner.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);  // and set as NOT started playing or streaming
										needsUpdate = true;
									}
								}
							}
							// The service's current track has its state rewritten on every pass
							// from the live player: STREAMING or PLAYING while playing, PAUSED
							// while paused; in any other player state continue skips it so
							// needsUpdate is not touched for it.
							if(matchesCurrentList && isCurrentItem)
							{
								if(owner.audioService.isPlaying())
									owner.cacheService.setState(itemUri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if(owner.audioService.isPaused())
									owner.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								else
									continue;
								needsUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the on-disk check is done; QUEUED, PLAYING
					// and STREAMING records are left as they are.
					final int n = owner.playlist.size();
					for(int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String itemUri = item.uri;
							if(owner.cacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								// Same presence test as in the branch above, computed once per
								// item: Wi-Fi on, a non-empty file name, and that file existing
								// under the cache service's path.
								boolean inCache = canDownload && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getPath(cacheItem.fileName)).exists();
								if(cacheItem.pinned)
								{
									// A pinned item whose file is present needs no change, so
									// continue skips the needsUpdate below.
									if(inCache)
										continue;
									owner.cacheService.setDownloaded(itemUri, false);  // unpin
								}
								else
								{
									// Records that are neither pinned nor DOWNLOADED are left
									// untouched here.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(inCache)
										owner.cacheService.setDownloaded(itemUri, true);
									else
										owner.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
						}
					}
				}
			}
			else if(owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}
			// Boxed so onPostExecute can read it back from the Object result.
			return Boolean.valueOf(needsUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needsUpdate = (Boolean)result;
			// A cancelled pass never redraws; otherwise the whole list is refreshed, since any
			// row's cache icon may have changed.
			if(!isCancelled() && needsUpdate.booleanValue())
			{
				if(owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
	 * Inflates the music controls, wires the buttons, sets up the list, restores saved state, and
	 * then either waits on a running playlist load, asks the manager to load the saved file, or
	 * builds the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle state)
	{
	    super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio98695_activity_title);

		// The inflated id is set to NO_ID, so the inflated root keeps whatever id its own layout
		// gives it; if inflation yields no view the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if(inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
		// often; the other buttons are only needed here to attach the click listener.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not depend on its adapter contents, so adapter changes need not
		// trigger a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		// Set when track info was showing or being fetched before recreation; it makes the
		// playlist load below use a maximum age of 0.
		boolean restoreTrackInfo = false;
		if(state != null)
		{
			// Restores a permission flow that was in progress, so onActivityResult or
			// onRequestPermissionsResult can still finish it after recreation.
			pendingRequestCode = state.getInt("PendingRequestCode", -1);
			pendingTrackIndex = state.getInt("PendingTrackIndex", -1);
			// Restore saved state
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;

			lastErrorHtml = state.getString("LastBad7Html");
			// A restored pendingItem means the track info fetch had not finished when the state
			// was saved.
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				restoreTrackInfo = true;

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// The key name differs from the field name; onSaveInstanceState writes refreshExpanded
			// under the same key.
			refreshExpanded = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// Read only on a fresh start (state is null), so recreating the activity does not
			// start the auto-play track again.
			autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading, no second request is made; the result arrives
		// through PlaylistManagerReceiver.
		if(!Audio98695_PlaylistManager.isLoading(this))
		{
			// Check if the list is expandable. If so, it needs to be refreshed every day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio98695_track_types, R.array.Audio98695_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Worked value: without track info, 1000 × 60 × 60 × 24 = 86,400,000 ms, one day;
				// with track info showing or pending the age passed is 0.
				long maxAge = showingTrackInfo || restoreTrackInfo ? 0L : 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAge);  // load existing playlist from file
			}
			else
			{
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as the builder in expandPlaylist, so the resource-built list and the
				// manager's list carry one id.
				builder.id = "Audio98695/playlist_62";
				final Playlist.PlaylistBuilder pb = builder.fromResources(this, R.array.Audio98695_track_files, R.array.Audio98695_track_titles, R.array.Audio98695_track_descriptions, R.array.Audio98695_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the saved preferences via getShuffleMode and getRepeatMode, so a
				// new list starts in the last chosen modes.
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				// No manager broadcast will follow on this path, so the adapter is attached now.
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation the values restored
			// from the bundle are kept.
			if(state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio98695_track_types, R.array.Audio98695_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu may not exist yet, leaving refreshItem null; expandRefreshItem then leaves
			// refreshExpanded true so onCreateOptionsMenu shows the progress view later.
			if(Audio98695_PlaylistManager.isExpanding(this))
				expandRefreshItem();  // already expanding
		}

	    // Show the volume controls for the proper audio stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adParentView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adParentView);

		// Initial screen orientation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 asks applyColorTheme for the toolbar theme's text color, used until
		// onToolbarSwatchReady supplies one.
		applyColorTheme(-1);
	}

	/**
	 * True only for a non-null URL different from lastErrorHtml; onPrepareDialog uses it to skip
	 * the status page fetch for the stream whose fetch last failed.
	 */
	private boolean isNewErrorPage(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Holds the URL for which the last stream status fetch reported no status page or bad HTML;
	 * volatile makes a write from one thread visible to others, and it is saved across recreation.
	 */
	volatile String lastErrorHtml;

	/**
	 * One Toast is created and reused, so a new message replaces the text of the one showing
	 * instead of queuing another; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Builds the "listening to" text for sharing the given track. */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)"; with none of the three the title is used alone.
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = "";
					if(hasArtist)
						details = item.artist;
					if(hasAlbum)
						details = details.length() > 0 ? details + ", " + item.album : item.album;
					if(hasYear)
						details = details.length() > 0 ? details + ", " + item.year : item.year;
					title = title + " (" + details + ")";
				}
				// Downloadable items get their URI appended after a space so the shared text
				// carries the link.
				if(item.isDownloadable())
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					nowPlaying = title;
			}
			else if(item.uri != null && item.uri.length() > 0)
				nowPlaying = item.uri;
		}
		// Every path goes through the listening_to format, including one where nowPlaying stayed
		// empty because there was no item, title or URI.
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adParentView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adParentView);
	}

	/**
	 * From API 23 changing system settings needs the user's grant checked with
	 * Settings.System.canWrite; below that it is always allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The three media types double as permission request codes, which is how
	 * onRequestPermissionsResult tells which sound to set; 50 is the request code for the settings
	 * screen.
	 */
	final static int REQUEST_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	final static int REQUEST_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
	final static int REQUEST_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;
	static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * On return from the system settings screen, the stored action is resumed through the storage
	 * permission step if writing is now allowed; otherwise the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if(canWriteSettings())
				{
					if(pendingRequestCode != -1 && pendingTrackIndex != -1)
						setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Stores the action first so it survives the asynchronous permission request. When storage
	 * permission is missing it shows a rationale dialog or requests it directly, and both paths
	 * return and finish in onRequestPermissionsResult; when granted it starts the ringtone service
	 * at once.
	 */
	private void setAsWithPermission(int mediaType, int trackIndex)
	{
		pendingRequestCode = mediaType;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch(whichButton)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the media type, so
										// onRequestPermissionsResult can map it back to ringtone,
										// notification or alarm.
										ActivityCompat.requestPermissions(Audio98695.this, new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
								// Reached by the negative button and by any other button value;
								// either way the pending action is dropped.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			else
			{
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, mediaType);
				return;
			}
		}

		// Maps each media type to the matching RingtoneManager type; any other value starts
		// nothing.
		switch(mediaType)
		{
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Reset these flags only when they're no longer in use.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/** Asks the user to allow changing system settings, then continues in onActivityResult. */
	private void requestSettingsWritePermission(int mediaType, int trackIndex)
	{
		pendingRequestCode = mediaType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user can allow this package to
								// modify settings, addressed by a package: URI.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.obvavik.shelat"));
								// The outcome comes back in onActivityResult under
								// REQUEST_WRITE_SETTINGS, which rechecks canWriteSettings.
								Audio98695.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Switches for the menu entries; each is checked both when the menu is built and again when
	 * its entry is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// This is called when the user long-presses on a track, to show the
		// track-specific context menu. The track index is stored as the
		// item ID of each menu entry.

		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group ids carry the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
				// sound, 4 share) and are decoded in onContextItemSelected.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);  // group is 6
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only on devices with a phone radio; the other two
			// sounds are offered everywhere.
			if(ringtoneMenuEnabled && hasPhoneRadio())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play, pause and stop do nothing until the playback service is connected; prev and next fall
	 * back to moving the local list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// The service is given this list and a start position of 0 before the play intent,
				// so it plays from the start of the track chosen here.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the list's current index, or index 0 when there is no list.
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio98695");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			// When the service holds this list the service moves to the previous track; otherwise
			// only the local index moves and the rows are redrawn.
			if(isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
			switch(getRepeatMode())
			{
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

	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Repeat entries count as handled only with a playlist; shuffle entries are applied but still
	 * passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		switch(id)
		{
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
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
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio98695.this, audioService.getClass()));
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// The service's now playing text is preferred, skipping the no_track text; a
				// downloadable current item adds its URI. Without a track in the service, the
				// local list's current item is described instead.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isDownloadable())
					{
						if(nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

				// Falls back to naming the app when nothing about a track could be built.
				if(nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");  // no pictures please!
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				saveListState();  // save the list scroll position before refreshing, since the list may change!

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio98695");
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// This is called when the user selects an item from the track-specific
		// context menu (see onCreateTrackMenu). The track index is stored as
		// the item ID and the action as the group ID.

		int i = item.getItemId();
		// The menu item id is the track index; -1 is passed to the superclass untouched.
		if(i != -1)
		{
			switch(item.getGroupId())
			{
				// Starts the track info flow: pendingItem names the track and showing the progress
				// dialog runs onPrepareDialog, which starts the lookup.
				case 6:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							pendingItem = audioItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case 1:
					// Write-settings permission is settled first, then the storage permission
					// inside setAsWithPermission.
					if(ringtoneMenuEnabled)
					{
						if(canWriteSettings())
							setAsWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_RINGTONE, i);
						else
							requestSettingsWritePermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_RINGTONE, i);
					}
					return true;
				case 2:
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
							setAsWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, i);
						else
							requestSettingsWritePermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, i);
					}
					return true;
				case 3:
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
							setAsWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, i);
						else
							requestSettingsWritePermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, i);
					}
					return true;
				case 4:
					if(shareMenuEnabled)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(i);
							if(audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								if(nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain"); // no pictures please!
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if(intent != null)
							startActivity(intent);
					}
					return true;
				case 11:
				{
					// Downloads the track and plays it automatically once it is cached.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// A fresh request code keeps this PendingIntent distinct from others
							// built on the same play intent, so one download's autoplay does not
							// replace another's.
							int requestCode = IdGenerator.next();

							String title = audioItem.title;

							// This play intent is not started now; it is wrapped below as the
							// autoplay action handed to the cache service, with the track index,
							// playlist id, manager prefix, title and a PendingIntent for the
							// manager's load action on the playlist JSON file.
							Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", i);
							intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if(playlist != null)
								intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio98695_PlaylistManager.getPackagePrefix());
							if(title != null && !title.isEmpty())
								intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
							Intent loadIntent = Audio98695_PlaylistManager.createLoadIntent(this, "Audio98695_playlist.json");
							intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// A null PendingIntent skips the download and shows the error toast
							// instead.
							PendingIntent onComplete = PendingIntent.getService(this, requestCode, intent, 0);
							if(onComplete != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent carrying the URI and the
								// autoplay PendingIntent.
								if(cacheService != null)
									cacheService.download(audioItem.uri, false, true, onComplete);
								else
								{
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", onComplete);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio98695");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;
				}
				// Download only, no autoplay; again remote, non-live tracks only.
				case 12:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)  // cache controller service
								cacheService.download(audioItem.uri);
							else
							{
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if(playlist != null && cacheService != null)  // cache controller service
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					return true;
				// Both groups play the selected track and log the same event.
				case 14:
				case 15:
					playTrack(i);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio98695");
					return true;
				// Pauses only when the service holds this list and the selected row is its current
				// track; auto-resume is turned off first.
				case 16:
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;
				case 17:
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					return true;
				// Rewind: for the service's current track it seeks to 0 and zeroes the cached
				// progress; for any other track only the cached progress is zeroed, which needs
				// the cache service.
				case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean updateRequested = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setProgress(playlist.getUri(i), 0);
							updateRequested = true;
						}
						else if(cacheService != null)  // cache controller service
						{
							cacheService.setProgress(playlist.getUri(i), 0);
							updateRequested = true;
						}
						if(updateRequested)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				case 19:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							if(cacheService != null)  // cache controller service
								cacheService.deleteDownload(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}  // switch item.getGroupID()
		}  // if i != -1
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION (-1) for a row being removed, is ignored.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		// Called when a row in the track list is clicked.

		if(trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio98695");
	}

	/**
	 * Stops the blinker, cancels an unfinished track info lookup and drops the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		blinkController.stop();
		// Cancel any pending track info lookup.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * -1 as primary color means no swatch color, so the controls keep their background; the title
	 * color still goes to applyColorTheme, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor)
	{
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(titleColor);
	}

	/** Applies the given color (or the toolbar theme's color for -1) to the music controls. */
	private void applyColorTheme(int color)
	{
		// With -1 the toolbar theme's primary text color is used; if the theme attribute does not
		// resolve (id 0), activeIconColor keeps its previous value.
		if(color == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(id != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
				activeIconColor = color;
			}
		}
		else
			activeIconColor = color;
		// The inactive color starts equal to the active one and becomes the theme's secondary text
		// color when the theme resolves; shuffle and repeat get it here and are re-tinted by mode
		// afterwards.
		inactiveIconColor = activeIconColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(id != 0)
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), activeIconColor);
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if(titleTextView != null)
			titleTextView.setTextColor(activeIconColor);
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if(currentTimeTextView != null)
			currentTimeTextView.setTextColor(activeIconColor);
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if(prevImage != null)
			prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if(nextImage != null)
			nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if(totalTimeTextView != null)
			totalTimeTextView.setTextColor(activeIconColor);
	}

	/**
	 * The share entry always shows as an action with its icon. The refresh entry exists only when
	 * needRefreshAction is set; it is kept in refreshItem so the progress view can go on it, and a
	 * request remembered in refreshExpanded is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshExpanded)
				expandRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entry for the current saved modes each time the menu is about to show, so
	 * the marks follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				MenuItem item = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resID;
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					resID = R.id.shuffle_mode_off;
				else
					resID = R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(resID);
				if(item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				MenuItem item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resID;
				// OFF and any unlisted mode both check the off entry.
				switch(repeatMode)
				{
					case ONE_TRACK:
						resID = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						resID = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						resID = R.id.repeat_mode_all;
						break;
				}
				item = repeatMenu.findItem(resID);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Sets the shuffle mode, updates the indicator and saves the mode. */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if(playlist != null)
		{
			// The local list reshuffles at once when shuffle is turned on; turning it off only
			// changes the mode.
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p;
		if(audioService != null)
			p = audioService.getPlaylist();
		else
			p = null;
		if(p != null)
		{
			p.shuffleMode = mode;
			// The service's list is reshuffled only when we have no list or its order differs from
			// ours, so one list is not shuffled twice.
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
				p.shuffle();
		}

		updateShuffleIcon(mode);

		// Make sure the mode is saved.
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Stored as the enum constant's name, which loadSavedShuffleMode turns back with
				// valueOf.
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * SHUFFLE only re-tints with the active color and keeps the current drawable; every other mode
	 * resets the shuffle drawable and the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service and the local list, then the indicator, the preferences and an
	 * optional toast, so the next getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		// Make sure the mode is saved.
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable, ALL_TRACKS the plain one, both ending with the
	 * active tint; OFF and any other mode use the plain drawable with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			switch(repeatMode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The item is fetched through the adapter, so the index is taken in the list's row order.
	 * Without an adapter item or a connected service only the list's current index changes.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if(audioItem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;  // looked up again when next needed
				// If not bound yet, the service is bound with the same intent and
				// onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed
				// now.
				if(!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On connect, the service instance is taken from the binder, the controls are refreshed, a
	 * paused service makes the current time blink, the two lists are reconciled, and any pending
	 * auto-play starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio service; get the service instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if(audioService != null)
			{
				if(isCurrentPlaylistPlaying())
				{
					AudioService.PlaybackState state = audioService.getState();
					if(state == AudioService.PlaybackState.Paused)
					{
						if(blinkController != null)
							blinkController.start();
					}
				}
			}

			if(playlist != null)
			{
				if(audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if(p == null || p.size() == 0)
					{
						// The service has no playlist yet; give it ours.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						RecyclerView.Adapter adapter;
						if(playlist.matches(p))
						{
							// Same list as the service's: use the service's instance.
							playlist = p;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							adapter = recyclerView.getAdapter();
							if(adapter != null)
								((PlaylistAdapter)adapter).setPlaylist(p);
						}
					}
					// An explicit auto-play track wins over autoPlayPending, which plays index 0;
					// both are cleared once used so a later reconnect does not replay.
					if(autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if(autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switchToCache is called with "audio_cache.dat" before requestMergeAndDelete with
	 * this activity's "Audio98695_cache.dat"; on disconnect the bound flag and currentDownload are
	 * cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the cache service; get the service instance.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio98695_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			currentDownload = null;
		}
	};

	/** Saves the current list scroll state. */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is fully visible, together with
			// the list's player state name and current track.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			// getPreferences gives a file private to this activity, unlike the shared file used
			// for the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString(Audio98695.STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Restores the last saved list scroll state. */
	private void restoreListScroll()
	{
		// Defaults to the top row when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. Cancelling the progress dialog cancels the
	 * lookup and removes the dialog so a later request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							Audio98695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(v != null)
						v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					v = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, status, description) shows its heading,
					// divider and text only when its value is non-empty, and hides all three
					// otherwise.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(v != null)
						{
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					v = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(v != null)
						{
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					v = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(v != null)
						{
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(v != null)
						{
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					v = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(v != null)
						{
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);
							// Posting waits until the view is laid out, so the saved scroll offset
							// lands on the measured content.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Restore the saved scroll position once the view is laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(v != null)
							v.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				if(pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					// Live streams have their server status page fetched; other tracks have tag
					// metadata read from the asset or the stream.
					if(audioItem.type.isLiveStream())
					{
						// Worked example: if the fetch for stream U last failed with
						// NO_STATUS_PAGE or BAD_HTML, lastErrorHtml equals U, so the next request
						// for U skips the fetch and shows the item with empty status info.
						if(isNewErrorPage(audioItem.uri))
						{
							pendingItem = audioItem;
							StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(TrackInfo2 result)
								{
									showTrackInfo(audioItem, result);
								}

								@Override
								public void onError(String url, int code)
								{
									if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
										lastErrorHtml = url;
								}
							});
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
							showTrackInfo(audioItem, TrackInfo2.empty());
					}
					else
					{
						pendingItem = audioItem;

						// The dialog is shown at once with empty metadata. When a result arrives
						// its artist, album and year are posted to the same handler after
						// showTrackInfo's own post, so they run later, overwrite the blanks, and
						// the dialog is rebuilt.
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								showTrackInfo(audioItem, TrackInfo2.empty());
								if(result != null)
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											trackInfoArtist = result.artist;
											trackInfoAlbum = result.album;
											trackInfoYear = result.year;
											// Removing before showing makes onCreateDialog build a
											// new dialog, so onPrepareDialog fills it with the new
											// fields.
											Audio98695.this.removeDialog(DIALOG_TRACK_INFO);
											Audio98695.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
							}
						};

						if(audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String fileName = audioItem.uri;
								// Worked example: folder "music" and URI "a.mp3" open the asset
								// "music/a.mp3"; a null or empty folder opens the URI as it is.
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								final AssetFileDescriptor fd = getAssets().openFd(fileName);
								task.execute(fd);
							}
							catch(IOException ex)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// the dialog still appears with the item's own title and
								// description.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if(handler != null)
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									});
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// With no track pending, the progress dialog is removed and an error toast
					// shown; posting runs this after the current prepare call has returned.
					if(handler != null)
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								Audio98695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio98695.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
	 * info dialog filled from the item and the status result.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					Audio98695.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null or empty result shows just the item's title; otherwise the song title
					// from the result follows the item title after two line separators, when it is
					// non-empty.
					if(result == null || result == TrackInfo2.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String eol = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + eol + eol + result.getSongTitle() : audioItem.title;

						StringBuilder sb = new StringBuilder();
						// A non-zero status reads as online, then listener counts, peak and
						// maximum listeners, and bitrate follow, one per line.
						sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(eol);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year start blank here; file tracks get them filled by the
					// later post in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio98695.this.showDialog(DIALOG_TRACK_INFO);
					isNewErrorPage(audioItem.uri);
				}
			});
	}

	/** Retrieves the last saved repeat mode from Preferences. */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		// Returns null only when the preferences cannot be opened; with nothing saved the default
		// is OFF. A saved string that is not a RepeatMode constant name makes valueOf throw
		// IllegalArgumentException.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/* Retrieves the last saved shuffle mode from Preferences. */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * The saved preference wins over the list's own mode; the list, then the service, then OFF are
	 * used only when loadSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	/** Gets the preferences shared by the audio activities. */
	private SharedPreferences getAppPreferences()
	{
		// A fixed file name, so every activity opening it sees the same saved modes.
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/** Returns true if the service is available and the current list matches the service's playlist. */
	private boolean isCurrentPlaylistPlaying()
	{
		// Playback state is not consulted: a paused or stopped service still yields true when its
		// list matches this one.
		boolean playing = false;
		if(audioService != null)
		{
			if(playlist != null)
			{
				Playlist p = audioService.getPlaylist();
				if(playlist.matches(p))
					playing = true;
			}
		}
		return playing;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this list. State changes drive the seek
	 * bar, play/pause buttons, blinking and title and then redraw the list; position, now playing
	 * text and error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!isCurrentPlaylistPlaying())
				return;
			if("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch(state)
				{
					// Stopped resets the seek bar and time, shows the play button, stops blinking
					// and clears the title unless it already shows no_track.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null)
							blinkController.start();
						break;
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a new text is
				// blanked whenever a real title is currently shown.
				if(title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			}
			else if("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.obvavik.shelat.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * With the menu built, the progress view goes on the refresh item and refreshExpanded becomes
	 * false; without it refreshExpanded stays true so onCreateOptionsMenu applies it later.
	 */
	private void expandRefreshItem()
	{
		boolean stopRefreshImmediately = true;
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			stopRefreshImmediately = false;
		}
		refreshExpanded = stopRefreshImmediately;
	}

	/**
	 * Removes the progress view and clears any remembered request, so a later menu rebuild does
	 * not show it again.
	 */
	private void collapseRefreshItem()
	{
		if(refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshExpanded = false;
	}

	static final String STATUS_TEXT = "StatusText";
	private int displayRotation = -1;

	/**
	 * Starts expanding the playlist in the playlist manager service.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio98695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio98695_PlaylistManager.class);

        // A builder with only the id, source, modes and owner is stored as the manager's loaded
        // list before the EXPAND request.
        final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio98695/playlist_62";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio98695_PlaylistManager.setLoadedPlaylist(pb.build());

		// The same resource arrays used for direct building go to the manager, which is told to
		// save the list to the JSON file after expanding.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98695_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98695_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98695_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98695_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98695_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		expandRefreshItem();
	}

	/**
	 * The first call creates the adapter and later calls hand it the new list, then the saved
	 * scroll position is restored.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98695));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if(adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}

		restoreListScroll();

		if(playlist != null && audioService != null)
		{
			if(this.autoPlayTrack >= 0)
			{
				boolean differs = !playlist.matches(audioService.getPlaylist());
				// Auto-play starts when the service is stopped, or paused on a different list; &&
				// binds tighter than ||, so a stopped service always qualifies.
				if(audioService.isStopped() || audioService.isPaused() && differs)
					playTrack(this.autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(this.autoPlayPending)
			{
				boolean differs = !playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && differs)
					playTrack(0);
			}
			else
				return;
			// Reached only when an auto-play request was examined, whether or not it started a
			// track.
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded list to the service, carrying over the service's
	 * current track and player state when the lists match.
	 */
	private void mergeServicePlaylist(Playlist newList)
	{
		// Does nothing until the service is connected. When the service already has a list, the
		// new one inherits its player state, and, for a matching list, its current track.
		if(audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null)
			{
				Playlist.prepare();

				// When the service already holds a list equal to our current one, no index search
				// is needed.
				if(!oldList.isEqualTo(playlist))
				{
					// A non-matching list is not handed to the service at all.
					if(!oldList.matches(newList))
						return;
					int oldCurrentTrackIndex = oldList.getCurrentIndex();
					int newCurrentTrackIndex = oldCurrentTrackIndex;
					// Worked example: the old list's index is 3 but the service plays another
					// item, or the index is -1; the new list is then searched for that item, then
					// by its URI, and its index is set only if the search found a valid position.
					if(oldCurrentTrackIndex == -1 || !AudioItem.areSame(oldList.getItem(oldCurrentTrackIndex), audioService.getCurrentItem()))
					{
						// The current index doesn't match the current track.
						// Try to find a track that matches what the service is playing.

						newCurrentTrackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							newCurrentTrackIndex = newList.indexOf(currentItem);
							if(newCurrentTrackIndex == -1)
								newCurrentTrackIndex = newList.indexOfUri(currentItem.uri);
						}
					}
					if(newList.isValidIndex(newCurrentTrackIndex))
						newList.setCurrentIndex(newCurrentTrackIndex);
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's list with the saved modes and hand it to the
	 * service; NOT_LOADED starts an expand; an expanding error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old local list.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				final Playlist loaded = Audio98695_PlaylistManager.getLoadedPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// After a load the list is written back to the playlist file through the
					// manager.
					savePlaylistToFile();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if(audioService != null)
					{
						if(isCurrentPlaylistPlaying())
						{
							AudioService.PlaybackState state = audioService.getState();
							if(state == AudioService.PlaybackState.Paused)
							{
								if(blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			}
			else if("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so one is built by expanding.
				Audio98695.this.expandPlaylist();
			}
			else if("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				final Playlist loaded = Audio98695_PlaylistManager.getLoadedPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The progress view is removed even when no list came back.
				Audio98695.this.collapseRefreshItem();
			}
			else if("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// Only ERROR_EXPANDING collapses the refresh item; other errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							collapseRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager saves the list it was last given, so the list is set before the SAVE intent goes
	 * out.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio98695.PlaylistManager.action.SAVE", null, this, Audio98695_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98695_playlist.json");
		Audio98695_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Skipped until the current time view has been looked up; afterwards the view is left visible
	 * so the blinker cannot stop it hidden.
	 */
	private void stopBlinking()
	{
		if(blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list position is saved every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainedInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Checks in order that external storage is mounted, the index is valid, the track is not a
	 * live stream, and a ringtone has a phone radio; each failure shows a toast instead of
	 * starting the service.
	 */
	private void startSetRingtoneService(int selectedIndex, int ringtoneType)
	{
		boolean externalStorage = isExternalStorageMounted();
		if(externalStorage)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resID;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resID);

	}

	/**
	 * Assumes a radio when the telephony service is unavailable; otherwise any phone type except
	 * NONE counts.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasRadio = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephony != null)
		{
			// Return Phone Radio State
			int phoneType = telephony.getPhoneType();
			hasRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasRadio;
	}

	/**
	 * Playing counts only for this list, and exactly one of play and pause is visible at any time.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistPlaying();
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
	 * statusText keeps the shown title so it can be saved and compared against no_track.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
	 * both services together because onStart binds them under the same flags, unregisters the
	 * receivers, and drops cached views that recreation will look up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio98695_PlaylistManager.isSaving(this))
				savePlaylistToFile();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		collapseRefreshItem();
	}

	/**
	 * EXPANDED expands again; SAVED reloads the file, accepted for one day (86,400,000 ms); any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio98695_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// Reload existing list instead of expanding
				long maxAge = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Binds both services once, registers each receiver only if none is held, and refreshes the
	 * seek bar from whatever service is already connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obvavik.shelat.Audio98695.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing.
	}

	/**
	 * Fire and forget: the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio98695.PlaylistManager.action.LOAD", null, this, Audio98695_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98695_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The request code is the media type from setAsWithPermission; a grant starts the ringtone
	 * service for pendingTrackIndex, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Reset these flags only when they're no longer in use.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored offset is saved.
		if(showingTrackInfo && trackInfoView != null)  // user is currently looking at track info
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshExpanded);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Stops quietly once the service or seek bar is gone, since both are null-checked
			// before each update.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself only while playing, so a pause or stop ends the
					// once-a-second updates.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The seek bar is looked up again on every call, since onStop drops it.
	 */
	private void updateSeekBar()
	{
		// Force initial update
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Controls come alive only for this list; otherwise everything is reset to no track
			// and the list is redrawn.
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasTrack();
				if(hasTrack)
				{
					seekBar.setMax(audioService.getDuration());  // if known
					// The title is taken from the service only when none is shown yet or it shows
					// no_track, so an error message is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Only user drags seek the service, and only when it holds this list; the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Resets every control to the no-track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Updates any cache status icons that might have been pending
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Caches the view, which also gives the blink runnable the view it toggles.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
}
