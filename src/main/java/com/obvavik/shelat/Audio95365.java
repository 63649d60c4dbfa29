/*
 * Runs an audio playlist screen that binds to a playback service and a cache service and keeps the
 * seek bar, play/pause buttons, title and list rows in step with the local broadcasts those
 * services send. The playlist is built straight from array resources, or for expandable track
 * lists it is loaded, expanded and saved through a playlist-manager service whose results arrive
 * at PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and pushed
 * into both this activity's playlist and the service's playlist. Context-menu entries encode the
 * row position as the item id and the action as the group id, and cover setting a sound, sharing,
 * track info, playback and cache control. Binding and receiver registration happen in onStart and
 * are undone in onStop, so service state is only tracked while the screen is visible.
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
import android.content.res.Resources;
import android.graphics.Color;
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

@SuppressWarnings("ConstantConditions")
public class Audio95365 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * One checker is shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	//**********************************************************************
	// public class SetRingtoneReceiver
	//**********************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	//**********************************************************************
	// public class PlaylistManagerReceiver
	//**********************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean resume = true;

				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. It stays true only when the service is bound and either has no
				// playlist or holds one matching ours; if the service is playing some other
				// playlist it is false and the service is not repointed in the resume step below.
				if ((service == null) || ((service.getPlaylist() != null) && !service.getPlaylist().matches(playlist)))
					resume = false;

				// Read before the swap so the new playlist inherits the modes currently in force
				// instead of whatever modes were stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio95365_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track over to the loaded copy before the list
					// is redrawn, so the highlighted row matches what the service is playing.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded playlist back through the manager together with
					// the modes just applied to it.
					savePlaylist();

					if (resume)
					{
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					// Refreshes duration, position and play/pause state against the service now
					// that the playlist object has changed.
					updateSeekBar();

					// Animate flashing indicator for the track if it's paused.
					if ((service != null) && isPlayingCurrentPlaylist())
					{
						// Get the cached service state.
						AudioService.PlaybackState cachedState = service.getState();

						// Start blinking track's row if the service state is "Paused".
						if (cachedState == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the track arrays are expanded instead; the manager
				// answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding, and the spinner
				// is collapsed whether or not a playlist came back.
				boolean resume = true;

				if ((service == null) || ((service.getPlaylist() != null) && !service.getPlaylist().matches(playlist)))
					resume = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio95365_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resume)
					{
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				// Runs even when the manager reported no playlist, so the spinner started by
				// expandPlaylist does not stay up.
				collapseRefreshAction();
			}
			else if ("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other non-null string. Only ERROR_EXPANDING
				// changes the UI.
				String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	//**********************************************************************
	// public class AudioServiceReceiver
	//**********************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we're not playing from the current playlist, ignore.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must be a PlaybackState constant name; a missing extra or
				// unknown name makes valueOf throw.
				String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				int streamType = intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button early and resets the seek bar and current
					// time to zero for the incoming track.
					case Preparing :
					{
						// Get the track title from the service.
						if (service != null)
							setTrackTitle(service.getNowPlayingText());

						updatePlayPauseButtons(true);

						// Stop flashing indicator.
						stopBlinking();

						// Reset seek position.
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped :
						// onStop clears seekBar, so after a restart it may need to be looked up
						// again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						// Set the progress bar position to the very beginning.
						if (seekBar != null)
							seekBar.setProgress(0);

						// Set the current time text to 0:00 .
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop flashing indicator.
						stopBlinking();

						// Clear the title text unless it says "no track".
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// updateSeekBar re-reads duration and position from the service and restarts
					// the one-second progress loop.
					case Playing :
					{
						updateSeekBar();

						updatePlayPauseButtons(true);

						// Stop flashing indicator.
						stopBlinking();
						break;
					}

					// Paused starts the blinker flashing the current time; the Preparing, Stopped
					// and Playing cases stop it again.
					case Paused :
						updatePlayPauseButtons(false);

						// Start flashing indicator.
						if (blinker != null)
							blinker.start();
						break;

					default :
						break;
				}

				// Show/hide list item indicators by refreshing the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
			{
				// Display the new position in the track.
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar's maximum, which
					// updateSeekBar takes from service.getDuration(); TimeFormatter turns it into
					// the displayed time.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A real text is blanked
				// while the service is stopped, unless the title already shows "no track", in
				// which case the new text is shown.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if (
					(service != null) &&
					(service.getState() == AudioService.PlaybackState.Stopped) &&
					((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
			{
				// Get the track title from the service's error message.
				String error = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title untouched.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	//**********************************************************************
	// public class AudioCacheServiceReceiver
	//**********************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//**********************************************************************
	// class CacheSyncTask
	//**********************************************************************
	final class CacheSyncTask extends AsyncTask
	{
		Audio95365 form;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reads through form rather than the enclosing instance's fields.
			Playlist playlist = form.playlist;
			boolean updatedUI = false;
			if ((playlist != null) && (form.cacheService != null))
			{
				// hasCallingNetwork comes from NetworkState.isWifi() and gates accepting
				// downloaded files; hasWifiNetwork comes from NetworkState.isOnline() and gates
				// starting queued downloads.
				boolean hasCallingNetwork = NetworkState.isWifi();
				boolean hasWifiNetwork = NetworkState.isOnline();

				if (form.service != null)
				{
					// Determine whether we're playing for the current playlist.
					boolean isCurrent = form.playlist.matches(form.service.getPlaylist());

					// When the service holds another playlist, AudioItem.empty() stands in so
					// isSameTrack fails for every row and none is marked as playing.
					AudioItem currentItem = (isCurrent) ? form.service.getCurrentItem() : AudioItem.empty();

					// Check the items in the playlist and correct the cache state as needed.
					int size = form.playlist.size();
					// isCancelled is checked on each pass so the cancel(true) issued in onStop
					// ends the loop early.
					for (int index = 0; (index < size) && !isCancelled(); ++index)
					{
						AudioItem acItem = form.playlist.getItem(index);
						if (acItem != null)
						{
							String fileName = acItem.uri;
							boolean isCurrentItem = acItem.isSameTrack(currentItem);

							if (form.cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = form.cacheService.getItem(fileName);

								// A pinned item is marked not downloaded unless hasCallingNetwork
								// is true and its cache file exists.
								if (cacheItem.pinned)
								{
									// The download is stale unless its file is there.
									if (!(hasCallingNetwork && form.cacheFileExists(cacheItem.fileName)))
									{
										form.cacheService.setDownloaded(fileName, false);
										updatedUI = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (hasCallingNetwork && form.cacheFileExists(cacheItem.fileName))
										form.cacheService.setDownloaded(fileName, true);
									else
										form.cacheService.setState(fileName, CacheItem.CacheState.NONE);
									updatedUI = true;
								}

								// Taken from the CacheItem fetched before the setDownloaded and
								// setState calls above.
								CacheItem.CacheState state = cacheItem.state;

								// If the item is queued and we're online, start downloading it.
								if (hasWifiNetwork && (state == CacheItem.CacheState.QUEUED))
								{
									// Queued items start downloading only when online, and never for
									// invalid items or live streams.
									if (acItem.isDownloadable() && !acItem.type.isLiveStream())
										form.cacheService.download(acItem.uri);
								}
								// Else if the item claims to be playing but isn't the current one...
								else if (((state == CacheItem.CacheState.PLAYING) ||
										 (state == CacheItem.CacheState.STREAMING)) && (!isCurrent || !isCurrentItem))
								{
									form.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									updatedUI = true;
								}
							}

							// Mark the state of the item that is being played.
							if (isCurrent && isCurrentItem)
							{
								if (form.service.isPlaying())
								{
									if (form.service.isStreaming())
										form.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									else
										form.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!form.service.isPaused())
										continue;
									form.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
								}
								updatedUI = true;
							}
						}
					}
				}
				else
				{
					// Check the items in the playlist and correct the cache state as needed.
					int size = form.playlist.size();
					for (int index = 0; (index < size) && !isCancelled(); ++index)
					{
						AudioItem acItem = form.playlist.getItem(index);
						if (acItem != null)
						{
							String fileName = acItem.uri;
							if (form.cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = form.cacheService.getItem(fileName);

								if (cacheItem.pinned)
								{
									if (hasCallingNetwork && form.cacheFileExists(cacheItem.fileName))
										continue;
									form.cacheService.setDownloaded(fileName, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (hasCallingNetwork && form.cacheFileExists(cacheItem.fileName))
										form.cacheService.setDownloaded(fileName, true);
									else
										form.cacheService.setState(fileName, CacheItem.CacheState.NONE);
								}
								updatedUI = true;
							}
						}
					}
				}
			}
			else if (form.playlist != null)
			{
				AudioCacheService cacheService = form.cacheService;
			}

			// Boxed into a Boolean; onPostExecute casts it back.
			return updatedUI;
		}

		@Override
		protected void onPostExecute(Object results)
		{
			Boolean updatedUI = (Boolean)results;
			// Rows are redrawn only when the task was not cancelled and at least one cache state
			// changed.
			if (!isCancelled() && updatedUI && (form.recyclerView != null))
			{
				RecyclerView.Adapter adapter = form.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// member variables
	//////////////////////////////////////////////////////////////////////

	private LocalBroadcastManager localBroadcast;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track arrays must be expanded through the playlist manager. It decides
	 * load-versus-build in onCreate, saving in onStop and reloading in onRestart, and is kept
	 * across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is created, and null again when the refresh item was removed; the
	 * spinner helpers act on it only when present.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
	 * once refreshItem is known.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate both which context-menu entries are added and whether their handlers act.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * May be replaced by the service's own matching instance on connection or by a manager-loaded
	 * copy. It stays null until loading finishes when the track list is expandable, so every use
	 * checks it.
	 */
	private Playlist playlist;

	/**
	 * A saved preference wins. loadSavedRepeatMode yields OFF when no value is stored, so the
	 * playlist, service and OFF fallbacks are reached only when getPlayerPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (service != null)
				mode = service.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (service != null)
				mode = service.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Returns null only when the preferences are unavailable. A missing key gives SEQUENTIAL, and
	 * a stored string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}

	/**
	 * Same contract as loadSavedShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}

	/**
	 * The sound request in progress (1 ringtone, 2 notification, 3 alarm, as mapped onto
	 * setItemAsSound types) and the row it is for; -1 means none. Both go into the instance state
	 * so a permission prompt survives recreation.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType  = PlayerType.STREAM;

	//Used for Toast
    private Toast toast = null;

    //Used for main control of background color & accent color
	private int toolbarColor;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask only lowers the alpha byte: 0xFFFFFFFF & 0xDFFFFFFF
	 * gives 0xDFFFFFFF, white at alpha 223 of 255. applyThemeColor replaces both values.
	 */
	private int activeColor = Color.WHITE & 0xDFFFFFFF;
	private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

	// AudioService
	private AudioService service;
	/**
	 * Registered in onStart and set back to null in onStop after unregistering, which lets the
	 * next onStart register a fresh one.
	 */
	private AudioServiceReceiver serviceReceiver;

	// AudioCacheService
	private AudioCacheService cacheService;

	/** Bound state of service: false = unbound. */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so a second onStart before the callback arrives does not
	 * bind again; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;

	/** Bound state of cacheService: false = unbound. */
	private boolean cacheBound;

	/** Receivers */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataTask pendingCacheTask;

	/**
	 * Audio interface variables to facilitate updates to the seek bar.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	// Buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blinking of the current time while paused.
	private boolean titleBlinkVisible = false;
	/**
	 * Flashes the current-time text while playback is paused; stopBlinking makes it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Runnable for the seek bar to use for updates to the current time
	private final Handler handler = new Handler();
	/**
	 * Each tick copies the service position into the seek bar and time text. It reschedules itself
	 * every 1000 ms only while the service is playing, so the loop ends on its own after a pause
	 * or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (service != null)
			{
				if (seekBar != null)
				{
					int seekPosition = service.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Set the progress bar to update again in one second.
					if (service.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// For handling screen rotations
	private int displayRotation = -1;

	/**
	 * The track whose info is being fetched. Set before showDialog(3), read in onPrepareDialog,
	 * saved in the instance state, and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * A MetadataTask to retrieve the track metadata.
	 */
	TrackInfoTask infoTask;

    /**
     * The last stream address whose lookup failed with NO_STATUS_PAGE or BAD_HTML; isNewHtml then
     * refuses to query that address again. It is written from a download-listener callback, hence
     * volatile.
     */
    volatile String lastBadHtml;

    /**
	 * Information from the metadata task.
	 */
	private View infoView;
	/**
	 * Content of the track-info dialog; saved and restored so the dialog can be rebuilt after
	 * recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	// ScrollViews.
	int infoScrollY;

	/*
	 * "Now playing" text.
	 */
	private String statusText;

	/**
	 * Resolved lazily in onCreate and used to name the app in the generic share text.
	 */
	int appNameResId = -1;
	/**
	 * Row to auto-play, taken from the launch intent only on a fresh create; whichever of
	 * refreshPlaylistView or the service connection first has both playlist and service consumes
	 * it. -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstPending;

	/** For remembering whether we're showing the track info view when we are saved/restored. */
	boolean showingTrackInfo;

	//**********************************************************************
	// protected methods
	//**********************************************************************

	/**
	 * Initializes background color to be used
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor((toolbarColor));
		}

		// Color UI elements including list elements.
		applyThemeColor(textColor);
	}

	/**
	 * Colors the UI elements according to the swatch color
	 */
	private void applyThemeColor(int textThemeColor)
	{
		// With -1 the active color becomes the toolbar theme's primary text color, or keeps its
		// previous value when that theme attribute is absent. The inactive color is derived from
		// the active one through the theme's secondary text color. Playback buttons and times use
		// the active color; shuffle and repeat start inactive and are recolored by their update
		// methods when on.
		if (textThemeColor == -1)
		{
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else
			this.activeColor = textThemeColor;
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);

		// Set the various colors
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(activeColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio95365_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * SHUFFLE tints the existing drawable with the active color; every other mode resets the
	 * shuffle drawable and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE :
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL :
				default :
					Resources res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is shuffled first so the service's copy can be compared against it.
	 * svcPlaylist may be the very same object as playlist after onServiceConnected adopted the
	 * service's instance, and then it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toast)
	{
		// Set shuffle mode in playlist, service playlist, and update the icon.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist = null;
		if (service != null)
			svcPlaylist = service.getPlaylist();

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's copy is reshuffled only when its order differs from ours, which
				// was just shuffled above.
				if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist))
					svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		// Save shuffle mode in preferences.
		SharedPreferences prefs = getPlayerPreferences();
		// commit writes synchronously, so the next getShuffleMode call, which reads this
		// preference first, already sees the new mode.
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}

		// The options-menu path passes null, so no toast appears there.
		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
	 * the plain icon active; any other value is treated like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			Resources res;
			switch (mode)
			{
				case OFF :
				    res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through setRepeatMode while the local playlist's field is set
	 * directly; the mode is then stored under REPEAT_MODE so getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast)
	{
		// Set repeat mode in service, playlist, and icon.
		if (service != null)
			service.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIcon(newMode);

		// Save repeat mode in preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
			showToast(toast);
	}

	/**
	 * The same listener is attached to both buttons; the callers tell them apart by the
	 * whichButton argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request code 50 matches the write-settings screen started by requestWriteSettings. The
	 * result code is not used; canWriteSettings is checked again, and if the permission is now
	 * held the saved request continues to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionCode != -1) && (pendingTrackPosition != -1))
					setSoundWithStoragePermission(pendingPermissionCode, pendingTrackPosition);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the permission codes 1, 2 and 3, which map to setItemAsSound types 1, 2
	 * and 4. The pending request is cleared afterwards for every code, including those handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1 :
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// We can now set the ringtone since permission was granted.
					setItemAsSound(pendingTrackPosition, 1);
				}
				break;
			case 2 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// We can now set the notification sound since permission was granted.
					setItemAsSound(pendingTrackPosition, 2);
				}
				break;
			case 3 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// We can now set the alarm sound since permission was granted.
					setItemAsSound(pendingTrackPosition, 4);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset even when the grant was refused, so a later result cannot act on a stale row.
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Stores the pending request first because the dialog and system-prompt paths finish later and
	 * read it back. With storage permission already granted the sound is set immediately;
	 * otherwise a rationale dialog or a direct permission request follows, using permissionCode as
	 * the request code.
	 */
	private void setSoundWithStoragePermission(int permissionCode, final int position)
	{
		pendingPermissionCode = permissionCode;
		pendingTrackPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE :
								// Uses the field rather than the parameter because the click
								// arrives after this method returned; the field was set on entry.
								ActivityCompat.requestPermissions(Audio95365.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingPermissionCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (permissionCode)
			{
				case 1 :
					setItemAsSound(position, 1);
					break;
				case 2 :
					setItemAsSound(position, 2);
					break;
				case 3 :
					setItemAsSound(position, 4);
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Stores the request, then asks for confirmation; the positive button opens the system screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int permissionCode, int position)
	{
		pendingPermissionCode = permissionCode;
		pendingTrackPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE :
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    goToSettings.setData(Uri.parse("package:com.obvavik.shelat"));
					    Audio95365.this.startActivityForResult(goToSettings, 50);
				     	break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						pendingPermissionCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}

	/**
	 * Also true when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index and a non-null item. Live
	 * streams are rejected; a ringtone (type 1) additionally needs telephony, other types do not.
	 * The actual change is made by SetRingtoneService from the item, playlist folder and type.
	 */
	private void setItemAsSound(int position, final int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem acItem = null;
				if (playlist.isValidIndex(position))
					acItem = playlist.getItem(position);

				if (acItem != null)
				{
					if (acItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (type != 1))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", acItem);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED passes; a read-only mount reports a different state string and counts as
	 * not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String extStorState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorState);
	}

	/**
	 * Accepts sound types 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case 4 :
				resId = R.string.alarm_sound;
				break;

			case 2 :
				resId = R.string.notification_sound;
				break;

			case 1 :
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play :
					if (service != null)
					{
						// Send the play command to the service.
						service.setPlaylist(playlist);
						service.startPosition = 0;

						Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
						int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
						intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						startService(intent);

						// Track in Analytics.
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio95365");
					}
					break;

				case R.id.pause :
					if (service != null)
						startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
					break;

				case R.id.stop :
					if (service != null)
						startService(new Intent(service.getStopAction(), null, this, service.getClass()));
					break;

				case R.id.prev :
					// Prev and next drive the service only when it holds this playlist; otherwise
					// just the local cursor moves and the rows are redrawn, with nothing played.
					if (this.isPlayingCurrentPlaylist())
					{
						startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
					}
					else if (playlist != null)
					{
						// Set new playlist position.
						playlist.previous();

						// Refresh current display.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next :
					if (this.isPlayingCurrentPlaylist())
					{
						startService(new Intent(service.getNextAction(), null, this, service.getClass()));
					}
					else if (playlist != null)
					{
						// Set new playlist position.
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Refresh current display.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle :
				{
					// Toggles based on the mode getShuffleMode reports, which is normally the
					// saved preference.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat :
					// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF :
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK :
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS :
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default :
							break;
					}
					break;
			}
		}
	}

	/**
	 * Looks the view up on first use and silently does nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. The track-info entry appears only when the row has an
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if ((playlist != null) && (playlist.isValidIndex(pos)))
		{
			AudioItem acItem = playlist.getItem(pos);
			if (acItem != null)
			{
				menu.setHeaderTitle(acItem.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An id of -1 is not a row position, so the item is left to super.
		int pos = item.getItemId();
		if (pos == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1 :
				// Groups 1 to 3 need the write-settings permission first and then storage
				// permission; the permission code passed on is the group id.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithStoragePermission(1, pos);
					else
						requestWriteSettings(1, pos);
				}
				break;

			case 2 :
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithStoragePermission(2, pos);
					else
						requestWriteSettings(2, pos);
				}
				break;

			case 3 :
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithStoragePermission(3, pos);
					else
						requestWriteSettings(3, pos);
				}
				break;

			case 4 :
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem acItem = playlist.getItem(pos);
						if (acItem != null)
						{
							// buildListeningText wraps the result in the listening_to resource.
							String sharedText = buildListeningText(acItem);

							// If sharedText is empty, use the generic "listening to" message.
							if (sharedText.length() == 0)
								sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					AudioItem acItem = playlist.getItem(pos);
					if (acItem != null)
					{
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingItem.
						pendingItem = acItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11 :
			{
				// Request caching, then autoplay the file when it finishes caching.
				if (playlist != null)
				{
					AudioItem acItem = playlist.getItem(pos);
					if ((acItem != null) && acItem.isDownloadable() &&
							!acItem.type.isLiveStream())
					{
						// Create a pending intent to request playback.
						int requestCode = IdGenerator.next();
						String title = acItem.title;

						// The play intent carries the row, playlist name, manager prefix, optional
						// title and a PendingIntent that loads the saved playlist file; wrapped as
						// a PendingIntent, it becomes the cache service's autoplay action.
						Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", pos);
						intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.name);

						intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95365_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							intent.putExtra("com.obvavik.shelat.extra.TITLE", title);

						Intent loadIntent = Audio95365_PlaylistManager.createLoadIntent(this, "Audio95365_playlist.json");
						intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent carrying the same address and
							// autoplay intent.
							if (cacheService != null)
							{
								cacheService.download(acItem.uri, false, true, pendingIntent);
							}
							else
							{
								// Start the file download.
								Intent startIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", acItem.uri);
								startIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								startIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}

							// In Analytics, track the user's actions.
							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio95365");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
            case 12:
            {
                // Request caching without autoplay.
                if (playlist != null)
                {
                    AudioItem acItem = playlist.getItem(pos);
                    if ((acItem != null) && acItem.isDownloadable() &&
                            !acItem.type.isLiveStream())
                    {
                        // Same two routes as group 11, without an autoplay intent.
                        if (cacheService == null)
                        {
                            // Start the file download.
                            Intent startIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", acItem.uri);
                            startIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                        else
                        {
                            cacheService.download(acItem.uri);
                        }
                    }
                }
                break;
            }
            case 13 :
			{
				// Cancelling needs a bound cache service; without one nothing happens.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem acItem = playlist.getItem(pos);
					if (acItem != null)
						cacheService.cancelDownload(acItem.uri);
				}
				break;
			}
			case 14 :
			case 15 :
				playTrack(pos);
				// In Analytics, track the user's actions.
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio95365");
				break;
			case 16:
				// Send the pause command to the service.
				if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()) &&
					playlist.isCurrentIndex(pos))
				{
					service.startPosition = 0;
					service.setAutoResume(false);
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				break;
			case 17:
				// Send the stop command to the service.
				if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()) &&
						playlist.isCurrentIndex(pos))
				{
					service.startPosition = 0;
					service.setAutoResume(false);
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				break;
			case 18:
				{
					if ((service != null) && (playlist != null))
					{
						boolean changed = false;
						// The current track is also rewound in the service; any other row only has
						// its stored cache progress reset, which needs a bound cache service.
						if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(pos))
						{
							service.startPosition = 0;
							service.setAutoResume(false);
							service.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(pos), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(pos), 0);
							changed = true;
						}

						// Refresh the view if we changed anything.
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
 				}
 				break;
			case 19:
				// Delete the cached file.
				if (playlist != null)
				{
					AudioItem acItem = playlist.getItem(pos);
					if (acItem != null)
					{
						// Without a bound cache service the delete is requested by starting the
						// service with a DELETE intent instead.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", acItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteDownload(acItem.uri);
						}
					}
				}
				break;
			default:
				// Unknown groups fall through to super; every handled group returns true even when
				// its checks made it do nothing.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The current index is set first so the list highlights the row even when no service is bound.
	 * The item comes from the adapter, so a position outside its data plays nothing.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem acItem = (adapter != null) ? adapter.getItem(pos) : null;
		if ((acItem != null) && (service != null))
		{
			// Send the play command to the service.
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setAutoResume(false);

			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", pos);
			startService(intent);

			// Update UI.
			titleView = null;	// causes update on service connection or resume.
			// When the service is not yet bound, the play intent itself is used to bind, and
			// updateSeekBar then runs from onServiceConnected instead of here.
			if (!serviceBound)
			{
				// Bind to the service.
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update the UI.
			updateSeekBar();
		}
	}

	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (pos < 0)
			return;

		playTrack(pos);

		// In Analytics, track the user's actions.
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio95365");
	}

	/**
	 * The adapter is created once and later only given the new playlist. A pending auto-play
	 * starts only when the service is stopped, or paused on a different playlist, so it never
	 * interrupts this playlist's playback; autoPlayTrack is consumed either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio95365
			);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if ((playlist != null) && (service != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.matches(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !matches))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// The early return leaves playFirstPending untouched.
				if (!playFirstPending)
					return;

				boolean matches = playlist.matches(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !matches))
					playTrack(0);
			}
			playFirstPending = false;
		}
	}

	/**
	 * Moves the service onto a freshly loaded copy while keeping its place. If the service holds
	 * an unrelated playlist it is left alone. Otherwise its old index is kept when that row still
	 * holds the service's current item; if not, the loaded copy is searched first for an equal
	 * item and then for one with the same address, and a valid result becomes the copy's current
	 * index.
	 */
	private void updateServicePlaylist(Playlist loadedPlaylist)
	{
		if ((service != null) && (loadedPlaylist != null))
		{
			Playlist current = service.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.isEqualTo(playlist))
				{
					if (!current.matches(loadedPlaylist))
						return;

					// Our playlist has been refreshed. Find the newly-loaded
					// playlist's corresponding item and update its index.
					int oldIndex = current.getCurrentIndex();
					if ((oldIndex == -1) ||
							(!AudioItem.areSame(current.getItem(oldIndex), service.getCurrentItem())))
					{
						// Look for a matching item, then for an item with a matching file name.
						AudioItem acItem = service.getCurrentItem();
						if (acItem != null)
						{
							oldIndex = loadedPlaylist.indexOf(acItem);

							if (oldIndex == -1)
								oldIndex = loadedPlaylist.indexOfUri(acItem.uri);
						}
						else
						{
							oldIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(oldIndex))
						loadedPlaylist.setCurrentIndex(oldIndex);
				}

				// The copy also takes over the service's playback state.
				loadedPlaylist.playerState = service.getState();
			}

			service.setPlaylist(loadedPlaylist);
			service.startPosition = 0;
		}
	}

	/**
	 * The manager is given the playlist through its static setter before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		// Get the playlist writing intent.
		Intent intent = new Intent("com.obvavik.shelat.Audio95365.PlaylistManager.action.SAVE", null, this, Audio95365_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95365_playlist.json");

		// Set the playlist in the manager.
		Audio95365_PlaylistManager.setCurrentPlaylist(playlist);

		// Call the playlist writing service.
		startService(intent);
	}

	/**
	 * ageMs is the maximum accepted age of the saved file: onCreate passes 86,400,000 ms (one
	 * day), or 0 when restoring track info.
	 */
	private void loadPlaylist(long ageMs)
	{
		// Get the playlist reading intent.
		Intent intent = new Intent("com.obvavik.shelat.Audio95365.PlaylistManager.action.LOAD", null, this, Audio95365_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95365_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);

		// Call the playlist reading service.
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, modes and owner class, then passes
	 * the track arrays by resource id and asks for a save after expanding. The refresh spinner
	 * starts at once, or once the menu exists.
	 */
	private void expandPlaylist()
	{
	    // Start the playlist refresher service.
		Intent expandIntent = new Intent("com.obvavik.shelat.Audio95365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95365_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio95365/playlist_50";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio95365_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95365_track_files);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95365_track_titles);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95365_track_descriptions);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95365_track_types);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95365_playlist.json");
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show expansion progress.
		expandRefreshAction();
	}

	/**
	 * False for null and for the address whose lookup last failed; every other address counts as
	 * new.
	 */
	private boolean isNewHtml(final String htmlString)
	{
		return (htmlString == null || htmlString.equals(lastBadHtml)) ? false : true;
	}

	/**
	 * Needs a bound cache service and a non-empty name; the full path comes from the cache
	 * service.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Called from lookup callbacks, so the UI work is posted to handler. infoTask and pendingItem
	 * are cleared first so saved state does not restart the lookup. With stream data the body
	 * lists status, listeners, peak, maximum and bitrate on separate lines; artist, album and year
	 * are blanked here and refilled later by the track-info callback.
	 */
	private void showTrackInfo(final AudioItem infoItem, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog.
                    removeDialog(3);

                    String htmlString;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Live" and song title "Tune" give "Live", a blank
						// line, then "Tune"; with an empty song title only "Live" is shown.
						if (trackInfo.getSongTitle().length() > 0)
							infoTitle = infoItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
							infoTitle = infoItem.title;

						htmlString = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						htmlString += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
						htmlString += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
						htmlString += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
						htmlString += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        infoTitle = infoItem.title;
                        htmlString = "";
                    }
                    infoShoutcast = htmlString;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = infoItem.description;
                    infoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(infoItem.uri);
                }
            });
        }
	}

	/**
	 * With the menu item present the spinner shows now; otherwise the request is kept for
	 * onCreateOptionsMenu.
	 */
	private void expandRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred spinner request.
	 */
	private void collapseRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist and has a
	 * track, the bar's range, position, total time and title come from the service, and the
	 * one-second updater starts if it is playing. Otherwise the bar is disabled, both times read
	 * "0:00" and the title reads "no track".
	 */
	private void updateSeekBar()
	{
		// Initialize title/seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// If the service is bound and playing the current playlist...
			if ((service != null) && isPlayingCurrentPlaylist())
			{
				// Enable the seek bar.
				seekBar.setEnabled(true);

				if (service.hasTrack())
				{
					// Set the max value of the seekbar to the duration of the track.
					seekBar.setMax(service.getDuration());

					// Set the title text from the service if it hasn't been set yet.
					if ((titleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(service.getNowPlayingText());
					}

					// Set the current play position.
					int pos = service.getPosition();
					String text;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					// Set total track length.
					int dur = service.getDuration();
					// A duration of -1 shows "0:00".
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

					// If playback is active, initiate callback loop at 1 sec. interval.
					if (service.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set seek bar change listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user move playback; programmatic progress updates
						// arrive with fromUser false.
						if (fromUser && (service != null))
						{
							// Update the service's position if we're playing for the current playlist.
							if (Audio95365.this.isPlayingCurrentPlaylist())
								service.seekTo(progress);

							// Set the current time text.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Show the Play or Pause button.
				updatePlayPauseButtons(service.isPlaying());
			}
			else
			{
				// Disable the seek bar, clear the seek bar thumb, and clear the current and total track time.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				// Stop flashing indicator.
				stopBlinking();

				// Show/hide list item indicators by refreshing the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The blinker may have left the time view invisible, so it is forced visible after stopping;
	 * nothing happens before currentTimeView is found.
	 */
	private void stopBlinking()
	{
		// Stop flashing indicator.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause appears only when playing is requested and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && this.isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
	        if (isPlaying)
				playButton.setVisibility(View.GONE);
	    	else
	    		playButton.setVisibility(View.VISIBLE);
	    }

	    if (pauseButton == null)
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
	        if (isPlaying)
	        	pauseButton.setVisibility(View.VISIBLE);
	    	else
	    		pauseButton.setVisibility(View.GONE);
	    }
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons still see the
	 * latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The controls stub is inflated before the buttons are looked up because they live in the
	 * inflated layout. Saved state is restored next, then the playlist is either loaded through
	 * the manager, built from resources, or left to a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio95365_activity_title);

		// Initialize the controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Initialize the playlist view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and later, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

    	if (appNameResId == -1)
	    	appNameResId = AppUtils.getAppNameResId(this);

		// Restore our previous state if available.
		boolean hasTrackRes;
		if (savedInstanceState != null)
		{
			pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
			pendingTrackPosition = savedInstanceState.getInt("PendingTrackPosition", -1);
			hasTrackRes = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackRes;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				hasTrackRes = true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			hasTrackRes = false;
		}

		// Get the intent to see if we have any restoration arguments.
		Intent intent = getIntent();
		if (intent != null)
		{
			// A playlist position to auto-play once the playlist is loaded.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			@SuppressWarnings("unused")
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// If the manager is already loading for this screen, no second load starts; only the flags
		// and spinner are restored.
		if (!Audio95365_PlaylistManager.isLoading(this))
		{
			boolean expandableAction = Playlist.isExpandable(
					this,
					R.array.Audio95365_track_types,
					R.array.Audio95365_track_files
			);
			playlistExpandable = expandableAction;
			if (expandableAction)
			{
				// Load the saved playlist; only accept one a day old unless restoring track info.
				needRefreshAction = true;
				long ageMs = 0;
				// 24 * 3600 * 1000 = 86,400,000 ms, a one-day limit; while restoring track info
				// any age is requested with 0.
				if (!showingTrackInfo && !hasTrackRes)
					ageMs = 24 * 3600 * 1000;
				loadPlaylist(ageMs);
			}
			else
			{
				// Build the playlist from the array resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio95365/playlist_50";
				// A non-expandable track list is built synchronously and shown immediately.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio95365_track_files, R.array.Audio95365_track_titles, R.array.Audio95365_track_descriptions, R.array.Audio95365_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the flags restored from the bundle are kept instead of being
			// recomputed.
			if (savedInstanceState == null)
			{
				boolean expandableAction = Playlist.isExpandable(
						this,
						R.array.Audio95365_track_types,
						R.array.Audio95365_track_files
				);
				playlistExpandable = expandableAction;
				needRefreshAction = playlistExpandable;
			}

			if (Audio95365_PlaylistManager.isExpanding(this))
				expandRefreshAction();
		}

		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// Display ads.
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Cache the display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Color the various UI elements.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and inflates infoView, which onPrepareDialog fills. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Stop retrieving the track info.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Get the list position from the saved SharedPrefs.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), along with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		// Save the current list view position and the current player state in SharedPrefs.
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", position);

					// Save playlist state.
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the changes.
					ed.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a matching playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		if (service != null)
		{
			if (playlist != null)
				isPlaying = playlist.matches(service.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * The "com.obvavik.shelat.AudioActivity" file holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		// A separate preferences file from getPreferences, which holds the list position.
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	/**
	 * Called during a configuration change before the activity is destroyed, so the flag marks a
	 * recreation in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share action is forced into the action bar, or removed when showShareAction is false.
	 * The refresh item is kept only when needRefreshAction, and a deferred spinner request is
	 * applied once it is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			// Get the share menu item and set it to always show in the action bar.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hide the refresh button if the playlist can't be refreshed.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				expandRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the radio item matching the current shuffle and repeat modes; an unrecognised repeat
	 * mode checks the "off" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the shuffle mode radio button.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
        	SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
        	if (shuffleSubMenu != null)
	        {
				MenuItem modeItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				else
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);

		        if (modeItem != null)
					modeItem.setChecked(true);
			}
        }

		// Update the repeat mode radio button.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
        	SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
        	if (repeatSubMenu != null)
        	{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK :
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						modeId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(modeId);
		        if (modeItem != null)
		        	modeItem.setChecked(true);
	      	}
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle items leave handled false, so super also receives them; the repeat items act
		// only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh :
			{
				// The list position is saved before expanding, so refreshPlaylistView scrolls back
				// to it when the result arrives.
				saveListPosition();

				expandPlaylist();

				// In Analytics, track the user's actions.
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio95365");

				handled = true;
				break;
			}

			case R.id.stop :
				if (service != null)
				{
					// Send the stop command to the service.
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				handled = true;
				break;

			case R.id.share :
			{
				// Prefers the service's now-playing text plus the current item's address, then the
				// playlist's current item, then a generic message naming the app.
				String sharedText = "";
				if ((service != null) && service.hasTrack())
				{
					String title = service.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, title);
					}

					AudioItem acItem = service.getCurrentItem();
					if ((acItem != null) && acItem.hasUrl())
					{
						if (sharedText.length() > 0)
							sharedText += " ";
						sharedText += acItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					sharedText = buildListeningText(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
					sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
    }

	/**
	 * Example: title "Song", artist "Band", no album or year gives "Song (Band)"; an address is
	 * appended after a space when the item has one. With no title, the address alone is used. The
	 * result is always wrapped in the listening_to resource.
	 */
	private String buildListeningText(AudioItem acItem)
	{
		String sharedText = "";
		if (acItem != null)
		{
			String title = acItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = acItem.album;
				String artist = acItem.artist;
				String year = acItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					sharedText = title + " (";
					if (hasAlbum)
					{
						sharedText += album;
						if (hasArtist)
							sharedText += ", " + artist;
						if (hasYear)
							sharedText += ", " + year;
					}
					else if (hasArtist)
					{
						sharedText += artist;
						if (hasYear)
							sharedText += ", " + year;
					}
					else if (hasYear)
					{
						sharedText += year;
					}

					sharedText += ")";
				}
				else
				{
					sharedText = title;
				}

				// If it's a shoutcast stream, append its address.
				if (acItem.hasUrl())
				{
					if (sharedText.length() > 0)
						sharedText += " ";
					sharedText += acItem.uri;
				}
			}
			else
			{
				String fileName = acItem.uri;
				if ((fileName != null) && (fileName.length() > 0))
					sharedText = fileName;
			}
		}

		sharedText = getString(R.string.listening_to, sharedText);
		return sharedText;
	}

	/** Callback for when service is connected */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// get reference to concrete service object and indicate we are bound
			service = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Now that we have the reference, set the seek bar callback.
			updateSeekBar();

			// Animate flashing indicator for the track if it's paused.
			if ((service != null) && isPlayingCurrentPlaylist() &&
					(service.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
					blinker.start();
			}

			// Give the service our playlist if it has none, or take over the
			// service's one if it matches ours.
			if ((playlist != null) && (service != null))
			{
				Playlist svcPlaylist = service.getPlaylist();
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
				{
					if (playlist.matches(svcPlaylist))
					{
						playlist = svcPlaylist;
						service.startPosition = 0;
						service.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoResume(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/** Callback for when the cache service is connected */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// get reference to concrete service object and indicate we are bound
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Set the file names in the cache service.
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio95365_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Binds both services once per start, the playback service through a START intent. The
	 * receivers listen on the local broadcast manager. updateSeekBar runs immediately and shows
	 * the "no track" state until the service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start the playback service and bind to it.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Hook up the AudioService broadcast receiver.
		if (serviceReceiver == null)
		{
			IntentFilter serviceIntentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				localBroadcast.registerReceiver(serviceReceiver, serviceIntentFilter);
		}

		// Hook up set ringtone receiver.
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Hook up playlist broadcast receiver.
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.obvavik.shelat.Audio95365.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		// Initialize the current timer view.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services when a bind was made or requested, unregisters the receivers and drops
	 * view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio95365_PlaylistManager.isSaving(this))
			savePlaylist();

		// Stop refreshing the cache to UI view.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (serviceReceiver != null)
		{
			localBroadcast.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI references.
		titleView = null;
		seekBar = null;

		collapseRefreshAction();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Show ads for content.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Dialog 2 fills each section from the info fields and hides a section whose field is empty.
	 * Dialog 3 starts the info lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id,  Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Initialize the dialog view.
				if (showingTrackInfo && (infoView != null))
				{
					// Set title.
					TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// If the title is blank, say "(no title)."
						String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					// Set Artist.
					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					// Set album.
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					// Set year.
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					// Set shoutcast metadata.
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					// Set description.
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the dialog's saved scroll position.
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog has laid out its
								// content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem infoItem = pendingItem;
				if (infoItem != null)
				{
					// Live streams use StreamInfoTask2 unless their address failed before. Asset
					// tracks read a file descriptor through AssetInfoTask, and any other track
					// uses StreamInfoTask.
					if (infoItem.type.isLiveStream())
					{
						// Refresh the stream metadata if the address is a new one.
						if (isNewHtml(infoItem.uri))
						{
							pendingItem = infoItem;

		                    Downloader.DownloadListener listener = new Downloader.DownloadListener()
		                    {
		                    	@Override
		                    	public void onDownloaded(TrackInfo2 info)
		                    	{
		                    		showTrackInfo(infoItem, info);
		                    	}

		                    	@Override
		                    	public void onError(String url, int code)
		                    	{
		                    		if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML))
		                    			lastBadHtml = url;
		                    	}
		                    };

							StreamInfoTask2 task = new StreamInfoTask2(listener);
							infoTask = task;
							task.execute(new String[] { infoItem.uri });
						}
						else
						{
							showTrackInfo(infoItem, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = infoItem;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// The dialog opens at once with the item's own title and
								// description; the tag values follow in a second pass below.
								showTrackInfo(infoItem, TrackInfo2.empty());
								if (info != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											infoArtist = info.artist;
											infoAlbum = info.album;
											infoYear = info.year;
											// Removing before showing makes the framework rebuild
											// the managed dialog and run onPrepareDialog again, so
											// the new artist, album and year appear.
											removeDialog(2);
											showDialog(2);
										}
									});
								}
							}
						};
						if (infoItem.isAsset())
						{
							// Start a file asset info task asynchronously.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							try
							{
								// Open the file using the Assets class.
								String fileName = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an
								// empty or null folder leaves "a.mp3".
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// Opening the asset failed, so the lookup is dropped and the
								// info shown with the item's own title and description.
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Dismiss the progress dialog.
											removeDialog(3);
											showTrackInfo(infoItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask remoteTask = new StreamInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[] { infoItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is closed with a toast.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Dismiss the progress dialog.
								removeDialog(3);
								Toast.makeText(Audio95365.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Everything needed to rebuild the permission flow, the info dialog, the spinner state and the
	 * title is stored. The scroll offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermissionCode", pendingPermissionCode);
		outState.putInt("PendingTrackPosition", pendingTrackPosition);

		// Save the track that we're getting info on if we have one.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

		// Save track info dialog state if possible.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null))
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * After returning from the stopped state an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED expands again, SAVED reloads anything up to a day old, and
	 * other statuses do nothing.
	 */
	@Override
    protected void onRestart()
    {
		super.onRestart();

		// Refresh the playlist when coming back to the activity.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio95365_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long ageMs = 24 * 3600 * 1000;	// only look one day back
				loadPlaylist(ageMs);
			}
		}
	}

	/**
	 * Stops the blinker, cancels any info lookup and drops the service reference before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		blinker.stop();
		// Cancel the pending info task.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		service = null;

		super.onDestroy();
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared Toast is created once and its text
	 * replaced.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
}
