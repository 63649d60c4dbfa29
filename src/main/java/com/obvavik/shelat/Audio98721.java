/*
 * Shows one playlist of audio tracks in a RecyclerView and drives two bound services from it:
 * AudioService for playback and AudioCacheService for downloads. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by
 * Audio98721_PlaylistManager. That manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which merges each new list into the player and the adapter. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * the service fields are only reliable between those calls. Player broadcasts keep the seek bar,
 * times, title and play/pause buttons current. Row context menus start playback, caching,
 * downloads, track info lookups, sharing, or a ringtone, notification or alarm assignment gated by
 * write-settings and storage permissions.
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
 * This activity displays the list of tracks of its playlist.
 * Users can select a track to listen to in the background, download
 * tracks, and set a track as ringtone, notification or alarm sound.
 */
public class Audio98721 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the parent
	 * activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids of the legacy managed dialogs. The progress dialog (3) is shown first, and its
	 * onPrepareDialog starts the lookup. On success, showTrackInfo removes it and shows the info
	 * dialog (2).
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Request codes used for the "set as" permission flow
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * These codes (1, 2, 3) go to requestPermissions and are matched again in
	 * onRequestPermissionsResult and startSetAs. 50 is used only for the write-settings screen
	 * opened with startActivityForResult, so it must stay distinct from them.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	/**
	 * onContextItemSelected switches on the group id and reads the row position from the item id,
	 * so every group value must be unique. In this class, onCreateItemContextMenu adds only the
	 * info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_INFO_GROUP = 6;
	private static final int CONTEXT_MENU_CACHE_GROUP = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP = 14;
	private static final int CONTEXT_MENU_RESUME_GROUP = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_SEEK_ZERO_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_GROUP = 19;

	/**
	 * Bundle keys for the text of the track info dialog. They are written in onSaveInstanceState
	 * and read back in onCreate, so an open dialog survives recreation with the same contents and
	 * scroll offset.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * LAST_HTML_KEY carries lastHtml, GETTING_TRACK_INFO_KEY carries the parcelable trackItem of a
	 * lookup still running, and LAST_SHOWING_TRACK_INFO_KEY carries whether the info dialog was
	 * open.
	 */
	private static final String LAST_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	// List of tracks
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned in onCreate. Many methods call recyclerView.getAdapter() without checking
	 * recyclerView itself, so they rely on onCreate having run. The adapter is created lazily by
	 * refreshAdapter.
	 */
	protected RecyclerView recyclerView;

	// Menu items that we need to modify later
	private MenuItem refreshMenuItem;

	// Audio playback
	private TextView currentTimeView;
	private boolean cacheBound;
	/**
	 * Set from the binder in the two ServiceConnection callbacks and null until a connection
	 * arrives, which is why callers test them before use.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Kept and reused by showToast, so quick toggles replace the visible message rather than
	 * queueing several toasts.
	 */
	private Toast toast = null;

	// Colors for this activity
	int appNameResId = -1;
	private int swatchColor;
	/**
	 * Starting values only: applyColorTheme overwrites both from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;

	// Receivers, tasks and track info dialog
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheSyncTask;
	private View trackInfoView;
	private MetadataTask setupTask;
	TrackInfoTask loaderTask;

	// Track info dialog contents
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// App state variables
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private int displayRotation = -1;
	/**
	 * Row index taken from the AutoPlayTrack extra on a fresh launch. The first of
	 * onServiceConnected or refreshAdapter to run with both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the playlist and the service are both present. onCreate
	 * clears it.
	 */
	private boolean startPlayFirst;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean progressWhenReady;
	/**
	 * True for an expandable playlist; it decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefresh;
	/**
	 * URL of the last stream whose status page was missing or unparseable. isNewHtml compares
	 * against it so that lookup is skipped for that URL. It is volatile so a write made on another
	 * thread is seen by the main thread.
	 */
	volatile String lastHtml;
	/**
	 * Item whose info is being fetched. While non-null, onSaveInstanceState stores it, so a
	 * rotation during the lookup restarts it.
	 */
	AudioItem trackItem;
	private Playlist playlist;
	private SeekBar seekBar;

	// Feature flags
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is instantiated on the main thread, so it posts to the main
	 * looper. Task callbacks use it to reach dialogs and toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Playback binding: takes the service from the binder, syncs the UI, then reconciles
	 * playlists. It adopts the player's list when it matches this one, or hands this one over when
	 * the player has none.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshing first makes the seek bar and buttons reflect the service before the blink
			// and playlist steps below.
			refreshPlaybackUi();

			// If playback is running and paused, show the time as blinking
			if (    ( audioService != null )
					&& isPlayingCurrentPlaylist()
					&& ( audioService.getState() == AudioService.PlaybackState.Paused ) )
			{
				// Blinking the current time marks a paused track from this playlist.
				if ( blinker != null ) {
					blinker.start();
				}
			}

			if ( ( playlist != null ) && ( audioService != null ) ) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// A player holding a non-empty, matching list keeps it, and this activity takes
				// that instance so the index and order come from the player. A non-empty,
				// non-matching list is left alone. An empty or missing list is replaced by this
				// one.
				if ( ( playerPlaylist != null ) && ( playerPlaylist.size() != 0 ) ) {
					if ( playlist.matches(playerPlaylist) ) {
						// Use the playlist held by the player
						playlist = playerPlaylist;
						// Every hand-off in this class resets startPosition to 0 and turns
						// auto-resume off before any play request.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Start playing an item in the list or autoplay
				if ( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayFirst = false;
				} else if ( startPlayFirst ) {
					playTrack(0);
					startPlayFirst = false;
				}
			}

			// Icons are redrawn here because the fallback modes can come from the service, which
			// was null until now.
			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache binding: stores the service and hands it cache file names on each connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Called on every connection, first with the shared cache file name and then with this
			// activity's own file name.
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio98721_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			setupTask = null;
		}
	};

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each call from the Blinker flips the view. With blinkVisible false it hides the time
			// and sets the flag true, so the next call shows it again. resetTimeBlink stops the
			// cycle and forces the time visible.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing. It reposts itself only if isPlaying is still
	 * true, so the loop ends by itself when playback stops, and refreshPlaybackUi starts it again.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Entry point for ringtone, notification and alarm assignment once settings may be written.
	 * Without storage permission it asks for it, adding a confirm dialog first when the platform
	 * wants a rationale. The answer arrives in onRequestPermissionsResult, which reads the stored
	 * track index. With permission already granted it applies the type at once and clears the
	 * pending state.
	 */
	private void startSetAs(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionType = trackIndex;

		if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Ask user to confirm
				String s = getString(R.string.file_save_permission_request);
				// OK requests the permission under the stored code. Cancel, any other button or
				// dismissing clears the pending pair so nothing is applied later.
				showConfirmDialog(s, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio98721.this,
									new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// No rationale needed: the system prompt is shown directly, with the same request
				// code.
				ActivityCompat.requestPermissions(this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Maps the request code to the RingtoneManager type; an unknown code applies nothing
			// but still clears the pending pair.
			switch ( requestCode ) {
			case RINGTONE_REQUEST_CODE:
				setAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setAsType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Do nothing
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The playlist cursor moves to trackIndex even when the call then returns early. That happens
	 * when the adapter has no item there or the service is not bound yet. Otherwise the playlist
	 * goes to the service and a play intent carrying the index is started.
	 */
	private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = ( adapter != null ? adapter.getItem(trackIndex) : null );
		if ( ( item == null ) || ( audioService == null ) ) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Dropping the cached title view makes the next setTitle look it up again.
		titleView = null;
		// When unbound, the bind's onServiceConnected performs the UI refresh; when bound, it
		// happens here.
		if ( ! serviceBound ) {
			serviceStarting = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Fills the info dialog fields and swaps the progress dialog for the info dialog. Clearing
	 * loaderTask and trackItem first marks the lookup finished, so onSaveInstanceState stops
	 * saving it. The UI work is posted because task callbacks call this method.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		loaderTask = null;
		trackItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSep = System.getProperty("line.separator");
					// A null info, or the very object returned by TrackInfo2.empty() (compared by
					// reference), gives a title-only dialog with no server lines.
					if ( ( info != null ) && ( info != TrackInfo2.empty() ) ) {
						StringBuilder shoutcast = new StringBuilder();
						String s = info.getSongTitle();
						// A non-empty stream song title goes below the item title after a blank
						// line. For example, item "Morning" with song "Tune" becomes "Morning", an
						// empty line, then "Tune".
						trackInfoTitle = ( s.length() > 0 ? item.title + lineSep + lineSep + s : item.title );
						// Server status lines: online for a non-zero status, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast.append(getString(info.status != 0 ? R.string.metadata_status_online
															: R.string.metadata_status_offline));
						shoutcast.append(lineSep);
						shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners,
						                           info.uniqueListeners));
						shoutcast.append(lineSep);
						shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcast.append(lineSep);
						shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcast.append(lineSep);
						shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank here, so those sections stay hidden in
					// onPrepareDialog until onTrackInfo sets a tagged track's.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag must be true before showDialog, or onPrepareDialog leaves the views
					// unfilled.
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The pause button shows only when the service is playing and holds this activity's playlist;
	 * otherwise the play button shows. Views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = ( playing && isPlayingCurrentPlaylist() );

		// Update the buttons
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( show ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( show ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds as an extra. The outcome comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.obvavik.shelat.Audio98721.PlaylistManager.action.LOAD", null, this,
		                           Audio98721_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98721_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Points savedPlaylist at the track the player is on, copies the player state into it, then
	 * makes it the player's list. With no list in the player it is handed over as is. The
	 * receivers pass the new activity playlist itself, so the isEqualTo test compares the player's
	 * list with savedPlaylist.
	 */
	private void mergeIntoPlayer(Playlist savedPlaylist) {
		if ( ( audioService == null ) || ( savedPlaylist == null ) ) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		// If the player has a playlist, make sure the saved playlist points at the item
		// that the player is on.
		if ( servicePlaylist != null ) {
			Playlist.prepare();
			if ( ! servicePlaylist.isEqualTo(playlist) ) {
				// A player on a different list keeps it; nothing is merged or handed over.
				if ( ! servicePlaylist.matches(savedPlaylist) ) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// A player index of -1, or one whose item is not the player's current item, means
				// the index can't be trusted. The current item is then searched in savedPlaylist,
				// first as a whole item and then by URI only.
				if ( ( index == -1 )
					 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
				{
					// Find the current item in the saved playlist
					AudioItem item = audioService.getCurrentItem();
					if ( item != null ) {
						index = savedPlaylist.indexOf(item);
						if ( index == -1 ) {
							// Try with only the item URL
							index = savedPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				// A failed search leaves -1, and the saved cursor is then left where it was.
				if ( savedPlaylist.isValidIndex(index) ) {
					savedPlaylist.setCurrentIndex(index);
				}
			}
			savedPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(savedPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Registers an empty playlist shell with the manager and asks it to fill the shell from the
	 * four resource arrays. The shell carries the id, modes and owner, and the same id is used for
	 * the resource-built list in onCreate. The manager is also asked to save the result to the
	 * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio98721.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Audio98721_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio98721/playlist_66";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();

		Audio98721_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98721_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98721_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio98721_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98721_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98721_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as row click and context menu listener;
	 * afterwards it only swaps the playlist. Auto-play then starts only when the player is
	 * stopped, or paused on another list, so a track from this list is never restarted.
	 * autoPlayTrack is cleared in both cases.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
			                                              R.layout.audio_list_row_audio98721);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ( ( playlist != null ) && ( audioService != null ) ) {
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && ! samePlaylist ) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if ( ! startPlayFirst ) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && ! samePlaylist ) ) {
					playTrack(0);
				}
			}
			// Reached only when both playlist and service exist, so the request survives until
			// then.
			startPlayFirst = false;
		}
	}

	/**
	 * Fixed file name that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which is per activity and holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
	 * branches run only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as the repeat mode: the saved value, then the playlist, then the service, then
	 * SEQUENTIAL. The later steps are reached only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, or row 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index. commit writes synchronously, so the value is on disk before
	 * refreshAdapter reads it back.
	 */
	private void saveScrollPosition() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * SEQUENTIAL gets the shuffle drawable in the normal color. SHUFFLE keeps the current drawable
	 * and takes the active color. Any other mode resets to the normal look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			int color;
			switch ( mode ) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = normalColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * valueOf needs the stored text to be an exact constant name. setShuffleMode writes
	 * mode.name(), which keeps that, and SEQUENTIAL is the default when the key is absent.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
			                                               Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Applies the mode to the activity list, shuffling it for SHUFFLE, and then to the service's
	 * list. It also updates the icon, saves the choice and shows the toast unless the message is
	 * null or empty, which is how the menu handlers stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service list is shuffled separately only when there is no activity list or
				// its order differs from the one just shuffled.
				if ( ( playlist == null ) || ( ! servicePlaylist.hasSameOrder(playlist) ) ) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) ) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds share text from an item. For title "Night", artist "Band" and year "1999" without an
	 * album, it gives "Night (Band, 1999)", then a space and the URI when hasUrl is true. An
	 * untitled item gives just its URI. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if ( item != null ) {
			String title = item.title;
			if ( ( title != null ) && ( title.length() > 0 ) ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ( ( album != null ) && ( album.length() > 0 ) );
				boolean hasArtist = ( ( artist != null ) && ( artist.length() > 0 ) );
				boolean hasYear = ( ( year != null ) && ( year.length() > 0 ) );
				// Parts are joined by ", " in the order album, artist, year, and the brackets
				// appear only if at least one part is non-empty.
				if ( hasAlbum || hasArtist || hasYear ) {
					title += " (";
					if ( hasAlbum ) {
						title += album;
						if ( hasArtist ) {
							title += ", " + artist;
						}
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasArtist ) {
						title += artist;
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasYear ) {
						title += year;
					}
					title += ")";
				}
				if ( item.hasUrl() ) {
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
				s = title;
			} else {
				String url = item.uri;
				if ( ( url != null ) && ( url.length() > 0 ) ) {
					s = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Gates in order: external storage mounted, a playlist, a valid index and not a live stream. A
	 * ringtone also needs telephony, while notification and alarm sounds don't. Each failed gate
	 * shows its own toast. Passing all of them starts SetRingtoneService with the item, playlist
	 * folder and type.
	 */
	private void setAsType(int trackIndex, int type) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = ( playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null );
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else {
						if ( hasTelephony() || ( type != RingtoneManager.TYPE_RINGTONE ) )
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the icon, saves it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) ) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF is the default for a missing key; valueOf needs the stored text to be a constant name,
	 * as setRepeatMode writes it.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return ( prefs != null
				 ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				                                               Playlist.RepeatMode.OFF.name())) : null );
	}

	/**
	 * OFF uses the plain repeat drawable in the normal color, ONE_TRACK the repeat-one drawable
	 * and ALL_TRACKS the plain drawable, both in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if ( view != null ) {
			int color;
			switch ( mode ) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = normalColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the view up once and caches it; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Central gate: true only with a service, a playlist, and the service's list matching this
	 * one. Receivers, buttons and the seek bar all defer to it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (    ( audioService != null )
				 && ( playlist != null )
				 && ( playlist.matches(audioService.getPlaylist()) ) );
	}

	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				 ? Settings.System.canWrite(this) : true );
	}

	/**
	 * A missing TelephonyManager counts as telephony. Only a device that reports PHONE_TYPE_NONE
	 * is treated as unable to use ringtones, which hides and blocks that option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ( ( manager == null ) || ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Opens the system write-settings page for this package after confirmation. onActivityResult
	 * with code 50 checks canWriteSettings again and replays startSetAs from the stored pair.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionType = trackIndex;

		// Explicitly request permission by directly opening the settings page
		String s = getString(R.string.write_settings_permission_request);
		showConfirmDialog(s, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.obvavik.shelat"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Empty or null text shows nothing; otherwise the single kept toast gets the new text.
	 */
	private void showToast(String contents) {
		if ( ( contents != null ) && ( contents.length() > 0 ) ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(contents);
				toast.show();
			}
		}
	}

	/**
	 * statusText is kept because it is saved across recreation and compared with the no_track
	 * string to decide whether a title may be replaced.
	 */
	private void setTitle(String s) {
		statusText = s;
		if ( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(s);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. When the service isn't
	 * playing this list, the controls are zeroed and disabled and the title reads no_track.
	 * Otherwise duration, position, times and the poll loop follow the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			// Redrawing the rows lets the adapter drop any playing state it showed.
			if ( ( audioService == null ) || ! isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitle(getString(R.string.no_track));

				// Reset time display in blinking state
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing or no_track is shown, so an error
					// message set by the receiver stays visible.
					if ( ( titleView == null ) || ( statusText == null )
						 || statusText.equals(getString(R.string.no_track)) )
					{
						setTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text;
					if ( position != -1 ) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					position = audioService.getDuration();
					setTotalTimeText( position != -1 ? TimeFormatter.format(position) : "0:00" );

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Set on each refresh. fromUser ignores programmatic setProgress calls, and seeks
				// reach the service only when it holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if ( fromUser && ( audioService != null ) ) {
							if ( isPlayingCurrentPlaylist() ) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) { }

					@Override
					public void onStopTrackingTouch(SeekBar bar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Does nothing until the current-time view has been found, since there is nothing to make
	 * visible yet.
	 */
	private void resetTimeBlink() {
		if ( ( blinker != null ) && ( currentTimeView != null ) ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the refresh item for a spinner layout. Before the options menu exists it records
	 * progressWhenReady, so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		progressWhenReady = false;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and drops any deferred spinner request.
	 */
	private void stopRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A baseColor of -1 takes the primary text color of the toolbar theme; any other value is used
	 * directly. The active color comes from that theme's colorControlActivated and otherwise
	 * equals the normal color. The playback controls are tinted normal and the shuffle and repeat
	 * indicators active.
	 */
	private void applyColorTheme(int baseColor) {
		int commandBarIconColor;

		if ( baseColor == -1 ) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( theme != 0 ) {
				commandBarIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				normalColor = commandBarIconColor;
			}
		} else {
			normalColor = baseColor;
		}
		activeColor = normalColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( theme != 0 ) {
			activeColor = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, theme), R.attr.colorControlActivated);
		}

		// Command bar icons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Music controls
		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * True for a non-null URL different from the last known-bad one. For null it is false, which
	 * sends a live stream straight to the title-only dialog.
	 */
	private boolean isNewHtml(String html) {
		return ( ( html != null ) && ! html.equals(lastHtml) );
	}

	/**
	 * Produces the lower-case event name "audio_event".
	 */
	private static String getEventName() {
	    return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Player broadcasts, registered in onStart. Everything is ignored unless the service holds
	 * this playlist, so another list's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( ! isPlayingCurrentPlaylist() ) {
				return;
			}

			if ( "com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action) ) {
				String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The state extra must be an exact PlaybackState name, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch ( state ) {
				// Paused shows the play button and starts blinking the time; Playing does a full
				// refresh and stops the blink.
				case Paused:
					updatePlayPauseButtons(false);

					// Signal time is paused
					if ( blinker != null ) {
						blinker.start();
					}
					break;
				case Playing:
					refreshPlaybackUi();

					// Signal time is no longer paused
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				// Preparing shows the new title and the pause button and zeroes the time before
				// the track has a position.
				case Preparing:
					if ( audioService != null ) {
						setTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();

					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped zeroes the controls and blanks the title unless it already reads
				// no_track.
				case Stopped:
					if ( seekBar == null ) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					if ( ( statusText != null )
						 && ! statusText.equals(getString(R.string.no_track)) )
					{
						setTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows so each row's playing marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					// The extra defaults to 0, so a broadcast without it resets the bar to the
					// start.
					int progress = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ( "com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. With the player stopped and a real title showing,
				// the text is blanked, matching the Stopped branch.
				if ( ( text == null ) || ( text.length() == 0 ) ) {
					text = getString(R.string.no_track);
				} else if ( ( audioService != null )
					        && ( audioService.getState() == AudioService.PlaybackState.Stopped )
					        && ( statusText != null ) && ! statusText.equals(getString(R.string.no_track)) )
				{
					text = "";
				}
				setTitle(text);
			} else if ( "com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.obvavik.shelat.broadcast.ERROR".equals(action) ) {
				// Errors go into the title line, where refreshPlaybackUi leaves them.
				String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if ( message != null ) {
					setTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Results from the playlist manager, registered in onStart. LOADED and EXPANDED adopt the
	 * manager's current playlist and keep the saved shuffle and repeat modes over the list's own.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, so it compares the player with the list
				// shown until now. A player with no list counts as a match.
				boolean playerMatches = ( ( audioService != null )
				                          && ( ( audioService.getPlaylist() == null )
				                               || audioService.getPlaylist().matches(playlist) ) );
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist newPlaylist = Audio98721_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoPlayer(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					// A loaded list is saved again here. EXPANDED skips this because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();

					if ( playerMatches ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// If playback is running and paused, show the time as blinking
					if (    ( audioService != null )
							&& isPlayingCurrentPlaylist()
							&& ( audioService.getState() == AudioService.PlaybackState.Paused ) )
					{
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			} else if ( "com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				expandPlaylist();
			} else if ( "com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean playerMatches = ( ( audioService != null )
				                          && ( ( audioService.getPlaylist() == null )
				                               || audioService.getPlaylist().matches(playlist) ) );
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist newPlaylist = Audio98721_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeIntoPlayer(playlist);

					// Update the view
					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					if ( playerMatches ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ( "com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
					// the spinner, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current playlist, so
	 * setCurrentPlaylist must run before startService for the SAVE action to find it.
	 */
	private void savePlaylist() {
		// Save the playlist so that the service will get it when it runs
		Intent intent = new Intent("com.obvavik.shelat.Audio98721.PlaylistManager.action.SAVE", null, this,
		                           Audio98721_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98721_playlist.json");
		Audio98721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Label used in failure toasts; any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int strRes;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			strRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			strRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(strRes);
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout to the base activity.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved state, then obtains the playlist. A list that
	 * can't expand is built from resources and shown at once. An expandable one is requested from
	 * the manager unless a load or expand is already running, whose broadcasts reach the receivers
	 * registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity's title
		setToolbarTitle(R.string.Audio98721_activity_title);

		// Set up the command bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if ( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if ( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Allowed because row changes never alter the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameResId == -1 ) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean restoredTrackInfo;
		if ( savedInstanceState != null ) {
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			restoredTrackInfo = savedInstanceState.getBoolean(LAST_SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoredTrackInfo;
			lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
			trackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A lookup that was still running counts as restored track info and lowers the load's
			// maximum age to 0.
			if ( trackItem != null ) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			// Only a fresh launch honours AutoPlayTrack, so recreating the activity does not start
			// the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlayFirst = false;

		// Set up the list
		if ( ! Audio98721_PlaylistManager.isLoadingOrExpanding(this) ) {
			// For example, a normal launch with an expandable list asks for a copy at most a day
			// old, while recreation with the info dialog open passes 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio98721_track_types,
			                                                R.array.Audio98721_track_files);
			if ( playlistExpandable ) {
				needRefresh = true;
				requestPlaylistLoad( ( ! showingTrackInfo && ! restoredTrackInfo ) ? DateUtils.DAY_IN_MILLIS : 0L );
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio98721/playlist_66";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
				                             R.array.Audio98721_track_files, R.array.Audio98721_track_titles,
				                             R.array.Audio98721_track_descriptions, R.array.Audio98721_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio98721_track_types,
				                                                R.array.Audio98721_track_files);
				// On recreation the saved flags are kept instead; the spinner is started only
				// while an expansion is in progress.
				needRefresh = playlistExpandable;
			}
			if ( Audio98721_PlaylistManager.isExpanding(this) ) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize rotation detection
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// Theme-derived colors hold until onToolbarSwatchReady supplies a base color.
		applyColorTheme(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch ( id ) {
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next showDialog builds a
			// fresh one and runs onPrepareDialog again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					if ( loaderTask != null ) {
						loaderTask.cancel(true);
						loaderTask = null;
						trackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Runs each time a managed dialog is shown, including after recreation. For the info dialog,
	 * each of the five sections shows its heading, line and text only when its value is non-empty,
	 * and an empty title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
		case DIALOG_SHOW_TRACK_INFO: {
			if ( ( ! showingTrackInfo ) || ( trackInfoView == null ) ) {
				break;
			}
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if ( text != null ) {
				text.setText( ! ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
						 ? getString(R.string.track_has_no_title) : trackInfoTitle );
			}
			View divider = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
				if ( divider != null ) {
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if ( text != null ) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if ( divider != null ) {
					divider.setVisibility(View.GONE);
				}
				if ( line != null ) {
					line.setVisibility(View.GONE);
				}
				if ( text != null ) {
					text.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
				if ( divider != null ) {
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if ( text != null ) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if ( divider != null ) {
					divider.setVisibility(View.GONE);
				}
				if ( line != null ) {
					line.setVisibility(View.GONE);
				}
				if ( text != null ) {
					text.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
				if ( divider != null ) {
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if ( text != null ) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if ( divider != null ) {
					divider.setVisibility(View.GONE);
				}
				if ( line != null ) {
					line.setVisibility(View.GONE);
				}
				if ( text != null ) {
					text.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
				if ( divider != null ) {
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if ( text != null ) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if ( divider != null ) {
					divider.setVisibility(View.GONE);
				}
				if ( line != null ) {
					line.setVisibility(View.GONE);
				}
				if ( text != null ) {
					text.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
				if ( divider != null ) {
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if ( text != null ) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Posting lets layout finish first, so restoring trackInfoScrollY lands on the
					// measured description.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null ) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if ( divider != null ) {
					divider.setVisibility(View.GONE);
				}
				if ( line != null ) {
					line.setVisibility(View.GONE);
				}
				if ( text != null ) {
					text.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DIALOG_GET_TRACK_INFO: {
			// trackItem is null when no lookup is pending, for example after a restore without
			// one. The dialog is then removed and a toast shown, posted because dialog removal
			// can't run inside preparation.
			final AudioItem item = trackItem;
			if ( item == null ) {
				if ( handler != null ) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Audio98721.this, R.string.could_not_get_track_info,
							               Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}

			// Live streams query the server status page unless the URL is known to have none, in
			// which case the title-only dialog appears at once.
			if ( item.type.isLiveStream() ) {
				if ( isNewHtml(item.uri) ) {
					trackItem = item;
					Downloader.DownloadListener listener = new Downloader.DownloadListener() {
						@Override
						public void onDownloaded(TrackInfo2 info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
							// Only these two error codes mark the URL, so a later request for it
							// skips the network; the progress dialog stays until cancelled.
							if ( code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML ) {
								lastHtml = url;
							}
						}
					};
					StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
					loaderTask = streamTask;
					streamTask.execute(new String[]{ item.uri });
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				trackItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						if ( info != null ) {
							// Both runnables go to the same handler, so they run in posting order.
							// showTrackInfo's runnable blanks artist, album and year first, and
							// the second fills them and rebuilds the dialog.
							showTrackInfo(item, TrackInfo2.empty());
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
									removeDialog(DIALOG_SHOW_TRACK_INFO);
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						} else {
							loaderTask = null;
							trackItem = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio98721.this,
										               R.string.could_not_get_track_info,
										               Toast.LENGTH_LONG).show();
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
						}
					}
				};
				if ( item.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					loaderTask = assetTask;
					try {
						String path = item.uri;
						// The asset path is the URI prefixed by the playlist folder when one is
						// set. For folder "music" and URI "a.mp3", it opens "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if ( ( folder != null ) && ! "".equals(folder) ) {
							path = folder + "/" + path;
						}
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
					} catch (IOException e) {
						// A missing asset clears the pending lookup, then shows a toast and
						// removes the progress dialog.
						e.printStackTrace();
						loaderTask = null;
						trackItem = null;

						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Audio98721.this, R.string.could_not_get_track_info,
									               Toast.LENGTH_LONG).show();
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
						}
						return;
					}
				} else {
					// Non-asset, non-stream tracks are read from their URI by StreamInfoTask.
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					loaderTask = streamTask;
					streamTask.execute(new String[]{ item.uri });
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if ( shareInMenu ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists, and a spinner requested earlier is
		// applied now that the item exists.
		if ( needRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady ) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same container as in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if ( position < 0 ) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio98721");
	}

	/**
	 * An invalid position leaves the menu empty. Each entry's item id is the row position, which
	 * onContextItemSelected reads back. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ( ( playlist == null ) || ! playlist.isValidIndex(position) ) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GET_INFO_GROUP,
					 position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ( ringtoneAllowed && hasTelephony() ) {
			menu.add(CONTEXT_MENU_RINGTONE_GROUP,
			         position, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationAllowed ) {
			menu.add(CONTEXT_MENU_NOTIFICATION_GROUP,
			         position, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmAllowed ) {
			menu.add(CONTEXT_MENU_ALARM_GROUP,
			         position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareAllowed ) {
			menu.add(CONTEXT_MENU_SHARE,
			         position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it holds this list, else move this list's
	 * cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null ) {
			return;
		}

		int id = view.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
				                playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio98721");
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if ( id == R.id.prev ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if ( playlist != null ) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			if ( getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if ( id == R.id.indicator_repeat ) {
			switch ( getRepeatModeOrDefault() ) {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings page replays the stored request only if writing is
		// now allowed; otherwise the request is dropped.
		if ( requestCode == WRITE_SETTINGS_REQUEST_CODE ) {
			if ( canWriteSettings() ) {
				if ( ( pendingRequestCode != -1 ) && ( pendingPermissionType != -1 ) )
				{
					startSetAs(pendingRequestCode, pendingPermissionType);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stops the blink and any running lookup so no callback touches the finished activity; the
	 * playback service reference is cleared too.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if ( loaderTask != null ) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		trackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio98721_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Dispatches on the group id; the item id holds the row position, and -1 goes to the base
	 * class. Every group handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int menuType = item.getItemId();
		if ( menuType == -1 ) {
			return super.onContextItemSelected(item);
		}

		switch ( item.getGroupId() ) {
		case CONTEXT_MENU_PLAY_GROUP:
		case CONTEXT_MENU_RESUME_GROUP:
			playTrack(menuType);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio98721");
			break;
		case CONTEXT_MENU_CACHE_GROUP:
			if ( playlist != null ) {
				AudioItem cacheItem = playlist.getItem(menuType);
				if ( ( cacheItem != null ) && cacheItem.isRemote() && ! cacheItem.type.isLiveStream() ) {
					// Each PendingIntent gets its own request code from IdGenerator. The platform
					// treats two with the same code and an equal intent as one, ignoring extras,
					// so a fresh code keeps one row's play intent separate from another's.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = cacheItem.title;
					Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
					                               AudioService.class);
					playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", menuType);
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					if ( currentPlaylist != null ) {
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
					                    Audio98721_PlaylistManager.getPackagePrefix());
					if ( ( title != null ) && ! title.isEmpty() ) {
						playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
					}
					Intent loadIntent = Audio98721_PlaylistManager.createLoadIntent(this, "Audio98721_playlist.json");
					playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
					                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if ( playPendingIntent != null ) {
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent with autoplay starts the service.
						if ( audioCacheService != null ) {
							audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
							                           null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
							intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio98721");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						               Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOAD_GROUP:
			if ( playlist != null ) {
				AudioItem downloadItem = playlist.getItem(menuType);
				if ( ( downloadItem != null ) && downloadItem.isRemote() && ! downloadItem.type.isLiveStream() ) {
					if ( audioCacheService == null ) {
					    Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
					                               null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
					    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
					    startService(intent);
					} else {
						audioCacheService.download(downloadItem.uri);
					}
				}
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
			if ( ( playlist != null ) && ( audioCacheService != null ) ) {
				AudioItem cacheItem = playlist.getItem(menuType);
				if ( cacheItem != null ) {
					audioCacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_PAUSE_GROUP:
			if ( ( audioService != null ) && ( playlist != null )
				 && ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType) ) )
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case CONTEXT_MENU_STOP_GROUP:
			if ( ( audioService != null ) && ( playlist != null )
				 && ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType) ) )
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case CONTEXT_MENU_SEEK_ZERO_GROUP:
			if ( ( audioService != null ) && ( playlist != null ) ) {
				boolean update = false;
				// For the playing row the player also seeks to 0; for other rows only the stored
				// cache progress is reset, which needs the bound cache service.
				if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType) ) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if ( audioCacheService != null ) {
						audioCacheService.setProgress(playlist.getUri(menuType), 0);
					}
					update = true;
				} else if ( audioCacheService != null ) {
					audioCacheService.setProgress(playlist.getUri(menuType), 0);
					update = true;
				}

				if ( update ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENU_DELETE_GROUP:
			if ( playlist != null ) {
				AudioItem cacheItem = playlist.getItem(menuType);
				if ( cacheItem != null ) {
				    if ( audioCacheService == null ) {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                        startService(intent);
                    } else {
				        audioCacheService.deleteDownload(cacheItem.uri);
                    }
                }
			}
			break;
		case CONTEXT_MENU_GET_INFO_GROUP:
			if ( playlist != null ) {
				AudioItem infoItem = playlist.getItem(menuType);
				if ( infoItem != null ) {
					// onPrepareDialog reads trackItem, so it must be set before showDialog.
					this.trackItem = infoItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case CONTEXT_MENU_RINGTONE_GROUP:
			if ( ringtoneAllowed ) {
				// Settings permission comes first, then startSetAs handles storage permission and
				// applies the type.
				if ( canWriteSettings() ) {
					startSetAs(RINGTONE_REQUEST_CODE, menuType);
				} else {
					requestWriteSettings(RINGTONE_REQUEST_CODE, menuType);
				}
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_GROUP:
			if ( notificationAllowed ) {
				if ( canWriteSettings() ) {
					startSetAs(NOTIFICATION_REQUEST_CODE, menuType);
				} else {
					requestWriteSettings(NOTIFICATION_REQUEST_CODE, menuType);
				}
			}
			break;
		case CONTEXT_MENU_ALARM_GROUP:
			if ( alarmAllowed ) {
				if ( canWriteSettings() ) {
					startSetAs(ALARM_REQUEST_CODE, menuType);
				} else {
					requestWriteSettings(ALARM_REQUEST_CODE, menuType);
				}
			}
			break;
		case CONTEXT_MENU_SHARE: {
				Intent intent = null;
				if ( shareAllowed ) {
					if ( playlist != null ) {
						AudioItem shareItem = playlist.getItem(menuType);
						if ( shareItem != null ) {
							String description = describeItem(shareItem);
							// The text from describeItem is used unless it is empty, in which case
							// the app's name is used in the listening_to sentence.
							if ( description.length() == 0 ) {
								String title = AppUtils.getAppName(this, appNameResId);
								description = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the current shuffle and repeat modes; OFF or an
		// unknown repeat mode checks repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				int itemId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
							   ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				item = subMenu.findItem(itemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int itemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				item = subMenu.findItem(itemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle items, repeat items without a playlist, and unknown
	 * ids also reach the base handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;

		switch ( itemId ) {
		case R.id.refresh:
			// Saving first lets refreshAdapter restore the same rows once the expanded list
			// arrives.
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio98721");
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share: {
			// The share text is built from the now-playing text plus the current URL, or else from
			// the playlist's current item, or else from the app's name.
			String description = "";
			if ( ( audioService != null ) && ( audioService.hasTrack() ) ) {
				String title = audioService.getNowPlayingText();
				if ( ( title != null ) && ( title.length() > 0 )
				     && ! title.equals(getString(R.string.no_track)) )
				{
					description = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( ( currentItem != null ) && ( currentItem.hasUrl() ) ) {
					if ( description.length() > 0 ) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) ) {
				description = describeItem(playlist.getCurrentItem());
			}
			if ( description.length() == 0 ) {
				String title = AppUtils.getAppName(this, appNameResId);
				description = getString(R.string.listening_to, title);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
		}

		if ( handled ) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int baseColor) {
		// -1 leaves the controls' background unchanged; the base color is still passed to
		// applyColorTheme.
		if ( defaultColor != -1 ) {
			swatchColor = defaultColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColorTheme(baseColor);
	}

	/**
	 * Binds both services together unless already bound or binding, and registers each receiver
	 * whose field onStop cleared. The final refresh may run before any connection and then shows
	 * the no-track state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get preferences for playback
		playbackMode = PodcastPreferences.getPlayerType(this);

		if ( ! serviceBound && ! serviceStarting ) {
			serviceStarting = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this,
			                           AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio98721.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
        super.onStop();

        // Save the playlist so that the service will get it when it runs
        if ( playlistExpandable && ! Audio98721_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // Stop the cache synchronization
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio playback service
        if ( serviceBound || serviceStarting ) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop receiving broadcasts
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        // View caches are cleared so the next refresh looks the views up again.
        titleView = null;

        seekBar = null;
        stopRefreshProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved every time the activity leaves the foreground.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the manager's status picks the action: EXPANDED expands again,
		// SAVED loads a copy up to a day old, and other statuses do nothing.
		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Audio98721_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The stored track index is applied only when the first result is a grant. A denial or an
	 * empty result from a cancelled request clears the pending pair without acting.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		case RINGTONE_REQUEST_CODE:
			if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
			{
				setAsType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST_CODE:
			if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
			{
				setAsType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST_CODE:
			if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
			{
				setAsType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermissionType", pendingPermissionType);
		outState.putInt("PendingRequestCode", pendingRequestCode);

		if ( trackItem != null ) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackItem);
		}
		outState.putString(LAST_HTML_KEY, lastHtml);
		outState.putBoolean(LAST_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is stored only while the info dialog is open; otherwise onCreate reads
		// 0.
		if ( showingTrackInfo && ( trackInfoView != null ) ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background check of the playlist against the cache service. It looks at file presence on
	 * Wi-Fi, starts queued downloads when online, and marks each row's playing state. It reads
	 * everything through the activity field, which must be set before execute, and returns whether
	 * any cache state changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio98721 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ( ( currentPlaylist != null ) && ( activity.audioCacheService != null ) ) {
			    boolean wifi = NetworkState.isWifi();
				boolean mobile = NetworkState.isOnline();
				if ( activity.audioService != null ) {
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the player is on another list, playingItem is AudioItem.empty().
					AudioItem playingItem
					    = ( sameList ? activity.audioService.getCurrentItem() : AudioItem.empty() );
					int last = activity.playlist.size();

					for ( int n = 0; ( n < last ) && ! isCancelled(); n++ ) {
						AudioItem item = activity.playlist.getItem(n);
						if ( item == null ) {
							continue;
						}
						String key = item.uri;
						boolean playing = item.isSameTrack(playingItem);
						if ( activity.audioCacheService.hasItem(key) ) {
							// Update the state if it has changed
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if ( cacheItem.pinned ) {
								// A pinned item stays downloaded only if Wi-Fi is reported and its
								// file exists at the service path; otherwise it is marked as not
								// downloaded.
								boolean online = ( wifi && ( activity.audioCacheService != null )
								                       && ( cacheItem.fileName != null )
								                       && ( cacheItem.fileName.length() > 0 )
								                       && new File(activity.audioCacheService
								                                           .getPath(cacheItem.fileName))
								                                  .exists() );
								if ( ! online ) {
									activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								// An unpinned DOWNLOADED item under the same file and Wi-Fi test
								// is marked downloaded again, or reset to NONE.
								boolean offline = ( wifi && ( activity.audioCacheService != null )
								                        && ( cacheItem.fileName != null )
								                        && ( cacheItem.fileName.length() > 0 )
								                        && new File(activity.audioCacheService
								                                            .getPath(cacheItem.fileName))
								                                   .exists() );
								if ( offline ) {
									activity.audioCacheService.setDownloaded(key, true);
								} else {
									activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// When mobile data is available, download queued items
							CacheItem.CacheState state = cacheItem.state;
							// Queued remote, non-live items are downloaded once the network is
							// reported online.
							if ( mobile && ( state == CacheItem.CacheState.QUEUED ) ) {
								if ( item.isRemote() && ! item.type.isLiveStream() ) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (    ( state == CacheItem.CacheState.PLAYING )
										|| ( state == CacheItem.CacheState.STREAMING ) )
							{
								// A row still marked PLAYING or STREAMING is set to STOPPED unless
								// it is the player's current item in this list.
								if ( ! sameList || ! playing ) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if ( sameList && playing ) {
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() ) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if ( activity.audioService.isPaused() ) {
								activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the pinned and downloaded file checks run.
					int last = activity.playlist.size();
					for ( int n = 0; ( n < last ) && ! isCancelled(); n++ ) {
						AudioItem item = activity.playlist.getItem(n);
						if ( item == null ) {
							continue;
						}
						String key = item.uri;
						if ( activity.audioCacheService.hasItem(key) ) {
							// Update the state if it has changed
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if ( cacheItem.pinned ) {
								boolean online = ( wifi && ( activity.audioCacheService != null )
												   && ( cacheItem.fileName != null )
												   && ( cacheItem.fileName.length() > 0 )
												   && new File(activity.audioCacheService
											                           .getPath(cacheItem.fileName))
															.exists() );
								if ( ! online ) {
									activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								boolean offline = ( wifi && ( activity.audioCacheService != null )
														  && ( cacheItem.fileName != null )
														  && ( cacheItem.fileName.length() > 0 )
														  && new File(activity.audioCacheService
								                                                      .getPath(cacheItem.fileName))
										                               .exists() );
								if ( offline ) {
									activity.audioCacheService.setDownloaded(key, true);
								} else {
									activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task finished uncancelled and something changed.
			if ( ! isCancelled() && changed && ( activity.recyclerView != null ) ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
