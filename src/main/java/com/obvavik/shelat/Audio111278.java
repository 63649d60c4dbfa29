/*
 * Shows one audio playlist and controls playback of it through a bound playback service, with a
 * second bound service tracking cached downloads. The playlist is either built directly from
 * resource arrays in onCreate or loaded and expanded by the playlist manager service, whose
 * broadcasts hand the result back through PlaylistManagerReceiver, which then pushes it into the
 * playback service. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it and saves the playlist, so the pair must stay balanced. Playback broadcasts
 * drive the seek bar, play/pause buttons, title and list rows. Context-menu sound settings run
 * through a write-settings and storage permission chain, with pendingSoundType and
 * pendingItemIndex carrying the request across callbacks.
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
 * The adapter built in refreshPlaylistView gets this activity as both its item-click and
 * context-menu listener, so row taps end in onItemClick and long presses in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio111278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives nothing useful: its onReceive body is empty, so any broadcast delivered to it has
	 * no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	} // end class AudioCacheServiceReceiver

	/**
	 * Registered in onStart for the playback service's STATE_CHANGED, POSITION_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions, and unregistered in onStop, so it
	 * only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service's playlist matches this activity's
			// playlist, so playback started from another playlist never moves this screen's seek
			// bar, buttons or title.
			if ( !isPlayingThisPlaylist() )
				return;

			if ( "com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException when the STATE extra is missing, so the
				// service must always send a valid state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Refreshing the progress UI here also reinstalls the seek listener and,
					// because the service is now playing, schedules the one-second progressUpdater
					// loop.
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// While paused the blinker flips the current-time text on and off; the
					// Playing, Stopped and Preparing cases all call stopTitleBlink to end that and
					// force the text visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if ( titleBlinker != null )
							titleBlinker.start();
						break;

					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before it is
						// reset to zero.
						if ( seekBar == null )
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A real track title is blanked on stop, but the no_track placeholder is
						// kept so the screen does not go empty when nothing was loaded.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						break;

					case Preparing:
						// The now-playing text is shown and the pause button made visible before
						// audio starts, so the user sees the choice took effect while the stream
						// prepares.
						if ( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				} // end switch

				// Rows are redrawn after every state change so the list can show which row is
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} // end if state changed
			else if ( "com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					// Position uses the same unit as getDuration, which updateProgressUi sets as
					// the seek bar's max, so progress and max stay comparable.
					int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} // end if position broadcast
			else if ( "com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a real text is replaced by
				// an empty one when the service is stopped and a real title is showing, matching
				// what the Stopped case does.
				if ( text == null || text.length() == 0 )
					text = getString(R.string.no_track);
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
					text = "";
				setTrackTitle(text);
			} // end if text broadcast
			else if ( "com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) )
			{
			} // end if track changed broadcast
			else if ( "com.obvavik.shelat.broadcast.ERROR".equals(action) )
			{
				// A missing message leaves the title as it was; any message replaces the title
				// until the next state or text broadcast.
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if ( errorMessage != null )
					setTrackTitle(errorMessage);
			}
		}
	} // end class AudioServiceReceiver

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
	 * static current playlist, reapply the stored repeat and shuffle modes, and give it to the
	 * service; NOT_LOADED falls back to expanding; only an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Hand the loaded playlist to the service only if the service has no playlist or plays the current one
				boolean playing = true;
				// Evaluated before playlist is replaced below, so matches compares the service's
				// list with the activity's previous list; it is false when there is no service or
				// the service holds a different, non-null playlist.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist) )
					playing = false;

				// Read before the field is replaced, so the new playlist gets the user's stored
				// modes rather than whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result from the manager leaves the current playlist, view and service
				// untouched.
				Playlist p = Audio111278_PlaylistManager.getCurrentPlaylist();
				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Both callers assign the field first, so syncServicePlaylist receives the
					// same object the activity now holds.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written straight back through the manager's SAVE
					// action, using the static current-playlist slot set in savePlaylist.
					savePlaylist();

					// Only when the service had no playlist or was on this one is it repointed and
					// rewound to start position 0; a service busy with another playlist is left
					// alone.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Run after the service has the new playlist so isPlayingThisPlaylist sees the
					// match and enables the seek bar.
					updateProgressUi();

					if ( audioService != null )
					{
						// A paused session on this playlist resumes the blinking time text that a
						// fresh UI update would not start on its own.
						if ( isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
						{
							if ( titleBlinker != null )
								titleBlinker.start();
						}
					}
				} // end if load succeeded
			} // end if playlist loaded
			else if ( "com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// When the manager reports that no saved playlist was loaded, the activity asks it
				// to build one from the resource arrays instead.
				expandPlaylist();
			} // end if playlist not loaded
			else if ( "com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Hand the expanded playlist to the service only if the service has no playlist or plays the current one
				boolean playing = true;
				// Same rule as the LOADED branch, computed before the field is replaced; unlike
				// that branch this one does not save, since expandPlaylist already asks the
				// manager to save after expanding.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist) )
					playing = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio111278_PlaylistManager.getCurrentPlaylist();
				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				} // end if load succeeded

				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expansion never leaves it spinning.
				hideRefreshProgress();
			} // end if playlist expanded
			else if ( "com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			} // end if playlist saved
			else if ( "com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

				if ( status != null )
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; a
					// missing status is skipped by the null check above.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						// Only an expansion error clears the spinner; every other error status is
						// ignored here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			} // end if error
		}
	} // end class PlaylistManagerReceiver

	/**
	 * Registered in onStart for the set-ringtone service's success and error actions; both
	 * branches are empty, so results produce no visible response here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			} // end if ringtone set
			else if ( "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	} // end class SetRingtoneReceiver

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and the playback service's current state, returning a Boolean that says
	 * whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every access in doInBackground and onPostExecute goes through this field, so it must be
		 * set before execute is called.
		 */
		Audio111278 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			AudioItem item;
			AudioItem currentItem;
			String itemUri;
			int i;
			int playListSize;
			boolean fileAvailable;
			boolean playlistModified = false;
			boolean playerIsPlayingThisPlaylist;
			boolean itemIsCurrentTrackInService;
			CacheItem.CacheState state;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned, so no redraw happens.
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// When not on Wi-Fi, cache_ok is false and every pinned or downloaded item is
				// treated as having no file, whatever is actually on disk.
				boolean cache_ok = NetworkState.isWifi();
				// download_ok gates only the start of queued downloads further down.
				boolean download_ok = NetworkState.isOnline();

				if ( activity.audioService != null )
				{
					// The current item comes from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is compared, and no playback state is written
					// for any item.
					playerIsPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if ( playerIsPlayingThisPlaylist )
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					playListSize = activity.playlist.size();
					for (i = 0; i < playListSize; ++i)
					{
						// Checked once per item so cancel(true) from onStop ends the loop at the
						// next item.
						if ( isCancelled() )
							break;

						item = activity.playlist.getItem(i);
						if ( item != null )
						{
							itemUri = item.uri;
							itemIsCurrentTrackInService = item.isSameTrack(currentItem);

							if ( activity.audioCacheService.hasItem(itemUri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								// A pinned item whose file is missing or unreachable is marked not
								// downloaded; an available file leaves the record as it is and
								// does not set the modified flag.
								if ( cacheItem.pinned )
								{
									fileAvailable = false;
									if ( cache_ok )
									{
										if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if ( cacheFile.exists() )
												fileAvailable = true;
										}
									}
									if ( !fileAvailable )
									{
										activity.audioCacheService.setDownloaded(itemUri, false);
										playlistModified = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A downloaded item is re-marked downloaded when its file
									// exists and reset to NONE otherwise; the modified flag is set
									// in both cases.
									fileAvailable = false;
									if ( cache_ok )
									{
										if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if ( cacheFile.exists() )
												fileAvailable = true;
										}
									}
									if ( fileAvailable )
										activity.audioCacheService.setDownloaded(itemUri, true);
									else
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									playlistModified = true;
								}

								// The state is read from the record fetched before the updates
								// above, so the branches below work on the state as it was at the
								// start of this item.
								state = cacheItem.state;

								// Queued items start downloading only when online, and only if the
								// item is downloadable and not a live stream.
								if ( download_ok && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
										activity.audioCacheService.download(item.uri);
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
								{
									// A row still marked playing or streaming that is no longer
									// the service's current track is set to STOPPED.
									if ( !playerIsPlayingThisPlaylist || !itemIsCurrentTrackInService )
									{
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										playlistModified = true;
									}
								}
							} // end if item in cache list

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its record is left
							// unchanged.
							if ( playerIsPlayingThisPlaylist && itemIsCurrentTrackInService )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									playlistModified = true;
								}
								else
								{
									if ( activity.audioService.isPaused() )
									{
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
										playlistModified = true;
									}
									// else audio is neither playing nor paused
								}
							}
						}
					} // end while i < playListSize
				} // end if audio service available
				else // audio service not available
				{
					// Without a playback service only the file checks run; no playing, streaming,
					// paused or stopped state is written.
					playListSize = activity.playlist.size();
					for (i = 0; i < playListSize; ++i)
					{
						if ( isCancelled() )
							break;

						item = activity.playlist.getItem(i);
						if ( item != null )
						{
							itemUri = item.uri;

							if ( activity.audioCacheService.hasItem(itemUri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								if ( cacheItem.pinned )
								{
									fileAvailable = false;
									if ( cache_ok )
									{
										if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if ( cacheFile.exists() )
												fileAvailable = true;
										}
									}
									if ( !fileAvailable )
										activity.audioCacheService.setDownloaded(itemUri, false);
									else
										continue; // don't set playlistModified if the cache is not changed
									playlistModified = true;
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									fileAvailable = false;
									if ( cache_ok )
									{
										if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if ( cacheFile.exists() )
												fileAvailable = true;
										}
									}
									if ( fileAvailable )
										activity.audioCacheService.setDownloaded(itemUri, true);
									else
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									playlistModified = true;
								}
							}
						}
					} // end while i < playListSize
				} // end if audio service not available
			} // end if has playlist and cache service

			return playlistModified;
		} // end doInBackground

		@Override
		protected final void onPostExecute(Object object)
		{
			// doInBackground always returns a Boolean, so the cast and unboxing cannot fail.
			boolean playlistUpdated = (Boolean) object;
			if ( !isCancelled() && playlistUpdated )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	} // end class CacheSyncTask

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate looks the id up once, and the share actions use it to
	 * format the app name.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * Sound type 1 to 3 and list position of a ringtone, notification or alarm request in
	 * progress; -1 means none. They survive the permission dialogs, the system settings screen and
	 * recreation through saved state.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Mirror of the text last given to setTrackTitle; it is saved and restored with the instance
	 * and compared with the no_track string to tell a placeholder from a real title.
	 */
	private String statusText;
	private TextView trackTitleView;

	//--- AudioItem information view ---
	private Toast toast = null;
	/**
	 * Created with dialog 2 in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll position while the dialog is open.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved with the instance and restored by a posted
	 * scrollTo so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track-info dialog, written by showTrackInfo and the file-info callback,
	 * and saved and restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched behind dialog 3; cleared when the fetch ends, is
	 * cancelled or fails.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task in progress; cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask activeTask;
	/**
	 * Uri of the last stream whose information query failed; isNewBadHtml compares against it so
	 * that stream is not queried again, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * These three flags decide which sound-setting entries the context menu offers and whether a
	 * chosen entry is acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * True while dialog 2 is showing; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * shareEnabled gates the context-menu share entry; shareActionEnabled decides whether the
	 * toolbar share item is kept.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	//--- Playlist ---
	private Playlist playlist;
	/**
	 * True when the resource arrays need expanding by the playlist manager; it then enables the
	 * refresh action, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the service and the playlist are ready;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Null whenever the menu has not been built yet or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index from the launching intent to play once the service connects or the playlist view
	 * refreshes; cleared after the first attempt.
	 */
	private int autoPlayTrack = -1; // Initially: -1 == do not start playback

	//--- Audio services ---
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is set before binding so
	 * onStart does not bind twice and onStop still unbinds when the connection has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataTask cacheLoader;

	private SetRingtoneReceiver setRingtoneReceiver;

	//--- Audio UI ---
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * ARGB colors used for the transport buttons and mode indicators; applyToolbarTheme replaces
	 * both from the theme.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on that
	 * thread, where the dialogs are changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time text between visible and invisible; it is started when
	 * playback is paused, and stopTitleBlink stops it and forces the text visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastDisplayRotation = -1;

	/**
	 * Request code 50 comes from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if writing is now allowed and a request is pending, the flow
	 * continues with the storage permission step, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // Returned from the write settings screen
				if ( canWriteSettings() )
				{
					if ( pendingSoundType != -1 && pendingItemIndex != -1 )
						requestSetSoundPermission(pendingSoundType, pendingItemIndex);
				} // end if can write settings now
				else // can still not write settings
				{
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		// The superclass is always called afterwards, whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons that onCreate wires to this listener.
	 */
	@Override
	public void onClick(View v)
	{
		int id;

		if ( v == null )
			return;

		id = v.getId();

		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				// Pressing play always hands this activity's playlist to the service, so it
				// switches the service to this list and starts at the playlist's current index, or
				// at index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio111278");
			}
		} // end if play clicked
		else if ( id == R.id.pause )
		{
			// Pause and stop go to the service as start commands; the visible response arrives
			// later through the STATE_CHANGED broadcast.
			if ( audioService != null )
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} // end if pause clicked
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} // end if stop clicked
		else if ( id == R.id.prev )
		{
			// When the service is playing this list, the service steps back itself; otherwise only
			// the playlist's current index moves and the list is redrawn, and nothing starts
			// playing.
			if ( isPlayingThisPlaylist() )
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} // end if prev clicked
		else if ( id == R.id.next )
		{
			if ( isPlayingThisPlaylist() )
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if ( playlist != null )
			{
				// Same rule as prev, advancing with the MANUAL reason.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} // end if next clicked
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles between sequential and shuffle and shows a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} // end if shuffle toggled
		else if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			switch (repeatMode)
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
		} // end if repeat toggled

	} // end onClick

	/**
	 * Called by the adapter when a row is tapped.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to a position, are ignored.
		if ( position < 0 )
			return;

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio111278");
	}

	/**
	 * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info) and the item id carries the list position, which onContextItemSelected reads
	 * back. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ( playlist != null && playlist.isValidIndex(position) )
		{
			AudioItem item = playlist.getItem(position);
			if ( item != null )
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs both the flag and a phone radio, since startSetRingtone
			// refuses ringtones on devices without telephony.
			if ( ringtoneEnabled && hasTelephony() )
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if ( notificationEnabled )
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmEnabled )
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if ( shareEnabled )
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the group id into an action and the item id into a list position, as set up in
	 * onCreateItemContextMenu; a position of -1 means the item did not come from that menu and
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if ( position == -1 )
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1: // Ringtone
				if ( !ringtoneEnabled )
					break;

				// Writing system settings comes first: if already allowed, the storage permission
				// step runs now; otherwise the system settings screen opens and onActivityResult
				// resumes the request with the saved type and position.
				if (canWriteSettings())
					requestSetSoundPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
				break;

			case 2: // Notification sound
				if ( !notificationEnabled )
					break;

				if (canWriteSettings())
					requestSetSoundPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
				break;

			case 3: // Alarm sound
				if ( !alarmEnabled )
					break;

				if (canWriteSettings())
					requestSetSoundPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
				break;

			case 4: // Share
				if ( !shareEnabled )
					break;

				{
					Intent sendIntent = null;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							// Uses the item's title and metadata; the generic listening-to text
							// with the app name is used only if the built text is empty.
							String text = buildNowPlayingText(audioItem);
							if ( text.length() == 0 )
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if ( sendIntent != null )
						startActivity(sendIntent);
				}
				break;

			// Download and play builds a play intent for this position, wraps it in a
			// PendingIntent for the cache service to fire when the download completes, and adds a
			// second PendingIntent that reloads the playlist file. Fresh request codes from
			// IdGenerator keep each PendingIntent distinct.
			case 11: // Download and play
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent;

						String title = audioItem.title;

						Intent i = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
						i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

						if ( playlist != null )
							i.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
						i.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio111278_PlaylistManager.getActionPrefix());
						if ( title != null && !title.isEmpty() )
							i.putExtra("com.obvavik.shelat.extra.TITLE", title);
						Intent loadIntent = Audio111278_PlaylistManager.createLoadIntent(this, "Audio111278_playlist.json");
						i.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						pendingIntent = PendingIntent.getService(this, requestCode, i, 0);

						if ( pendingIntent != null )
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD start
							// command with the autoplay extras does the same job.
							if ( audioCacheService != null )
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else // start the cache download service
							{
								i = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								i.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio111278");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Download without autoplay, using the same bound-or-start-command choice as above.
			case 12: // Download audio
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						if ( audioCacheService != null )
							audioCacheService.download(audioItem.uri);
						else
						{
							Intent i = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no start-command route for it.
			case 13: // Cancel download
				if ( playlist == null || audioCacheService == null )
					break;

				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Groups 14 and 15 both play the selected position.
			case 14: // Play
			case 15: // Play
				playTrack(position);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio111278");
				break;

			case 16: // Pause
				if ( audioService == null || playlist == null )
					break;

				// Only pause the selected item if it is the current track
				if ( !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(position) )
					break;

				// The start position and auto-resume are reset before pausing, so a later play
				// starts from the beginning.
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				break;

			case 17: // Stop
				if ( audioService == null || playlist == null )
					break;

				// Only stop the selected item if it is the current track
				if ( !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(position) )
					break;

				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;

			// For the service's current track the service seeks to 0 as well as clearing the
			// stored cache progress; for any other row only the cache progress is cleared, which
			// needs the cache service.
			case 18: // Reset position
				if ( audioService == null || playlist == null )
					break;

				{
					// If the selection is the current track, rewind it in the service as well as in the cache
					boolean updateList = false;
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if ( audioCacheService != null )
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updateList = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updateList = true;
					}

					if ( updateList )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletion goes to the bound cache service or, when unbound, to a DELETE start
			// command.
			case 19: // Delete download
				if ( playlist == null )
					break;

				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						if ( audioCacheService != null )
							audioCacheService.deleteDownload(audioItem.uri);
						else
						{
							Intent i = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
				break;

			case 6: // Track info
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						// Dialog 3 is the progress dialog, and its onPrepareDialog starts fetching
						// information for pendingItem, so the field must be set before showDialog.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);

		} // end switch for context menu group IDs

		// Every handled group reports the selection as consumed, including cases that did nothing
		// because a flag or object was missing.
		return true;
	} // end onContextItemSelected override


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio111278_activity_title);

		// The music controls live in a stub; inflating it places the controls before the buttons
		// are looked up below.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if ( musicControlsStub != null )
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// receiving one from the stub.
			musicControlsStub.setInflatedId(-1);
			if ( musicControlsStub.inflate() == null )
				musicControlsStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not already cached, and each listener is attached only
		// when the view exists in the layout.
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ( button != null )
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null )
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null )
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null )
			button.setOnClickListener(this);

		// True while track info is shown or still being fetched
		boolean trackInfoPending;
		// The layout must contain this RecyclerView; it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameResId == -1 )
			appNameResId = AppUtils.getAppNameResId(this);

		// Restores everything onSaveInstanceState wrote, using the same keys.
		if ( savedInstanceState != null )
		{
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
			pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a track-info fetch was running, which also counts as
			// pending track info when choosing the playlist's maximum age below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null )
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the title also repopulates the title view immediately.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);
			// The spinner flag, refresh flag and expandable flag come back so the menu and the
			// manager branch below behave as before recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else // savedInstanceState == null
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start; after recreation it stays -1 so a rotation does
		// not restart the requested track.
		if ( intent != null )
		{
			// Track to start playing automatically
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every creation, so nothing plays automatically unless autoPlayTrack was set.
		autoPlayPending = false;

		// Unless the playlist manager already has the playlist, load or build it now
		if ( !Audio111278_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// Runs only when the playlist manager is not already loading or expanding; expandable
			// arrays go through the manager, and plain arrays are built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio111278_track_types, R.array.Audio111278_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reuse a saved playlist up to a day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else // build the playlist from the resources now
			{
				// Uses the same playlist id as expandPlaylist, so both routes produce playlists
				// under one id, with the stored shuffle and repeat modes and this class as owner.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio111278/playlist_7";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio111278_track_files, R.array.Audio111278_track_titles, R.array.Audio111278_track_descriptions, R.array.Audio111278_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// The built list is shown at once; with a connected service refreshPlaylistView
				// would also handle auto-play, but the service is not yet bound at this point.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}

		} // end if playlist not loaded yet
		else // playlist already loaded
		{
			// With the manager already busy, the flags are computed only on a fresh start; after
			// recreation they were restored from saved state above.
			if ( savedInstanceState == null ) // i.e. first time through
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio111278_track_types, R.array.Audio111278_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Asks for the spinner while the manager is still busy; if the menu does not exist
			// yet, showRefreshProgress leaves a flag for onCreateOptionsMenu.
			if ( Audio111278_PlaylistManager.isLoadingOrExpanding(this) )
				showRefreshProgress();
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The window manager's default display supplies the rotation stored in
		// lastDisplayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastDisplayRotation = display.getRotation();

		// Passing -1 makes applyToolbarTheme take the highlight color from the toolbar theme
		// rather than from a palette color.
		applyToolbarTheme(-1); // Use default color
	}

	/**
	 * Builds the two managed dialogs: id 2 shows track information and id 3 is an indeterminate
	 * progress dialog shown while it is fetched. The content of both is set in onPrepareDialog,
	 * which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: // Track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// Stored in a field because onPrepareDialog fills this view and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = (new android.support.v7.app.AlertDialog.Builder(this))
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// User clicked OK
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// User cancelled
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // Waiting for track info
				// The fetch itself starts in onPrepareDialog, not here, so it runs each time the
				// dialog is shown.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running fetch and removes the dialog so the next
						// showDialog(3) builds a fresh one and starts a new fetch.
						if (activeTask != null)
						{
							activeTask.cancel(true);
							activeTask = null;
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
	 * Inflates the options menu, pins the share item with its icon or removes it, and keeps the
	 * refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if ( needRefreshAction  )
		{
			// Kept in a field so showRefreshProgress and hideRefreshProgress can swap its action
			// view; a spinner requested before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady )
				showRefreshProgress();
		}
		else
		{
			// Nulling the field makes later spinner requests fall back to the
			// startProgressWhenReady flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blinker and cancels any track-info fetch so no callback touches the activity after
	 * it is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		titleBlinker.stop();
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles toolbar and overflow actions; shuffle menu items fall through to the superclass
	 * after being applied, while the repeat items return true only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The list position is saved before expanding so refreshPlaylistView can restore
				// it when the expanded playlist arrives.
				saveListScroll();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio111278");
				return true;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			// Shares what is playing: the service's now-playing text, plus the uri for a remote
			// item, when the service has a track; otherwise the playlist's current item; otherwise
			// the generic listening-to text with the app name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track placeholder is not shared as if it were a
					// track.
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.isRemote() )
					{
						if ( text.length() > 0 )
							text += " ";
						text += audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					text = buildNowPlayingText(playlist.getCurrentItem());

				if ( text.length() == 0 )
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			} // end case share
			return true;

			// Stop is sent to the service as a start command and the result arrives through the
			// state broadcast.
			case R.id.stop:
				if ( audioService != null )
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;

			default:
				break;
		} // end switch base on id
		return super.onOptionsItemSelected(item);

	} // end onOptionsItemSelected

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is stored so the list reopens at the same place.
		saveListScroll();

		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: id 2 gets the stored track information,
	 * and id 3 starts the background fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		ScrollView scrollview;
		final View childView;

		switch (id)
		{
			case 2: // Track info dialog
				// Fields are written only while the dialog is meant to be visible; the view was
				// stored when dialog 2 was created.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						childView = trackInfoView;

						// A missing or empty title is shown as the track_has_no_title text.
						textView = (TextView) childView.findViewById(R.id.title_text);
						if ( textView != null )
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

						// Each optional section (heading, separator line and text) is shown only
						// when its field is non-empty and hidden completely otherwise; the same
						// pattern repeats for album, year, stream statistics and description.
						View heading = childView.findViewById(R.id.artist_heading);
						View line = childView.findViewById(R.id.artist_line);
						textView = (TextView) childView.findViewById(R.id.artist_text);
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null)
								line.setVisibility(View.VISIBLE);
							if ( textView != null )
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView != null )
								textView.setVisibility(View.GONE);
						}

						heading = childView.findViewById(R.id.album_heading);
						line = childView.findViewById(R.id.album_line);
						textView = (TextView) childView.findViewById(R.id.album_text);
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null)
								line.setVisibility(View.VISIBLE);
							if ( textView != null )
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView != null )
								textView.setVisibility(View.GONE);
						}

						heading = childView.findViewById(R.id.year_heading);
						line = childView.findViewById(R.id.year_line);
						textView = (TextView) childView.findViewById(R.id.year_text);
						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null)
								line.setVisibility(View.VISIBLE);
							if ( textView != null )
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView != null )
								textView.setVisibility(View.GONE);
						}

						heading = childView.findViewById(R.id.shoutcast_heading);
						line = childView.findViewById(R.id.shoutcast_line);
						textView = (TextView) childView.findViewById(R.id.shoutcast_text);
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null)
								line.setVisibility(View.VISIBLE);
							if ( textView != null )
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView != null )
								textView.setVisibility(View.GONE);
						}

						heading = childView.findViewById(R.id.description_heading);
						line = childView.findViewById(R.id.description_line);
						textView = (TextView) childView.findViewById(R.id.description_text);
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null)
								line.setVisibility(View.VISIBLE);
							if ( textView != null )
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								scrollview = (ScrollView) childView.findViewById(R.id.scrollview);

								if ( scrollview != null )
								{
									// Posted so the saved offset is applied after the dialog has
									// laid out the description text.
									scrollview.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView != null )
								textView.setVisibility(View.GONE);
						}

					} // end if trackInfoView != null
				} // end if showingTrackInfo
				break;

			case 3: // Waiting for track info
				// Captured in a final local so the callbacks below keep the item even after the
				// pendingItem field is cleared.
				final AudioItem item = pendingItem;
				// With no item the dialog cannot fetch anything; removal and the error toast are
				// posted so the dialog is not removed while it is still being prepared.
				if ( item == null )
				{
					if ( handler != null )
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								Toast.makeText(Audio111278.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					return;
				}

				// Live streams are queried through the stream statistics task, unless this uri is
				// the last one that failed, in which case the dialog opens at once with the item's
				// own title and description.
				if ( item.type.isLiveStream() )
				{
					if ( isNewBadHtml(item.uri) )
					{
						pendingItem = item;
						// Both outcomes end in showTrackInfo, so dialog 3 is always replaced by
						// dialog 2.
						Downloader.DownloadListener shoutcastListener = new Downloader.DownloadListener()
						{
							@Override
							public final void onDownloaded(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(String url, int code)
							{
								// Remember the failing stream so it is not queried again
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackInfo2.empty());
							}
						};
						// Stored as activeTask so cancelling dialog 3 or destroying the activity
						// can cancel it.
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
						activeTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				// For files, the dialog first opens with the item's own title and description;
				// artist, album and year from the metadata are filled in afterwards.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public final void onTrackInfo(TrackInfo trackInfo)
					{
						showTrackInfo(item, TrackInfo2.empty());
						// Posted after showTrackInfo's runnable, which blanks these fields.
						if ( trackInfo != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Fills the metadata fields, then removes and re-shows dialog
									// 2 so onPrepareDialog runs again with them.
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

				// Asset files are opened by path inside the assets, prefixed with the playlist's
				// folder when it is set: folder "music" and uri "a.mp3" open "music/a.mp3".
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					activeTask = task;
					try {
						String fileName = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder))
						{
							fileName = audioFolder + "/" + fileName;
						}
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, which leads to the catch below.
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						// On failure the fetch state is cleared and the dialog opens with only the
						// item's own title and description.
						e.printStackTrace();
						activeTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
					} // end catch IOException
				} // end if audio track in asset folder
				else // audio track NOT in asset folder
				{
					// Files that are not assets are read through the stream information task using
					// the item's uri.
					StreamInfoTask task = new StreamInfoTask(listener);
					activeTask = task;
					task.execute(new String[] { item.uri });
				}
				break;

			default:
				break;
		} // end switch

	} // end onPrepareDialog

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes before the menu
	 * appears.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu sub;

		item = menu.findItem(R.id.shuffle_mode);
		if ( item != null )
		{
			sub = item.getSubMenu();
			if ( sub != null )
			{
				item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( item != null )
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ( item != null )
		{
			sub = item.getSubMenu();
			if ( sub != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// it.
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = sub.findItem(idToCheck);
				if ( item != null )
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types, since requestSetSoundPermission passes the type as
	 * its request code; the stored pendingItemIndex picks the track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // Ringtone
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Storage permission granted, so set the sound as originally requested
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification sound
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Storage permission granted, so set the sound as originally requested
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm sound
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Storage permission granted, so set the sound as originally requested
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether permission was granted, denied or the code was
		// not handled here.
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returning to a stopped activity with an expandable playlist refreshes the ad and repeats
	 * what the manager last finished: an expanded list is expanded again, and a saved list is
	 * reloaded if under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus savedPlaylistStatus = Audio111278_PlaylistManager.readStatus(this);
			if ( savedPlaylistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if (savedPlaylistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the values onCreate restores, under the same keys; keys and types must change in both
	 * places together.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PendingItemIndex", pendingItemIndex);
		outState.putInt("PendingSoundType", pendingSoundType);

		// Present only while a fetch is running; onCreate treats its presence as pending track
		// info.
		if ( pendingItem != null )
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is refreshed from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once and registers the three local receivers; onStop undoes each of
	 * these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a changed preference applies after
		// returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to services
		if ( !serviceBound && !bindRequested )
		{
			// Set before binding so a second onStart before the connection arrives does not bind
			// again.
			bindRequested = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// Both binds are issued together, which onStop relies on when it unbinds both
			// connections.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so each start and stop pair registers exactly once.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio111278.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// The service may still be unbound here, in which case the UI shows the stopped state
		// until onServiceConnected updates it again.
		updateProgressUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding it.
		if (playlistExpandable)
		{
			if ( !Audio111278_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist();
		}

		// Cancelling lets the background loop stop at its next item check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together, since onStart binds them together.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// No spinner may stay visible while the activity is stopped.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarColor)
	{
		// -1 means no palette color was found; the controls then keep their background and only
		// the theme colors are reapplied.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicControls != null )
				musicControls.setBackgroundColor(toolbarColor);

		} // end if we got an actual color result

		applyToolbarTheme(actionBarColor);

	} // end onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout that onCreate works with.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//--- Audio interface ---

	/**
	 * Play the item at position.
	 *
	 * @param position The index of the item to play.
	 */
	private void playTrack(int position)
	{
		// The playlist's current index moves even when the service is missing, so the list still
		// shows the selection.
		if ( playlist != null )
			playlist.setCurrentIndex(position);

		// The item comes from the adapter; when there is no adapter or no item at that position
		// nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null)
		{
			if ( audioService != null )
			{
				// The service receives this playlist and starts at the chosen index from position
				// 0 with auto-resume off.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
				startService(intent);

				// Nulled so the title view is looked up again by the next setTrackTitle.
				trackTitleView = null;
				// If the connection is not yet up, the same intent is used to bind, and
				// onServiceConnected refreshes the UI; otherwise the UI refreshes now.
				if ( !serviceBound )
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateProgressUi();
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track selected.
	 *
	 * @param newPlaylist The playlist that was loaded or expanded
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded or expanded playlist to the service, carrying over the service's
		// current track when the service is still on an equivalent list and leaving the service
		// alone when it plays a different one.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// Both callers assign the field before calling, so playlist and newPlaylist are
				// the same object here; an equal service copy needs no index work.
				if ( !servicePlaylist.isEqualTo(playlist) )
				{
					// A service on an unrelated playlist keeps it; the method returns without
					// replacing anything.
					if ( !servicePlaylist.matches(newPlaylist) )
						return;

					// Point the new playlist at the track the service is on
					int i = servicePlaylist.getCurrentIndex();
					// The service's index is used directly when its item is the service's current
					// item; otherwise the current item is searched in the new list, first as an
					// object and then by uri.
					if ( i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()) )
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							i = newPlaylist.indexOf(item);
							if (i == -1)
								i = newPlaylist.indexOfUri(item.uri);
						}
						else
							i = -1;
					}
					// An index outside the new list, including -1 when the track is not found,
					// leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				// Copies the service's playback state into the new list so saveListScroll stores
				// the right state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Set playlist mode and save it in the playlist and service copy of the playlist,
	 * and display it with an (optional) toast message.
	 *
	 * @param repeatMode The repeat mode to set
	 * @param toastMessage The message to display as a toast message
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service, the local playlist, the indicator and the stored
		// preferences, so every later getRepeatMode returns it.
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences playerPrefs = getPlayerPrefs();
		SharedPreferences.Editor editor = null;
		if ( playerPrefs != null )
			editor = playerPrefs.edit();
		if ( editor != null )
		{
			editor.putString("REPEAT_MODE", repeatMode.name());
			// commit writes synchronously, so the mode is stored before the toast appears.
			editor.commit();
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
			showToast(toastMessage);
	}

	/**
	 * Set playlist mode and save it in the playlist and service copy of the playlist,
	 * and display it with an (optional) toast message.
	 * <p>
	 * If the mode is Playlist.ShuffleMode.SHUFFLE, the playlist is shuffled here.
	 *
	 * @param shuffleMode The shuffle mode to set for display
	 * @param toastMessage The message to display as a toast message
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Shuffling the local list happens first, so the service list below can be compared with
		// the new order.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();

		if ( servicePlaylist != null )
		{
			// The service's own copy gets the same mode even when it is a different playlist
			// object.
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Reshuffle the service playlist unless it already shares the shuffle of the loaded playlist
				if ( playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences playerPrefs = getPlayerPrefs();
		SharedPreferences.Editor editor = null;
		if ( playerPrefs != null )
			editor = playerPrefs.edit();
		if ( editor != null )
		{
			// Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
			showToast(toastMessage);
	}

	/**
	 * Colors the shuffle button: highlighted for shuffle, otherwise the plain shuffle icon in the
	 * inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if ( shuffleIndicator != null )
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// The shuffle case only changes the color and keeps whatever icon is already set.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat icon and color for the mode; only ONE_TRACK uses the repeat-one icon, and
	 * both active modes use the highlight color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if ( repeatIndicator != null )
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored preference wins; the playlist, then the service, then SEQUENTIAL are used
		// only when no preference object is available.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		// loadSavedShuffleMode returns null only when getPlayerPrefs does, because a missing key
		// already defaults to SEQUENTIAL.
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// Default
		}

		return shuffleMode;
	}

	/**
	 * Same fallback order as getShuffleMode, with OFF as the default for a missing key.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;	// Default
		}

		return repeatMode;
	}

	/**
	 * Scrolls the list back to the row index saveListScroll stored, defaulting to the top.
	 */
	private void restoreListScroll()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if ( settings != null )
		{
			int start = settings.getInt("listIndex", 0);

			if ( layoutManager != null )
				layoutManager.scrollToPosition(start);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index when
	 * there is a playlist, in this activity's private preferences.
	 */
	private void saveListScroll()
	{
		if ( layoutManager != null )
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so the top is stored
			// instead.
			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if ( settings != null )
				editor = settings.edit();
			if ( editor != null )
			{
				editor.putInt("listIndex", firstVisible);
				if ( playlist != null )
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio111278_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPlayerPrefs()
	{
		// The file name is not tied to this class, so the stored modes apply to any code that
		// reads the same preferences file.
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; a
		// missing key yields OFF.
		if ( prefs != null )
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if ( prefs != null )
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Then check settings permission
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device whose phone type is NONE has no telephony; when the telephony manager is
		// unavailable the code assumes telephony exists.
		if ( telephonyManager != null )
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			hasTelephony = true; // assume there is telephony

		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		// Check if usable external storage is available
		String storageState = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Shows the spinner in the refresh menu item, or remembers the request in
	 * startProgressWhenReady when the menu item does not exist yet.
	 */
	private void showRefreshProgress()
	{
		startProgressWhenReady = true;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Removes the spinner and clears any pending request, so a later onCreateOptionsMenu does not
	 * show it again.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; the result comes back as a LOADED
	 * or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long periodMillisecs)
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio111278.PlaylistManager.action.LOAD", null, this, Audio111278_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio111278_playlist.json");
		// Maximum accepted age of the saved file in milliseconds; onCreate passes DAY_IN_MILLIS
		// (86,400,000) normally and 0 when track info is being restored.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMillisecs);
		startService(intent);
	}

	/**
	 * Starts expansion of the resource arrays by the playlist manager and shows the spinner until
	 * EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio111278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111278_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio111278/playlist_7";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The manager receives an empty playlist with this activity's id, modes and owner through
		// its static slot before the expand command starts.
		Audio111278_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111278_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111278_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111278_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111278_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio111278_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The playlist travels to the manager through its static slot, not through the intent, so the
	 * slot must be set before the SAVE command runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio111278.PlaylistManager.action.SAVE", null, this, Audio111278_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio111278_playlist.json");
		Audio111278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service; only a service
	 * playing this playlist enables them, and anything else shows the stopped state with the
	 * no_track title.
	 */
	private void updateProgressUi()
	{
		// Intialize controls
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The seek bar is looked up again on every call because onStop clears the reference.
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() )
				{
					// Update SeekBar
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no title view was cached
					// yet or the title is missing or the placeholder.
					if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());
					// -1 from getPosition or getDuration is shown as 0:00 with the bar at zero.
					int seekPosition = audioService.getPosition();
					String text;
					if ( seekPosition != -1 )
					{
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int totalTimeMillisecs = audioService.getDuration();
					text = totalTimeMillisecs != -1 ? TimeFormatter.format(totalTimeMillisecs) : "0:00";
					setTotalTimeText(text);

					// The one-second updater is started only while audio is actually playing.
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else // no track ready
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; while another playlist plays, the time text
						// still follows the drag but nothing is sent to the service.
						if ( fromUser && audioService != null )
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} // end if the service plays this playlist
			else // service not available or playing another playlist
			{
				// The seek bar is disabled and reset, the buttons show play, the blinking stops
				// and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} // end if we have a views to work with
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String status;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				status = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				status = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				status = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return status;
	}

	/**
	 * Second step of a sound request: records the type and position, then either asks for storage
	 * permission (with an explanation dialog first if the user declined before) or, when already
	 * granted, starts setting the sound at once.
	 */
	private void requestSetSoundPermission(final int soundType, final int position)
	{
		pendingSoundType = soundType;
		pendingItemIndex = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		requestPermission: {
			int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

			// With permission missing the method returns after asking, and
			// onRequestPermissionsResult finishes the job using the recorded pending values.
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				// If user denied permission, show a message why it is needed
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				{
					// Display an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.

					String message = getString(R.string.file_save_permission_request);
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the sound type, which
									// onRequestPermissionsResult maps back to a RingtoneManager
									// type.
									ActivityCompat.requestPermissions(Audio111278.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingItemIndex = -1;
						}
					};

					showConfirmDialog(message, clickListener, cancelListener);

					return;
				} // end if user denied permission before

				// No explanation needed -- request the permission.
				// The result will come back in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);

				// No explanation is needed, so the request goes out at once with the sound type as
				// its request code.
				return;
			} // end if permission not granted
		} // end permission requested label

		// Permission already granted: proceed
		switch (soundType)
		{
			// Types 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
			// does nothing.
			case 1: // Ringtone
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Notification sound
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Alarm sound
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// Cleared because the request has been handed on and nothing is waiting for a result.
		pendingSoundType = -1;
		pendingItemIndex = -1;

	} // end requestSetSoundPermission

	/**
	 * First step when settings cannot be written: records the request and asks whether to open the
	 * system write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int position)
	{
		pendingSoundType = soundType;
		pendingItemIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						// Request code 50 is the one onActivityResult checks before resuming the
						// pending request.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; its switch on the button id tells OK from Cancel,
		// and Cancel clears the pending request.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Ends a track-info fetch: clears the task and pending item at once, then on the handler
	 * thread closes the progress dialog, fills the fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		activeTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// Real stream information adds the current song under the item title and a
					// block of listener counts and bitrate; without it only the item's title is
					// shown and the statistics are cleared.
					if (info != null && info != TrackInfo2.empty())
					{
						String newline = System.getProperty("line.separator");
						trackInfoTitle = "";
						// With a non-empty song title the result is the item title, a blank line,
						// then the song title, e.g. "Radio", empty line, "Song".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += item.title + newline + newline + info.getSongTitle();
						}
						else // use only the given title
							trackInfoTitle = item.title;
						// A non-zero status is shown as online and zero as offline.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here; the file-info callback posts
					// a second runnable that fills them afterwards.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace the text instead of queueing.
	 */
	private void showToast(String line)
	{
		if ( line != null && line.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(line);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; a layout without it makes the call do
	 * nothing.
	 */
	private void setTotalTimeText(String text)
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setText(text);
	}

	/**
	 * Cached like the total time; stopTitleBlink and the blinker use the same view.
	 */
	private void setCurrentTimeText(String text)
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the
		// placeholder checks still see the current title.
		statusText = title;

		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if ( trackTitleView != null )
			trackTitleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing state counts only when the service plays this playlist, so another list's
		// playback shows the play button here.
		if ( isPlaying && isPlayingThisPlaylist() )
			isPlaying = true;
		else
			isPlaying = false;

		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
		{
			// Exactly one of play and pause is visible whenever both views exist.
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void stopTitleBlink()
	{
		if ( titleBlinker != null && currentTimeView != null )
		{
			titleBlinker.stop();
			// Forces the time text visible, since the blinker may have stopped on its hidden
			// phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is connected, a playlist exists and the service's playlist
		// matches it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Polls the service position every second while playing, updating the seek bar and current
	 * time and rescheduling itself; once playback stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			String text;
			int seekPosition;

			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					seekPosition = audioService.getPosition();
					if ( seekPosition != -1 )
					{
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
						setCurrentTimeText(text);
					}
					else // audio is stopped; reset everything
					{
						// SeekBar limits its progress to its range, so -1 shows as an empty bar.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is this app's ServiceBinder; the reference it holds may yield null, which
			// later null checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Run first so the controls reflect the service before the playlist exchange below.
			updateProgressUi();
			if ( audioService != null )
			{
				if ( isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if ( titleBlinker != null )
						titleBlinker.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist matching this one is adopted, so the activity,
				// adapter and service share one object and its current index; any other non-empty
				// list is left in the service.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Adopt the service playlist if it is the same one, to keep the track index consistent
					if ( playlist.matches(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0; // Always start at the beginning
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist(servicePlaylist);
						} // end if adapter != null
					} // end if is associated playlist
				} // end if servicePlaylist != null
				else // service has no playlist or an empty one
				{
					// An empty or missing service playlist is replaced by this activity's list,
					// starting from the beginning.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0; // Always start at the beginning
					audioService.setAutoResume(false);
				} // end simple else

				// A track requested by the launching intent plays now that the service is ready,
				// and the request is cleared so it plays only once.
				if ( autoPlayTrack >= 0 )
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack(0);
					autoPlayPending = false;
				}
			} // end if we have a live playlist

			// Indicators are refreshed even without a playlist, since the modes may come from
			// preferences or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		} // end onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		} // end onServiceDisconnected override
	}; // end class ServiceConnection

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Switches the cache service to the shared cache file and asks it to merge in and
			// delete the file named for this activity.
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio111278_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheLoader is only ever cleared here.
			cacheLoader = null;
		}
	}; // end class ServiceConnection

	/**
	 * Sets highlightColor and inactiveColor and recolors the controls; -1 means take the highlight
	 * from the toolbar theme's primary text color, any other value is used directly.
	 */
	private void applyToolbarTheme(int lightThemeColor)
	{
		// Get device default color
		if ( lightThemeColor == -1 )
		{
			// Without a toolbar theme the highlight keeps its previous value.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// The activity uses a custom theme; get its color
				lightThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				highlightColor = lightThemeColor;
			}
		}
		else
		{
			highlightColor = lightThemeColor;
		}

		// Inactive starts equal to the highlight and becomes the theme's secondary text color when
		// a toolbar theme exists.
		inactiveColor = highlightColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( theme != 0 )
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), highlightColor);

		// Play, pause, title, times, prev and next use the highlight; shuffle and repeat start in
		// the inactive color until their indicators are updated.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(highlightColor);
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(highlightColor);

		ImageView button = (ImageView) findViewById(R.id.prev);
		if ( button != null )
			button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.next);
		if ( button != null )
			button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( button != null )
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if ( button != null )
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null )
			textView.setTextColor(highlightColor);

	} // end applyToolbarTheme

	/**
	 * Last step of a sound request: checks for mounted external storage, a playlist, a valid
	 * index, a non-stream item and, for ringtones, telephony, then hands the item, folder and type
	 * to the set-ringtone service.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// Check if usable external storage is available
		if ( !isExternalStorageMounted() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if ( playlist == null )
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		// An invalid index is treated like a missing item and ends in the could-not-get-item
		// toast.
		if ( playlist.isValidIndex(trackIndex) )
			item = playlist.getItem(trackIndex);
		else
			item = null;

		if ( item != null )
		{
			// Live streams cannot be stored as a sound, so they are refused with a toast naming
			// the sound type.
			if ( item.type.isLiveStream() )
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The result comes back as a broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

			startService(intent);
		}
		else // item is null
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	} // end startSetRingtone

	/**
	 * Attaches or updates the adapter for the current playlist, restores the saved scroll position
	 * and, when the service is connected, starts any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
			return;

		// The adapter is created once; later calls only swap its playlist.
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111278));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ( playlist != null )
		{
			// Then check if playback is ready to start
			if ( audioService != null )
			{
				if ( autoPlayTrack >= 0 )
				{
					boolean sameList = playlist.matches(audioService.getPlaylist());
					// Plays when the service is stopped, or paused on a different playlist; a
					// service playing or paused on this list keeps going.
					if ( audioService.isStopped() || audioService.isPaused() && !sameList )
					{
						// Service is stopped, or paused on another playlist
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not it played, so the request is tried only once.
					autoPlayTrack = -1;
				}
				else
				{
					if ( autoPlayPending )
					{
						boolean sameList = playlist.matches(audioService.getPlaylist());
						if ( audioService.isStopped() || audioService.isPaused() && !sameList )
							playTrack(0);
					}
					else // autoPlayPending == false
					{
						// Nothing was pending, so the method ends without touching
						// autoPlayPending.
						return;
					}
				}
				autoPlayPending = false;
			}
		}
	} // end refreshPlaylistView

	/**
	 * Builds the share text: the title with album, artist and year in brackets where present, then
	 * the uri for remote items, or just the uri when there is no title, all inside the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		StringBuilder sb = new StringBuilder();

		if (item != null)
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty fields are listed, separated by commas: title "Song", album "A",
				// artist "B", no year gives "Song (A, B)".
				if ( hasAlbum || hasArtist || hasYear )
				{
					// Cat title (album, artist(, year))
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
							title += ", " + artist;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasYear )
						title += year;
					title += ")";
				} // end if metadata
				// Remote items get their uri appended after a space.
				if ( item.isRemote() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}
				sb.append(title);
			}
			else if ( item.uri != null && item.uri.length() > 0 )
				sb.append(item.uri);
		}
		String text;
		text = getString(R.string.listening_to, sb.toString());

		return text;

	} // end buildNowPlayingText

	// AndromoActivity override
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * True for a non-null uri other than the last one whose stream query failed.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

} // end class Audio111278
