/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, previous and next requests to a bound AudioService while its
 * control bar mirrors that service's state. Loading, expanding and saving the playlist happen in
 * Audio165126_PlaylistManager through startService intents, and the results come back as local
 * broadcasts handled by PlaylistManagerReceiver; playback state arrives the same way through
 * AudioServiceReceiver. onStart binds AudioService and AudioCacheService and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are only usable
 * between those calls. Shuffle and repeat modes persist in shared preferences. Row context menus
 * set ringtones, share, download, or show track information through a progress dialog followed by
 * a details dialog. A ringtone request waiting on a permission prompt is carried through
 * pendingRequestCode and pendingTrackIndex.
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
 * Receives row taps and row context-menu creation from PlaylistAdapter, which refreshList gives
 * this activity as both listeners. It receives control-bar clicks through View.OnClickListener,
 * which onCreate attaches to each control button it finds.
 */
public class Audio165126 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether a parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * These request codes serve three roles at once: onCreateItemContextMenu uses them as menu
	 * group ids, and onContextItemSelected switches on the group id. setRingtoneWithPermission
	 * passes the same code to requestPermissions, so onRequestPermissionsResult knows which sound
	 * type a grant was for. The item id of each menu entry is the track index, not a constant.
	 */
	private static final int REQUEST_RINGTONE_ACTION = 1;
	private static final int REQUEST_ALERT_ACTION = 2;
	private static final int REQUEST_ALARM_ACTION = 3;
	private static final int REQUEST_SHARE_ACTION = 4;
	private static final int REQUEST_TRACK_INFO_ACTION = 6;

	// context menu groups offered by the playlist rows
	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_DOWNLOAD = 12;
	private static final int ACTION_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_RESUME = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_START_FROM_BEGINNING = 18;
	private static final int ACTION_DELETE_CACHE_ITEM = 19;

	/**
	 * Ids for the managed showDialog/onCreateDialog mechanism. Preparing the progress dialog
	 * starts the metadata lookup, and the info dialog is filled from the trackInfo fields when it
	 * is prepared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Keys into the preferences file from getPreferences(). Values are enum names written with
	 * name() and parsed back with valueOf, so renaming an enum constant makes an old stored value
	 * throw on read.
	 */
	private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT = "REPEAT_MODE";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. They let the
	 * track-info dialog, its scroll offset, the refresh spinner request and the status text
	 * survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * -1 means not yet resolved. onCreate looks it up once, and the share paths use it for the
	 * app-name fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * A ringtone request waiting on a permission prompt: the request code and the chosen track
	 * index, with -1 in either meaning nothing is pending. Both are saved in the instance state,
	 * because the settings screen or permission dialog can outlive this activity instance. Both
	 * are reset once the request finishes, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether a title may be overwritten or cleared.
	 */
	private String statusText;

	private LocalBroadcastManager
			broadcastManager;

	/**
	 * Starting values until applyControlTint resolves theme colors: accentColor paints active
	 * controls and time texts, and tintColor paints the shuffle and repeat indicators while their
	 * mode is off.
	 */
	private int accentColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF;

	/**
	 * playlistExpandable records whether the track resources must go through the playlist manager
	 * instead of being built directly. autoPlayPending asks refreshList or the service connection
	 * to start track 0 once both a playlist and the service exist.
	 */
	private boolean playlistExpandable, autoPlayPending;
	/**
	 * serviceStarted is set when bindService is called and serviceBound when the connection
	 * callback arrives. onStop unbinds when either is set, so a bind still waiting for its
	 * callback is released too.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	private boolean retainingInstance;
	/**
	 * Feature switches for the row context menu entries and for showing share as a toolbar action;
	 * all start enabled.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true,
			alarmEnabled = true, shareEnabled = true,
			shareAsAction = true;

	private boolean timeVisible = false;

	protected RecyclerView
			recycler;
	protected LinearLayoutManager
			layoutManager;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; lookup callbacks use it to reach dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	private MetadataTask infoTask;

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, -1 otherwise. It is
	 * consumed and reset to -1 by whichever of refreshList or the service connection first runs
	 * with both a playlist and the service available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The toolbar refresh item, held while the menu contains it. It is null before the menu is
	 * built or when refresh is removed, and in that case showRefreshAction only records a request.
	 */
	private MenuItem refreshItem;

	/**
	 * startProgressOnReady remembers a spinner request made while refreshItem was null, so that
	 * onCreateOptionsMenu can start it. needRefreshAction decides whether the refresh item stays
	 * in the menu.
	 */
	private boolean startProgressOnReady, needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Text shown by the track-info dialog. showTrackInfo and the file-metadata callback fill these
	 * on the UI thread, onPrepareDialog reads them, and onSaveInstanceState preserves them.
	 */
	String
			trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The running metadata lookup; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	private AudioService audioService;
	private AudioServiceReceiver audioStateReceiver;
	private AudioCacheService audioCacheService;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose metadata is being fetched. A non-null value restored in onCreate counts as a
	 * pending lookup, which also stops onCreate from reusing a day-old saved playlist.
	 */
	AudioItem pendingItem;
	/**
	 * Url that last failed with NO_STATUS_PAGE or BAD_HTML. While it equals an item's uri,
	 * hasChanged is false and the stream lookup is skipped. Declared volatile so a write from the
	 * listener is seen by reads on other threads.
	 */
	volatile String lastHtml;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private boolean cacheStarted;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Binding to the cache service: the binder is cast to ServiceBinder and the service is taken
	 * from its serviceRef, so the service must hand out that binder type.
	 */
	private ServiceConnection
			cacheConnection =
			new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName className,
						IBinder service)
				{
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					// The shared cache file is selected first, and only then is the service asked
					// to merge in and delete the file named after this activity, so that file's
					// entries end up in the selected cache.
					audioCacheService.switchToCache("audio_cache.dat");
					audioCacheService.requestMergeAndDelete("Audio165126_cache.dat");
				}

				@Override
				public final void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					infoTask = null;
				}
			};

	/**
	 * Each run of the blinker's runnable flips the current-time label between visible and
	 * invisible. resetTimeBlink starts it, and the Paused state stops it.
	 */
	private Blinker blinkController = new Blinker
			(new Runnable()
			{
				@Override
				public final
				void run()
				{
					// Skipped until setCurrentTime has looked up the label. The flag toggles after
					// each run, so the next run shows the opposite state.
					if(currentTimeView != null)
					{
						currentTimeView.setVisibility(timeVisible ? View
								.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	/**
	 * True only for a non-null url that differs from lastHtml. Example: after a BAD_HTML failure
	 * on url A, hasChanged(A) is false, so the next lookup shows empty info at once, while
	 * hasChanged(B) is true and B is fetched.
	 */
	private boolean hasChanged(String currentHtml)
	{
		return (currentHtml != null && !currentHtml.equals(lastHtml));
	}

	/**
	 * Ends a lookup by clearing the pending task and item. Then, on the UI thread, it removes the
	 * progress dialog, rebuilds the trackInfo fields and shows the info dialog. It is called from
	 * task callbacks, hence the handler post.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post
					(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							String fullTitle, shoutcast;
							// Stream statistics are built only for a real result; null or the
							// empty marker leaves just the item title and no statistics text.
							if(info != null && info != TrackInfo2.empty())
							{
								String lineSeparator = System.getProperty("line.separator");
								// With item title Radio and song title Song, the result is Radio,
								// a blank line, then Song. An empty song title leaves the item
								// title alone.
								if(info.getSongTitle().length() > 0)
								{
									fullTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
								}
								else
								{
									fullTitle = item.title;
								}
								trackInfoTitle = fullTitle;
								// A non-zero status selects the online string. Each statistic is a
								// formatted resource string on its own line: current and unique
								// listeners, then peak, max and bitrate.
								shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSeparator +
										getString
												(R.string.metadata_current_listeners,
												info.currentListeners,
												info.uniqueListeners) + lineSeparator + getString(R.string
										.metadata_peak_listeners, info.peakListeners) +
										lineSeparator + getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineSeparator + getString(R.string
										.metadata_bitrate,
										info.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
								shoutcast = "";
							}
							trackInfoShoutcast = shoutcast;
							// Artist, album and year start empty. For non-stream items, the
							// metadata callback posts a second runnable after this one that fills
							// them and reopens the dialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// A fresh result opens scrolled to the top; only a restored dialog
							// uses a saved offset.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							hasChanged(item.uri);
						}
					});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the current icon in the
	 * accent color, and any other value resets icon and tint and returns early. Nothing happens
	 * when the indicator is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			int color;
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the on-screen playlist and the service's playlist, updates the
	 * indicator, stores the mode and optionally shows a toast. The two lists can be the same
	 * object after the service connection adopts the service's instance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
		if(serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's copy is shuffled only when there is no local list or hasSameOrder
				// reports a difference. A list already in the freshly shuffled local order is
				// therefore not shuffled again.
				if(playlist == null || !serviceList.hasSameOrder(playlist))
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Once stored, this value wins in getShuffleMode over the playlist and service modes,
		// because getSavedShuffleMode returns null only when no preferences object is available.
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if(editor != null)
		{
			editor.putString(PREF_SHUFFLE, shuffleMode.name());
			editor.commit();
		}
		// Menu paths pass null, so only the indicator button produces a toast.
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the single-repeat icon in
	 * the accent color, and ALL_TRACKS the plain icon in the accent color. Other values reset to
	 * the plain icon and inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int color;
			switch(repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the local playlist field, repaints
	 * the indicator, and stores the mode so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if(editor != null)
		{
			editor.putString(PREF_REPEAT, repeatMode.name());
			editor.commit();
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid mode changes replace the message instead of
	 * queuing new toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist manager broadcasts. LOADED and EXPANDED install the playlist the manager
	 * holds, NOT_LOADED starts an expansion, ERROR may hide the refresh spinner, and SAVED takes
	 * no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, since matches compares against
				// the old list. It is true when the service has no playlist yet or is on this
				// screen's list, and then the service is switched to the new one.
				boolean forPlayback = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// Modes are captured first because getShuffleMode and getRepeatMode fall back to
				// the playlist field. The loaded list then takes the user's modes instead of
				// whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through its static current playlist, not
				// through the broadcast intent.
				Playlist loadedPlaylist = Audio165126_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistInternal(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again here. The expanded path skips this because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					if(forPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if(audioService != null)
					{
						// After the refresh, a paused playback of this list stops the time blink,
						// matching the Paused branch of AudioServiceReceiver.
						if(isCurrentPlaylistPlaying())
						{
							AudioService.PlaybackState state = audioService.getState();
							if(state == AudioService.PlaybackState.Paused)
							{
								if(blinkController != null)
								{
									blinkController.stop();
								}
							}
						}
					}
				}
			}
			else if("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was produced, so the list is rebuilt from the track resources; the
				// EXPANDED broadcast then installs it.
				expandPlaylist();
			}
			else if("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean forPlayback = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio165126_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistInternal(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(forPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager holds no playlist, so a finished
				// expansion does not leave it spinning.
				hideRefreshAction();
			}
			else if(!"com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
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
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * Callers assign the playlist field before calling, so the comparisons below are made against
	 * the new list.
	 */
	private void setPlaylistInternal(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.prepare();
				// When isEqualTo fails and matches also fails, the service's list is treated as
				// unrelated, and the service is left untouched.
				if(!serviceList.isEqualTo(playlist))
				{
					if(!serviceList.matches(newPlaylist))
					{
						return;
					}
					// carry the service's current track over to the new playlist
					int index = serviceList.getCurrentIndex();
					// The service list's index is kept only if the item there is what the service
					// reports as current. Otherwise the current item is searched for in the new
					// list, first by equality and then by uri. Example: a track at index 2 that
					// moved to 5 after expansion is found at 5. With no current item the index
					// becomes -1 and nothing is selected.
					if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the playlist manager to load the saved json file, passing maxAgeMilliSecs through for
	 * the manager to use. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent("com.obvavik.shelat.Audio165126.PlaylistManager.action.LOAD",
				null, this, Audio165126_PlaylistManager.class);
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio165126_playlist.json");
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist is published through the manager's
	 * static setter before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.obvavik.shelat.Audio165126.PlaylistManager.action.SAVE",
				null, this, Audio165126_PlaylistManager.class);
		saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio165126_playlist.json");
		Audio165126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, source, modes and owner
	 * class. It then passes the ids of the four parallel track arrays so the manager can fill it.
	 * The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.obvavik.shelat.Audio165126.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio165126_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio165126/playlist_105";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio165126_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array
				.Audio165126_track_files);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array
				.Audio165126_track_titles);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Audio165126_track_descriptions);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
				.Audio165126_track_types);
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio165126_playlist.json");
		expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * row, then consumes at most one auto-play request. Returns at once when there is no recycler.
	 */
	private void refreshList()
	{
		if(recycler == null)
		{
			return;
		}
		if(recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio165126));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				// By operator precedence this reads as stopped, or paused on another list.
				// Playback in progress, or paused on this list, is not interrupted. Example:
				// autoPlayTrack 3 with the service paused on this list plays nothing, yet the
				// request is still cleared.
				if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * On API 23 and later the answer comes from Settings.System.canWrite; earlier versions have no
	 * runtime check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!Settings.System.canWrite(this))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which. Dismissing with back or by
	 * tapping outside calls cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Defaults to true when no TelephonyManager is available and is false only when the phone type
	 * is PHONE_TYPE_NONE. The ringtone option is hidden and refused on such devices.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasRadio = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			int phoneType = manager.getPhoneType();
			hasRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasRadio;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Remembers the request, then does one of two things. Either it asks for storage permission
	 * and returns, with a grant resuming in onRequestPermissionsResult, or it sets the sound at
	 * once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int selectedIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission
				(this, Manifest
						.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
					.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation first; the permission is requested once the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final
							void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter because this
										// runs later; both hold the same code unless another
										// request replaced it meanwhile.
										ActivityCompat.requestPermissions
												(Audio165126.this,
														new String[]{Manifest.permission
																.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									default:
										// Declining clears the pending request so that no later
										// callback replays it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions
						(this,
								new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
			return;
		}
		// Maps the three sound request codes to RingtoneManager types; the share and info codes
		// reach default and do nothing.
		switch(requestCode)
		{
			case REQUEST_RINGTONE_ACTION:
				setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_ALERT_ACTION:
				setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_ACTION:
				setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then on OK opens the system write-settings screen for this package.
	 * onActivityResult rechecks the permission and continues through setRingtoneWithPermission, so
	 * one ringtone can take two prompts: system settings first, then storage.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int selectedIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new
				DialogInterface.OnClickListener()
				{
					@Override
					public final
					void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// the pending request is completed in onActivityResult
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.shelat"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a phone radio exists when the type is
	 * ringtone. Each failure shows a toast. On success, SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int selectedIndex, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(selectedIndex)
						? playlist.getItem(selectedIndex) : null;
				if(selectedItem != null)
				{
					if(selectedItem.type.isLiveStream())
					{
						// Only the three RingtoneManager types reach here, so getRingtoneTypeName
						// does not throw.
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText
								(this, getString(R.string.unable_to_set_live_stream, typeName),
										Toast
												.LENGTH_LONG)
								.show();
						return;
					}
					else if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG)
								.show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Polls the service once per second while it plays, moving the seek bar and the current-time
	 * label. It reschedules itself through seekBar.postDelayed and stops once the service is not
	 * playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final
		void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Selects the index locally and looks the item up through the adapter. If the item is found,
	 * it gives the service this playlist and sends a play intent with the index. The recycler must
	 * already exist.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter
				adapter =
				(PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent
						(audioService.getPlayAction(), null, this, audioService
								.getClass());
				playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Dropping the cached view makes refreshPlaybackUi treat the title as unset and
				// write the new now-playing text.
				titleView = null;
				// If not yet bound, binding now makes the connection callback refresh the UI;
				// otherwise the refresh happens here.
				if(!serviceBound)
				{
					serviceStarted = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The label is looked up on first use and then cached.
	 */
	private void setCurrentTime(String currentTime)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * -1 means the accent comes from the toolbar theme's primary text color; if no toolbar theme
	 * is set, the current accentColor is kept. tintColor then becomes the theme's secondary text
	 * color for that accent, or the accent itself when there is no theme.
	 */
	private void applyControlTint(int color)
	{
		if(color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		// Playback buttons, the title and the time texts take the accent color, and the shuffle
		// and repeat indicators take the inactive tint. updateShuffleIndicator and
		// updateRepeatIndicator later recolor the indicators by mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if(currentView != null)
		{
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if(totalView != null)
		{
			totalView.setTextColor(accentColor);
		}
	}

	@Override
	public final void onItemClick(int selectedIndex)
	{
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if(selectedIndex < 0)
		{
			return;
		}
		playTrack(selectedIndex);
		Analytics.logEvent("Audio", "Play", "Audio165126");
	}

	/**
	 * Each entry uses the action as its group id and the row index as its item id, which
	 * onContextItemSelected decodes. Track info appears only when the row's item exists, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedIndex)
	{
		if(playlist != null && playlist.isValidIndex(selectedIndex))
		{
			AudioItem item = playlist.getItem(selectedIndex);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(REQUEST_TRACK_INFO_ACTION, selectedIndex, 0, R.string
						.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasPhoneRadio())
			{
				contextMenu.add(REQUEST_RINGTONE_ACTION, selectedIndex, 0, R.string
						.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				contextMenu.add(REQUEST_ALERT_ACTION, selectedIndex, 0, R.string
						.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				contextMenu.add(REQUEST_ALARM_ACTION, selectedIndex, 0, R.string
						.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				contextMenu.add(REQUEST_SHARE_ACTION, selectedIndex, 0, R
						.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each broadcast is ignored unless the service's playlist matches this screen's, so playback
	 * of another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isCurrentPlaylistPlaying())
			{
				return;
			}
			if("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name for valueOf.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is cleared on stop, except when it already shows the no_track
						// text.
						if(statusText != null && !statusText.equals
								(getString(R.string
										.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null)
						{
							blinkController.stop();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so they reflect the new state.
				RecyclerView.Adapter
						adapter =
						recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a non-empty text is replaced by a
				// blank title unless no_track is already shown.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService
						.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if(!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obvavik.shelat.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Restarts the blink and forces the label visible, so the blink does not resume in its hidden
	 * phase. Does nothing until the label has been found.
	 */
	private void resetTimeBlink()
	{
		if(blinkController != null && currentTimeView != null)
		{
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service's playlist matches this screen's, whether or not audio is actually
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService
				.getPlaylist());
	}

	/**
	 * The group id selects the action and the item id is the track index. Sound actions check the
	 * write-settings permission first and the storage permission second.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId())
		{
			case REQUEST_RINGTONE_ACTION:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_RINGTONE_ACTION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE_ACTION, itemId);
					}
				}
				break;
			case REQUEST_ALERT_ACTION:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_ALERT_ACTION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALERT_ACTION, itemId);
					}
				}
				break;
			case REQUEST_ALARM_ACTION:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_ALARM_ACTION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM_ACTION, itemId);
					}
				}
				break;
			case REQUEST_SHARE_ACTION:
				Intent shareIntent = null;
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if(selectedItem != null)
						{
							String text = getTrackLabel(selectedItem);
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName
										(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case REQUEST_TRACK_INFO_ACTION:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null)
					{
						// Only the item is stored here; preparing the progress dialog starts the
						// lookup for it.
						pendingItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case ACTION_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Builds a PendingIntent that plays this track once the cache service has
						// downloaded it. It carries the index, playlist id, manager prefix, title,
						// and a second PendingIntent that reloads the saved playlist. Both take
						// request codes from IdGenerator.next(), because PendingIntents that
						// differ only in extras are matched as the same one unless their request
						// codes differ.
						int requestId = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
								AudioService
										.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if(targetPlaylist != null)
						{
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
								Audio165126_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						Intent loadIntent = Audio165126_PlaylistManager.createLoadIntent
								(this, "Audio165126_playlist.json");
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService
								(this, requestId, playIntent, 0);
						if(pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the autoplay extras starts it.
							if(audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri,
										false, true, pendingIntent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(serviceIntent);
							}
							Analytics.logEvent("Audio", "Play", "Audio165126");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case ACTION_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Without a bound cache service, the download is requested through a start
						// intent with autoplay off.
						if(audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
			}
			break;
			case ACTION_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound service; without it nothing happens.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case ACTION_PLAY:
			case ACTION_RESUME:
			{
				playTrack(itemId);
				Analytics.logEvent("Audio", "Play", "Audio165126");
				break;
			}
			case ACTION_PAUSE:
			{
				if(audioService != null && playlist != null)
				{
					// Pauses only when the row is the current track of the list the service holds;
					// other rows are ignored.
					boolean needsPause = playlist.matches(audioService
							.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(needsPause)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService
										.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case ACTION_STOP:
				if(audioService != null && playlist != null)
				{
					boolean needsStop = playlist.matches(audioService
							.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(needsStop)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService
										.getClass());
						startService(stopIntent);
					}
				}
				break;
			case ACTION_START_FROM_BEGINNING:
			{
				if(audioService != null && playlist != null)
				{
					// For the service's current track, this seeks to 0 and clears its stored
					// progress; for any other track, only the stored progress is reset. Rows are
					// redrawn when something changed.
					boolean needsCacheUpdate = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						needsCacheUpdate = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						needsCacheUpdate = true;
					}
					if(needsCacheUpdate)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case ACTION_DELETE_CACHE_ITEM:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null)
					{
						// Deletion goes through a start intent when the cache service is not
						// bound.
						if(audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteDownload(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the control bar and the list, restores saved state, then chooses how to get a
	 * playlist. It loads the saved json when the tracks are expandable, builds directly from
	 * resources otherwise, or only shows the spinner when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio165126_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id declared in its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if(appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// Auto-play is read only on a fresh start, so recreating the activity after rotation
			// does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A busy manager is not asked to load again; its broadcast will deliver the playlist.
		if(!Audio165126_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio165126_track_types,
					R.array.Audio165126_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// a saved playlist is reused for a day unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Tracks that need no expansion are built straight from the four resource arrays,
				// with the stored modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio165126/playlist_105";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio165126_track_files,
						R.array.Audio165126_track_titles,
						R.array.Audio165126_track_descriptions,
						R.array.Audio165126_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// After recreation both flags come from the bundle; on a fresh start they follow
				// whether the tracks are expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio165126_track_types, R.array.Audio165126_track_files);
			}
			if(Audio165126_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme; onToolbarSwatchReady can repaint later.
		applyControlTint(-1);
	}

	/**
	 * Cancels a running lookup so that its callbacks do not show dialogs on a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		blinkController.stop();
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Matches the request code used when opening the write-settings screen. The result code is
		// not used; the permission is checked again directly.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio165126_activity_title);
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

	/**
	 * Share becomes an always-visible action when shareAsAction is set and is removed otherwise.
	 * Refresh stays only when needRefreshAction is set, and a spinner requested earlier is started
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressOnReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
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
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService
									.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				{
					// The scroll row is saved first so that refreshList returns to it after the
					// expanded list arrives.
					saveScrollPosition();
					expandPlaylist();
					Analytics.logEvent("Audio", "Refresh", "Audio165126");
					handled = true;
					break;
				}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Share text comes from the service's now-playing text plus the uri of a remote item.
			// Without a track it comes from the current playlist item, and failing that from the
			// app name.
			case R.id.share:
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string
							.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if(selectedItem != null && selectedItem.isRemote())
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += selectedItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getTrackLabel(playlist.getCurrentItem());
				}
				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu reflects them each time
	 * it opens.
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
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem checkedItem = shuffleMenu.findItem(shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id
						.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				int checkedMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case ONE_TRACK:
						checkedMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMode = R.id.repeat_mode_all;
						break;
					default:
						checkedMode = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedMode);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, each only if not
	 * already done, then refreshes the controls. While the service is not yet connected, the
	 * controls show the idle state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceStarted)
		{
			// serviceStarted is set before the connection arrives so that onStop unbinds even if
			// it never does.
			serviceStarted = true;
			Intent startIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			cacheStarted = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioStateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new
					AudioServiceReceiver();
			if(audioStateReceiver != null)
			{
				broadcastManager.registerReceiver(audioStateReceiver, filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio165126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	private void showRefreshAction()
	{
		// the menu item may not exist yet; remember to start the progress once it does
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	/**
	 * Clears the request flag too, so onCreateOptionsMenu does not restart the spinner.
	 */
	private void hideRefreshAction()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		startProgressOnReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. It shows the idle state when the service is
	 * missing or on another list. Otherwise it shows the live state: duration as maximum, title,
	 * position and total time, one-second polling while playing, a seek listener and the
	 * play/pause buttons.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string
						.no_track));
				resetTimeBlink();
				RecyclerView.Adapter
						adapter =
						recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, no text is recorded,
					// or the text is no_track. While the view is cached, an error message set by
					// the receiver therefore stays.
					if(titleView == null || statusText == null || statusText.equals(getString(R
							.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; programmatic setProgress calls from polling and
						// broadcasts arrive with fromUser false. The time label follows the drag
						// even when the service is on another list.
						if(fromUser && audioService != null)
						{
							if(isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			}
		}
	}

	/**
	 * The stored preference decides first. getSavedShuffleMode defaults to SEQUENTIAL when nothing
	 * is stored, so the playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: the stored preference, defaulting to OFF, then the playlist,
	 * the service and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and while the
	 * service is on this list.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = playing && isCurrentPlaylistPlaying();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * On connection, the service is stored and the controls refreshed, then the playlists are
	 * reconciled. An empty service list receives this one. A matching service list replaces the
	 * local field and the adapter's list, so both share one object. Any deferred auto-play runs
	 * last.
	 */
	private ServiceConnection
			audioConnection =
			new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service)
				{
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;
					refreshPlaybackUi();
					if(audioService != null)
					{
						if(isCurrentPlaylistPlaying())
						{
							AudioService.PlaybackState state = audioService.getState();
							if(state == AudioService.PlaybackState.Paused)
							{
								if(blinkController != null)
								{
									blinkController.stop();
								}
							}
						}
					}
					if(playlist != null && audioService != null)
					{
						Playlist serviceList = audioService.getPlaylist();
						if(serviceList == null || serviceList.size() == 0)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						}
						else if(playlist.matches(serviceList))
						{
							playlist = serviceList;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if(adapter != null)
							{
								adapter.setPlaylist(serviceList);
							}
						}
						// autoPlayTrack takes precedence over autoPlayPending, and both are
						// cleared once used.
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
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(ComponentName name)
				{
					serviceBound = false;
				}
			};

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache sync. It unbinds both services, unregisters the receivers, drops cached views and
	 * hides the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio165126_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if(cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
		}
		if(audioStateReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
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
		// Views are dropped so that refreshPlaybackUi and setTrackTitle look them up again after a
		// restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Prev and next go to the service when it is on this list; otherwise they only move the local
	 * selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent
							(audioService
									.getPlayAction(), null, this, audioService.getClass());
					// The play intent uses the playlist's current index, or 0 without a playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.logEvent("Audio", "Play", "Audio165126");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent
							(audioService
									.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent
							(audioService
									.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent
							(audioService
									.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent
							(audioService
									.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
							.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
							.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
								.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
								.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * A named preferences file. Scroll state goes instead to the activity's own file from
	 * Activity.getPreferences(int), so the two methods reach different stores.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.obvavik.shelat.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Parses the stored name, defaulting to SEQUENTIAL when none is stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPreferences();
		return prefs != null ? Playlist.ShuffleMode
						.valueOf(prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT,
						Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveScrollPosition()
	{
		if(layoutManager != null)
		{
			int firstVisIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstVisIndex = firstVisIndex == RecyclerView.NO_POSITION ? 0 : firstVisIndex;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
			if(editor != null)
			{
				editor.putInt("listIndex", firstVisIndex);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Request codes match the sound request codes passed to requestPermissions. An empty result
	 * means the prompt was cancelled, and nothing is set. The pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[]
					permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_RINGTONE_ACTION:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					// permission granted so set the ringtone now
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_ALERT_ACTION:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					// permission granted so set the ringtone now
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_ACTION:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					// permission granted so set the ringtone now
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds the share text: the title, then whichever of album, artist and year are non-empty in
	 * parentheses, then the uri for remote items. Example: title Song, album A, year 1999 and no
	 * artist give Song (A, 1999). Without a title the uri alone is used, and the label is wrapped
	 * in the listening_to format.
	 */
	private String getTrackLabel(AudioItem selectedItem)
	{
		String label = "";
		if(selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0)
		{
			label = selectedItem.title;
			String album = selectedItem.album;
			String artist = selectedItem.artist;
			String year = selectedItem.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if(hasAlbum || hasArtist || hasYear)
			{
				label += " (";
				if(hasAlbum)
				{
					label += album;
					if(hasArtist)
					{
						label += ", " + artist;
					}
					if(hasYear)
					{
						label += ", " + year;
					}
				}
				else if(hasArtist)
				{
					label += artist;
					if(hasYear)
					{
						label += ", " + year;
					}
				}
				else if(hasYear)
				{
					label += year;
				}
				label += ")";
			}
			if(selectedItem.isRemote())
			{
				if(label.length() > 0)
				{
					label += " ";
				}
				label += selectedItem.uri;
			}
		}
		else if(selectedItem != null && selectedItem.uri != null && selectedItem
				.uri.length() > 0)
		{
			label = selectedItem.uri;
		}
		return getString(R.string.listening_to, label);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saved on each pause so that restoreScrollPosition finds the latest row.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing and
	 * its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		if(pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * When an expandable screen is returned to, an EXPANDED status triggers a new expansion. A
	 * SAVED status reloads the file with a one-day maximum age: 24 * 60 * 60 * 1000 = 86,400,000
	 * ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio165126_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * A background of -1 leaves the control bar color unchanged. The control color goes to
	 * applyControlTint, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
	{
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlTint(controlColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * For the info dialog, fills the title with a fallback and shows each section's heading,
	 * divider and text only when its text is non-empty. For the progress dialog, starts the lookup
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumLabel != null)
					{
						albumLabel.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumLabel != null)
					{
						albumLabel.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearLabel != null)
					{
						yearLabel.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearLabel != null)
					{
						yearLabel.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after layout, when the scroll view
						// can reach the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Without an item, the dialog is removed in a posted runnable that runs after
			// showDialog has finished, and an error toast is shown.
			if(pendingItem == null)
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio165126.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
			final AudioItem item = pendingItem;
			// Live streams fetch stream statistics unless this url failed last time; in that case
			// empty info is shown at once.
			if(item.type.isLiveStream())
			{
				if(hasChanged(item.uri))
				{
					pendingItem = item;
					StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Downloader.DownloadListener()
					{
						@Override
						public final
						void onDownloaded(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}

						@Override
						public final
						void onError(String url, int code)
						{
							// Only these two codes record the url.
							if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
							{
								lastHtml = url;
							}
						}
					});
					pendingTask = shoutcastTask;
					shoutcastTask.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else
			{
				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public final
					void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(item, TrackInfo2.empty());
						if(info != null)
						{
							// Runs after showTrackInfo's runnable, which empties these fields
							handler.post(new Runnable()
							{
								@Override
								public
								void run()
								{
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
									// Removing and then showing forces onCreateDialog to inflate a
									// fresh view, which onPrepareDialog fills with the new artist,
									// album and year.
									removeDialog(DIALOG_TRACK_INFO);
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Assets are opened as file descriptors, with the playlist folder prefixed when
				// one is set: folder audio and uri a.mp3 give audio/a.mp3. If openFd throws, the
				// lookup ends with empty info.
				if(item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					try
					{
						String filePath = item.uri;
						if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
						{
							filePath = playlist.folder + "/" + filePath;
						}
						assetTask.execute(getAssets().openFd(filePath));
					}
					catch(IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public
								void run()
								{
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
					}
				}
				else
				{
					// Items that are neither live streams nor assets are read through their uri.
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					pendingTask = streamTask;
					streamTask.execute(item.uri);
				}
			}
		}
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel ends showingTrackInfo. Cancelling the progress dialog
	 * cancels the lookup and removes the dialog, so the next request creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final
					void onCancel(DialogInterface dlg)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * In the background, reconciles each playlist item's cache entry with the files on disk and
	 * the service's playback state. It returns whether anything changed, so onPostExecute can
	 * redraw the rows. It reaches the playlist and services through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean>
	{
		Audio165126 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean adapterChanged = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// Both network checks are sampled once per run.
				boolean wifiIsActive = NetworkState.isWifi(),
						cacheEnabled = NetworkState.isOnline();
				if(activity.audioService != null)
				{
					boolean playingThis = activity.playlist.matches(activity.audioService
							.getPlaylist());
					AudioItem currentItem;
					if(playingThis)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					AudioItem audioItem;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
						{
							continue;
						}
						String url = audioItem.uri;
						boolean isCurrent = audioItem.isSameTrack(currentItem);
						if(activity.audioCacheService.hasItem(url))
						{
							CacheItem item = activity.audioCacheService.getItem(url);
							// A pinned entry counts as present only on wifi, with a non-empty file
							// name whose file exists; otherwise it is marked not downloaded.
							if(item.pinned)
							{
								boolean fileExists = (wifiIsActive && activity.audioCacheService != null &&
										(item.fileName != null && item.fileName.length() > 0) &&
										new File(activity.audioCacheService.getPath(item
												.fileName)).exists());
								if(!fileExists)
								{
									activity.audioCacheService.setDownloaded(url, false);
									adapterChanged = true;
								}
							}
							else
							{
								// A downloaded unpinned entry is confirmed when its file exists
								// under the same conditions, and is reset to NONE otherwise.
								if(item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (wifiIsActive && activity.audioCacheService != null &&
											(item.fileName != null && item.fileName.length() > 0) &&
											new File(activity.audioCacheService.getPath(item
													.fileName)).exists());
									if(fileExists)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setState
												(url, CacheItem.CacheState.NONE);
									}
									adapterChanged = true;
								}
							}
							CacheItem.CacheState state = item.state;
							// Queued entries start downloading when online. A PLAYING or STREAMING
							// mark on any track other than this list's current one becomes
							// STOPPED.
							if(cacheEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem
									.CacheState.STREAMING)
							{
								if(!playingThis || !isCurrent)
								{
									activity.audioCacheService.setState
											(url, CacheItem.CacheState.STOPPED);
									adapterChanged = true;
								}
							}
						}
						// The current track of this list is marked STREAMING or PLAYING while
						// playing, or PAUSED while paused.
						if(playingThis && isCurrent)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState
											(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState
											(url, CacheItem.CacheState.PLAYING);
								}
								adapterChanged = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setState
										(url, CacheItem.CacheState.PAUSED);
								adapterChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only file presence is checked; a pinned entry whose file
					// exists is skipped without counting as a change.
					int count = activity.playlist.size();
					AudioItem audioItem;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
						{
							continue;
						}
						String url = audioItem.uri;
						if(activity.audioCacheService.hasItem(url))
						{
							CacheItem item = activity.audioCacheService.getItem(url);
							if(item.pinned)
							{
								if(!wifiIsActive)
								{
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									boolean fileExists = (activity.audioCacheService != null &&
											(item.fileName != null && item.fileName.length() > 0) &&
											new File(activity.audioCacheService.getPath(item
													.fileName)).exists());
									if(fileExists)
									{
										continue;
									}
									else
									{
										activity.audioCacheService.setDownloaded(url, false);
									}
								}
								adapterChanged = true;
							}
							else
							{
								if(item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								else
								{
									boolean fileExists = (wifiIsActive && activity.audioCacheService != null &&
											(item.fileName != null && item.fileName.length() > 0) &&
											new File(activity.audioCacheService.getPath(item
													.fileName)).exists());
									if(fileExists)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setState
												(url, CacheItem.CacheState.NONE);
									}
									adapterChanged = true;
								}
							}
						}
					}
				}
			}
			return adapterChanged;
		}

		@Override
		protected final void onPostExecute(Boolean adapterChanged)
		{
			// A cancelled run leaves the adapter alone.
			if(isCancelled())
			{
				return;
			}
			if(adapterChanged)
			{
				if(activity.recycler != null)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}
}
