/*
 * An activity that shows a fixed list of audio tracks built from string-array resources. It binds
 * to AudioService for playback and to AudioCacheService for downloads, and keeps the seek bar,
 * time labels, title and the play/pause, shuffle and repeat controls in step with the service. The
 * `playlist` field is either built directly in onCreate or loaded and expanded by
 * Audio137930_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Most UI decisions hinge on whether the service's playlist matches
 * `playlist`. Bindings and receivers are created in onStart and released in onStop, while shuffle
 * and repeat modes persist in SharedPreferences.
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

public class Audio137930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Id given to every playlist this activity builds. The resource branch of onCreate repeats the
	 * same literal, so the two must change together or matches() will stop recognising the list.
	 */
	private static final String PLAYLIST_ID = "Audio137930/playlist_92";
	/**
	 * File name the playlist manager reads in loadPlaylist, writes in savePlaylist and writes
	 * after expanding.
	 */
	private static final String PLAYLIST_FILENAME = "Audio137930_playlist.json";
	private static final String TITLE = "Audio137930";
	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
	/**
	 * Name of the SharedPreferences file read by getPrefs, which holds only the shuffle and repeat
	 * modes. The list scroll position and player state go to the activity's own getPreferences
	 * file instead.
	 */
	private static final String OPTION_FILENAME = "com.obvavik.shelat.AudioActivity";
	/**
	 * -1 tells onCreate to look up the app name's string resource id.
	 */
	private static final int APP_NAME_RES_ID_UNSET = -1;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. Each key must be written and read
	 * under the same constant, or that piece of dialog or menu state is lost on rotation.
	 */
	private static final String STATE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_EXTRA_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_EXTRA_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_EXTRA_STATUS_TEXT = "StatusText";

	/**
	 * The first three keys live in the activity's getPreferences file (saveListPosition,
	 * restoreListPosition). The last two live in the OPTION_FILENAME file, stored as enum constant
	 * names.
	 */
	private static final String PREF_KEY_ROW = "listIndex";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
	private static final String PREF_KEY_SHUFFLE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT = "REPEAT_MODE";

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabledFlag = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
	 * cleared by showTrackInfo or a cancel, and saved across rotation so the fetch restarts.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Last stream URL whose status lookup failed with NO_STATUS_PAGE or BAD_HTML. hasNewBadHtml
	 * compares against it so the same URL is not queried again, and it survives rotation through
	 * saved state.
	 */
	volatile String lastBadHtml;
	private String statusText;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list position carried across the
	 * rationale dialog, the system permission prompt and the write-settings screen. -1 in either
	 * field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	int appNameResId = APP_NAME_RES_ID_UNSET;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Audio137930.PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Placeholder tints that applyToolbarTheme replaces. The play/pause/prev/next buttons, title
	 * and times use defaultTint, while the shuffle and repeat indicators use activeTint.
	 */
	private int defaultTint = -536870913;
	private int activeTint = -536870913;
	/**
	 * serviceBound is set only in onServiceConnected. bindRequested is set before bindService so a
	 * second onStart does not bind again while the connection is still pending. onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * All true here. They decide which context menu entries onCreateItemContextMenu adds and which
	 * of them onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the current-time blink. Each blinker tick shows the view for the current phase and
	 * then flips the flag.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private AudioService audioService;
	private Audio137930.CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private int toolbarColor;

	/**
	 * Runs once the player service is bound. It decides whose playlist wins, then consumes any
	 * auto-play request that refreshList could not handle yet because the service was missing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Sync the seek bar and buttons first, so the UI reflects the service even if no
			// playlist has been built yet.
			updateSeekBar();
			// A paused playback of this list starts the current-time blink, just as a Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
				blinker.start();
			}

			// -1 means no track to start. Otherwise it holds the index passed to playTrack.
			int advance = -1;

			if (playlist != null && audioService != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, we adopt
				// the service's instance so its current index and order are kept. If the service
				// holds nothing, it receives ours. A different non-empty list is left alone.
				if (playlistFromService != null && playlistFromService.size() != 0) {
					if (playlist.matches(playlistFromService)) {
						playlist = playlistFromService;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit AutoPlayTrack from the launch intent takes priority over
				// autoPlayPending, which starts track 0. Both are cleared so refreshList does not
				// start playback a second time.
				if (autoPlayTrack >= 0) {
					advance = autoPlayTrack;
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					advance = 0;
					autoPlayPending = false;
				}

				if (advance != -1) {
					playTrack(advance);
				}
			}

			// Indicators are redrawn here because getSaved* can fall back to the service's modes
			// once the service is known.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared cache file and is asked to merge in and
	 * delete this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio137930_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			pendingTrackInfoTask = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible. blinker.start is called while
	 * paused, and resetBlink stops it and forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time label to the service position and reposts itself every
	 * 1000 ms only while the service reports playing, so it stops on its own after a pause or
	 * stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
	/**
	 * startProgressWhenReady remembers a refresh spinner requested before the options menu
	 * existed. needRefreshAction keeps the refresh item in the menu. playlistExpandable selects
	 * the playlist manager path.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	protected LinearLayoutManager layoutManager;
	private boolean configRetained;
	private boolean showingTrackInfo;
	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh create. Whichever of
	 * playerConnection and refreshList first has both the playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private MetadataTask pendingTrackInfoTask;
	protected RecyclerView recyclerView;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share sentence inside the listening_to format. For example, title "Song", artist
	 * "A", no album and year "2001" give "Song (A, 2001)", and a remote item then gets " " plus
	 * its uri. With no title the uri alone is used, or "" if that is empty too. A null item
	 * formats an empty string.
	 */
	private String getShareText(AudioItem item) {
		String text;
		Object[] formatArgs;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String thisartist = item.artist;
				String thisalbum = item.album;
				String thisyear = item.year;
				boolean hasArtist = (thisartist != null && thisartist.length() > 0);
				boolean hasAlbum = (thisalbum != null && thisalbum.length() > 0);
				boolean hasYear = (thisyear != null && thisyear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += thisartist;
						if (hasAlbum) {
							title += ", " + thisalbum;
						}
						if (hasYear) {
							title += ", " + thisyear;
						}
					} else if (hasAlbum) {
						title += thisalbum;
						if (hasYear) {
							title += ", " + thisyear;
						}
					} else if (hasYear) {
						title += thisyear;
					}
					title += ")";
				}

				text = title;
				// Only remote items append their uri. Local assets share just the title and
				// details.
				if (item.isRemote()) {
					if (title.length() > 0) {
						text = title + " ";
					}

					text += item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}

			formatArgs = new Object[]{text};
			return getString(R.string.listening_to, formatArgs);
		}

		formatArgs = new Object[]{""};

		return getString(R.string.listening_to, formatArgs);
	}

	/**
	 * Stores the request so later callbacks can finish it. If storage permission is already
	 * granted, it performs the action at once and clears the pending values. Otherwise it either
	 * shows a rationale dialog or asks directly, and the answer arrives in
	 * onRequestPermissionsResult with the same code.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = index;
		// This branch runs while the storage permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							// The positive button asks the system now, reusing the stored request
							// code.
							case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
								ActivityCompat.requestPermissions(Audio137930.this, permissions, pendingPermissionRequest);
								break;
							// Declining with the negative button drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			} else {
				String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return;
			}
		} else {
			// Request codes map to sound types: 1 to 1, 2 to 2, and 3 to 4. getSoundTypeName
			// accepts only 1, 2 and 4, so code 3 must not be passed through unchanged.
			switch (requestCode) {
				case 1:
					setItemAsSound(index, 1);
					break;
				case 2:
					setItemAsSound(index, 2);
					break;
				case 3:
					setItemAsSound(index, 4);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the caller's maximum age
	 * in milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.obvavik.shelat.Audio137930.PlaylistManager.action.LOAD", null, this, Audio137930_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears currentTask and pendingItem immediately, so a rotation after this point does not
	 * restart the fetch. It then posts the UI work to the handler, which removes the progress
	 * dialog (id 3), fills the trackInfo fields and shows the info dialog (id 2).
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio137930.this.removeDialog(3);
					String shoutcast = "";
					String nl = System.getProperty("line.separator");
					int statusID;

					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// means no stream details.
					if (info != null && info != TrackInfo2.empty()) {
						// For example, item title "Radio" and song title "Live" produce "Radio",
						// two line separators, then "Live".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status is reported as online, and zero as offline.
						if (info.status != 0) {
							statusID = R.string.metadata_status_online;
						} else {
							statusID = R.string.metadata_status_offline;
						}

						// Builds five lines: status, current and unique listeners, peak listeners,
						// max listeners, and bitrate. Each line except the last ends with the
						// platform line separator.
						shoutcast += getString(statusID) + nl;
						Object[] fmtArgs = new Object[]{info.currentListeners, info.uniqueListeners};

						shoutcast += getString(R.string.metadata_current_listeners, fmtArgs) + nl;
						fmtArgs = new Object[]{info.peakListeners};

						shoutcast += getString(R.string.metadata_peak_listeners, fmtArgs) + nl;
						fmtArgs = new Object[]{info.maxListeners};

						shoutcast += getString(R.string.metadata_max_listeners, fmtArgs) + nl;
						fmtArgs = new Object[]{info.bitrate};

						shoutcast += getString(R.string.metadata_bitrate, fmtArgs);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are reset here. For non-stream items, the callback in
					// onPrepareDialog posts a second runnable after this one to fill them in and
					// redisplay the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with activeTint, and SHUFFLE keeps the current drawable and
	 * uses defaultTint. `id` is reused first as a drawable id and then as a colour, so it must
	 * hold a colour by the final setColorFilter.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int id = R.id.indicator_shuffle;
		ImageButton button = (ImageButton) findViewById(id);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					id = R.drawable.ic_shuffle_black_24dp;
					button.setImageDrawable(getResources().getDrawable(id));
					id = activeTint;
					break;
				case SHUFFLE:
					id = defaultTint;
					break;
				default:
					id = R.drawable.ic_shuffle_black_24dp;
					button.setImageDrawable(getResources().getDrawable(id));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, which may be the same
	 * object after playerConnection adopts it. A shuffle reorders the local list first, and the
	 * service list is reshuffled only when hasSameOrder says it does not already follow ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist thisPlaylist = this.playlist;
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (thisPlaylist != null) {
			thisPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				thisPlaylist.shuffle();
			}
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {

				if (playlist == null) {
					servicePlaylist.shuffle();
				} else if (!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit() writes synchronously, so the next getSavedShuffleMode, for example the toggle
		// in onClick, already sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SHUFFLE, shuffleMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null so no toast appears, while the indicator button passes a message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeTint, ONE_TRACK shows the repeat-one icon, and
	 * ALL_TRACKS shows the plain icon. The last two both end up tinted with defaultTint at the
	 * final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int id = R.id.indicator_repeat;
		ImageView repeatIndicator = (ImageView) findViewById(id);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					id = activeTint;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					id = defaultTint;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					id = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(id);
					id = defaultTint;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local list, updates the indicator,
	 * persists the name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService !=  null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the `which` argument. Back or
	 * outside-touch dismissal reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesBtnListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesBtnListener).setNegativeButton(android.R.string.cancel, yesBtnListener).setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller allows it and
	 * this list is the service's list. Views are looked up lazily and cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean allowed) {
		boolean playing = allowed && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last failed one. A null uri returns false, so
	 * onPrepareDialog shows empty info instead of fetching.
	 */
	private boolean hasNewBadHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name, and then checks for the file at the path
	 * the service computes for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then continues into requestStoragePermission with the stored code
	 * and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:" + "com.obvavik.shelat"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Hands the freshly loaded playlist to the audio service, keeping the service's
	 * current track when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Skipped entirely unless the service is bound and a new list exists. When the service
		// list is neither equal to the old list nor a match for the new one, the method returns
		// without replacing the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.prepare();

				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, if the playing track
					// moved from position 3 to 5, indexOf yields 5.
					int currentTrack = audioServicePlaylist.getCurrentIndex();

					if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// An index that is not valid in the new list, such as -1, leaves the new
					// list's own current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copies the service's playback state so the new list reports playing or paused
				// like the one it replaces.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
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
	}

	/**
	 * A colour of -1 means the primary text colour of the toolbar theme is used, and anything else
	 * is taken as defaultTint. activeTint is the theme's secondary text colour, with defaultTint
	 * as the fallback. Called from onCreate with -1 and again when the toolbar swatch is ready.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		int toolbarTheme;

		if (toolbarColor == -1) {

			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			defaultTint = toolbarColor;
		}

		activeTint = defaultTint;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultTint);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultTint);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony present for ringtones (type 1). The first failure shows a toast
	 * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			Object[] formatArgs = new Object[]{getSoundTypeName(type)};
			String message = getString(R.string.unable_to_set_no_external_storage, formatArgs);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		} else {
			AudioItem item = null;

			if (this.playlist.isValidIndex(index)) {
				item = this.playlist.getItem(index);
			}

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				return;
			} else if (item.type.isLiveStream()) {
				Object[] formatArgs = new Object[]{getSoundTypeName(type)};
				String message = getString(R.string.unable_to_set_live_stream, formatArgs);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();

				return;
			} else if (!this.hasTelephony() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				return;
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(intent);

				return;
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}

	}

	/**
	 * Selects the index on the local list, but takes the item from the adapter, so nothing plays
	 * without an adapter or a valid row. It then hands the list to the service and starts its play
	 * action. If not yet bound, it binds with the same intent so playerConnection updates the UI.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Forgetting the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}

		}
	}

	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}

	}

	/**
	 * Produces "audio_event" from the lower-cased activity type.
	 */
	private static String analyticsEventName() {
		return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
	}

	/**
	 * Only 1, 2 and 4 are valid, and any other value throws IllegalArgumentException. Callers must
	 * therefore translate request code 3 to type 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		return getString(id);
	}

	/**
	 * statusText is updated even when no title view exists. It is saved in instance state and
	 * compared with no_track by updateSeekBar and the service receiver.
	 */
	private void setTrackTitle(String newTitle) {
		this.statusText = newTitle;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(newTitle);
		}

	}

	/**
	 * Builds an empty playlist shell with this activity's id, saved modes and owner class, and
	 * places it in the manager's static slot. It then sends EXPAND with the track resource arrays
	 * and asks for the result to be saved. The refresh spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.obvavik.shelat.Audio137930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio137930_PlaylistManager.class);
		Playlist.PlaylistBuilder builder;

		builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Playlist serviceList = builder.build();

		Audio137930_PlaylistManager.setPlaylist(serviceList);

		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137930_track_files);
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137930_track_titles);
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137930_track_descriptions);
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137930_track_types);
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(serviceIntent);
		this.showRefreshOption();
	}

	/**
	 * The first call creates the adapter, and later calls only swap its playlist. Auto-play runs
	 * only when the service is bound, and only if it is stopped or paused on a different list, so
	 * a paused session of this list is not restarted. Without a service, the request stays for
	 * playerConnection.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137930));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isActivePlaylist;

			// An auto-play index is consumed whether or not it started playback. autoPlayPending
			// is cleared on every path that reaches the end of this block.
			if (autoPlayTrack >= 0) {
				isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(OPTION_FILENAME, MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF rather than null whenever the preferences object exists, so the
	 * playlist and service fallbacks apply only if getSharedPreferences returned null.
	 * getSavedShuffleMode follows the same pattern.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String retrievedValue = prefs.getString(PREF_KEY_REPEAT, defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(retrievedValue);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String retrievedValue = prefs.getString(PREF_KEY_SHUFFLE, defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(retrievedValue);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the saved first row, defaulting to 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		int index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt(PREF_KEY_ROW, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (for example on an empty list) saved as 0, plus
	 * the playlist's player state and current index when a playlist exists.
	 */
	private void saveListPosition() {
		int index = 0;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_KEY_ROW, index);
					if (playlist != null) {
						editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist matches ours, whether the service is playing, paused or
	 * stopped. It is false while the service is unbound.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null
			&& this.playlist != null
			&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu applies it later.
	 */
	private void showRefreshOption()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshOption()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, because onStop clears it. When this list is the
	 * service's list, it loads duration, position, title and a seek listener. Otherwise it resets
	 * every control to the no-track state.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, nothing was shown yet, or
					// the no_track placeholder is showing, so a title already on screen is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}

					String positionText;
					int position = audioService.getPosition();

					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTimeText(positionText);

					String totalText;
					int total = audioService.getDuration();

					if (total != -1) {
						totalText = TimeFormatter.format(total);
					} else {
						totalText = "0:00";
					}

					this.setTotalTimeText(totalText);

					if (audioService.isPlaying()) {
						// The first progress tick comes 1 s later, and progressUpdater keeps
						// rescheduling itself while playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service, which prevents the programmatic
						// setProgress calls from feeding back as seeks.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
				return;
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetBlink();

				RecyclerView.Adapter adapter;

				adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveServiceIntent;

		saveServiceIntent = new Intent("com.obvavik.shelat.Audio137930.PlaylistManager.action.SAVE", null, this, Audio137930_PlaylistManager.class);
		saveServiceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio137930_PlaylistManager.setPlaylist(this.playlist);

		this.startService(saveServiceIntent);
	}

	private void resetBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to an item, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", TITLE);
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected reads back. Groups: 6 track info, 1 ringtone (only with telephony), 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			int contextMenuResId = 0;
			AudioItem contextItem = this.playlist.getItem(position);

			if (contextItem == null) {
				contextMenuResId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(contextMenuResId);
			} else {
				menu.setHeaderTitle(contextItem.title);
				contextMenuResId = R.string.audio_context_menu_track_info;
				menu.add(6, position, 0, contextMenuResId);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenuResId = R.string.audio_context_menu_ringtone;
				menu.add(1, position, 0, contextMenuResId);
			}

			if (this.notificationEnabled) {
				contextMenuResId = R.string.audio_context_menu_notification_sound;
				menu.add(2, position, 0, contextMenuResId);
			}

			if (this.alarmEnabled) {
				contextMenuResId = R.string.audio_context_menu_alarm_sound;
				menu.add(3, position, 0, contextMenuResId);
			}

			if (this.shareEnabled) {
				contextMenuResId = R.string.audio_context_menu_share;
				menu.add(4, position, 0, contextMenuResId);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio137930_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_FOR_ANALYTICS;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
	 * request is still pending, the flow continues to the storage permission step. Otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
					this.requestStoragePermission(this.pendingPermissionRequest, this.pendingItemIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service only when it is playing this list. Otherwise they just move
	 * the local current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		Intent playIntent;
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play) {
			// Play always hands this activity's playlist to the service before starting, and plays
			// the list's current index, or 0 without a list.
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", TITLE);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				this.startService(playIntent);
			}
		} else if (viewId == R.id.prev) {
			if (this.isCurrentPlaylistPlaying()) {
				playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(playIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode newMode;
			String toastText;
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(newMode, toastText);
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getSavedRepeatMode();

			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Third click, repeat off -> disable
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the list position, and -1 is passed to the superclass. Groups 1 to 3 go
	 * through write settings (API 23 and later) and then storage permission. Handled groups return
	 * true even when a null playlist or a disabled flag skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			AudioItem selectedItem;
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent sendIntent = null;

						if (this.playlist != null) {
							selectedItem = this.playlist.getItem(position);
							if (selectedItem == null) {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								// getShareText always wraps its text in the listening_to format,
								// and the app-name fallback applies only if that formatted text is
								// empty.
								String message = getShareText(selectedItem);
								if (message.length() == 0) {
									Object[] formatArgs = new Object[]{AppUtils.getAppName(this, this.appNameResId)};

									message = this.getString(R.string.listening_to, formatArgs);
								}

								sendIntent = new Intent(Intent.ACTION_SEND);

								sendIntent.setType("text/plain");
								sendIntent.putExtra("android.intent.extra.TEXT", message);
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							this.startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {

						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							// showDialog(3) causes onPrepareDialog to start the background fetch
							// for this item.
							this.pendingItem = selectedItem;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					// Download the track, then start playing it
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Separate IdGenerator request codes keep the reload and play
							// PendingIntents from reusing each other or earlier ones.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = selectedItem.title;
							// Targets AudioService directly, with the index, playlist id, manager
							// prefix and a PendingIntent that reloads the playlist file. The cache
							// service fires autoplayIntent once the download finishes.
							Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio137930_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
							}
							Intent loadIntent = Audio137930_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// Without a bound cache service, the same request is sent as a
								// DOWNLOAD intent carrying the PendingIntent.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", TITLE);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (this.audioCacheService == null) {
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								this.audioCacheService.download(selectedItem.uri);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", TITLE);
					break;
				case 16:
					// Pause applies only when the selected row is the current track of this list
					// in the service. Stop (group 17) uses the same guard.
					if (audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean changed = false;
						// For the active track, the service seeks to 0 and the stored progress is
						// reset. For any other track, only the cache progress is reset, which
						// needs a bound cache service.
						if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							if (this.audioCacheService == null) {
								Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							} else {
								this.audioCacheService.deleteDownload(selectedItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the control stub, wires clicks and the RecyclerView, and restores dialog and menu
	 * state. It then picks a playlist source: load through the manager when the track arrays are
	 * expandable, build directly from resources otherwise, or wait for an in-progress manager job.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoRequested;
		Intent intent;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio137930_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in many methods, so the layout must
		// provide R.id.recycler.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.appNameResId == -1) {
			this.appNameResId = AppUtils.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			trackInfoRequested = savedInstanceState.getBoolean(STATE_EXTRA_SHOWING_TRACK_INFO);
			this.showingTrackInfo = trackInfoRequested;
			this.lastBadHtml = savedInstanceState.getString(STATE_EXTRA_LAST_BAD_HTML);
			this.pendingItem = savedInstanceState.getParcelable(STATE_EXTRA_GETTING_TRACK_INFO);
			// A saved pending item means the progress dialog was up, so it counts as a track info
			// request when choosing the playlist age below.
			if (this.pendingItem != null) {
				trackInfoRequested = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_EXTRA_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_EXTRA_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATE_EXTRA_STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_EXTRA_START_PROGRESS);
			this.needRefreshAction = savedInstanceState.getBoolean(STATE_EXTRA_NEED_REFRESH);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_EXTRA_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoRequested = false;
		}

		intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so rotating the screen does not
			// restart the track.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// If the manager is already loading or expanding, for example after a rotation, no new job
		// is started. The broadcast receiver picks up the result, and only an expansion restores
		// the spinner.
		if (!Audio137930_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137930_track_types, R.array.Audio137930_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				long playlistAge;
				if (!this.showingTrackInfo && !trackInfoRequested) {
					playlistAge = DateUtils.DAY_IN_MILLIS;
				} else {
					// While the track info dialog is showing or about to be restored, the load is
					// given a maximum age of 0 instead of one day.
					playlistAge = 0L;
				}

				this.loadPlaylist(playlistAge);
			} else {
				Playlist.PlaylistBuilder builder;
				builder = new Playlist.PlaylistBuilder(this);

				builder.id = "Audio137930/playlist_92";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio137930_track_files, R.array.Audio137930_track_titles, R.array.Audio137930_track_descriptions, R.array.Audio137930_track_types);

				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = this.getSavedShuffleMode();
				trackBuilder.repeatMode = this.getSavedRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio137930_track_types, R.array.Audio137930_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio137930_PlaylistManager.isExpanding(this)) {
				this.showRefreshOption();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adContentView);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 inflates a fresh track info view, and both OK and cancel clear showingTrackInfo. In
	 * dialog 3, cancel aborts the running task and removes the dialog, so the next showDialog(3)
	 * builds it anew and runs onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message;
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int item) {
						Audio137930.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						Audio137930.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				message = this.getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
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
	 * Share is pinned to the action bar or removed according to shareMenuEnabled. Refresh stays
	 * only when needRefreshAction is set, and a spinner deferred by showRefreshOption is applied
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		int menuResID;
		MenuItem shareMenuItem;

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuResID = R.drawable.ic_share_black_24dp;
					shareMenuItem.setIcon(menuResID);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshOption();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContentView);
	}

	@Override
	public void onDestroy() {
		blinker.stop();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus the remote uri, then the playlist's
	 * current item, then the app name. The two shuffle entries leave matched false, so their
	 * return value comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean matched = false;
		String shareText;
		Playlist.ShuffleMode shuffle = null;
		Playlist.RepeatMode repeat = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				matched = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				saveListPosition();

				this.expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Refresh", TITLE);
				matched = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeat, null);
					matched = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeat, null);
					matched = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeat, null);
					matched = true;
				}
				break;
			case R.id.share:
				Intent sendIntent = null;
				shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						// For example, now-playing text "Song" becomes the listening_to sentence
						// for "Song", followed by a space and the uri when the item is remote.
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.getShareText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
				}

				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareText);

				this.startActivity(sendIntent);
				matched = true;
				break;
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffle, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(serviceIntent);
				}
				matched = true;
				break;
		}

		return matched || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Writes the scroll row, player state and current index each time the activity leaves the
		// foreground.
		this.saveListPosition();
		this.configRetained = false;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills each section and hides its heading, divider and
	 * text when the value is empty. For id 3 it starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				String text;
				View headingView;
				View lineView;
				TextView textView;
				ScrollView scroller;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}

					textView.setText(text);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							final ScrollView finalScroller = scroller;
							// Posting defers the scroll until after the new text is laid out.
							// Scrolling before layout would have no content height to scroll
							// within.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									finalScroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			if (this.pendingItem != null) {
				// Live streams query their status page with StreamInfoTask2 unless the URL failed
				// before, in which case an empty info object is shown at once.
				if (this.pendingItem.type.isLiveStream()) {
					if (this.hasNewBadHtml(this.pendingItem.uri)) {
						AudioItem item = this.pendingItem;
						Downloader.DownloadListener callback = new Downloader.DownloadListener() {
							@Override
							public final void onDownloaded(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(String url, int code) {
								// Only these two error codes mark the URL as bad, so other
								// failures allow a retry on the next request.
								if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
									lastBadHtml = url;
								}
							}
						};

						this.pendingItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						this.currentTask = task;
						String[] urls = new String[1];

						urls[0] = item.uri;
						task.execute(urls);
					} else {
						this.showTrackInfo(this.pendingItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem item = this.pendingItem;
					// Non-stream items first show the dialog with only title and description. Any
					// artist, album or year found is applied by a second posted runnable that
					// recreates the dialog.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, TrackInfo2.empty());
							if (info != null) {
								// Runs after showTrackInfo's runnable, which empties these fields
								handler.post(new Runnable() {
									@Override
									public final void run() {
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

					this.pendingItem = item;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.currentTask = task;

						try {
							String fileName = item.uri;
							String audioPath = this.playlist != null ? this.playlist.folder : null;
							String fullPath;
							// The asset path is built under the playlist folder. For example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty
							// folder opens the uri directly.
							if (audioPath != null && !"".equals(audioPath)) {
								fullPath = audioPath + "/" + fileName;
							} else {
								fullPath = fileName;
							}

							AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
							fds[0] = this.getAssets().openFd(fullPath);
							task.execute(fds);
						} catch (IOException e) {
							e.printStackTrace();
							this.currentTask = null;
							this.pendingItem = null;

							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio137930.this.showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						this.currentTask = task;
						String fileName = item.uri;
						String[] urls = new String[1];
						urls[0] = fileName;
						task.execute(urls);
					}
				}
			} else {
				// With no item, such as a progress dialog restored without its saved item, the
				// dialog is removed and an error toast shown.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio137930.this.removeDialog(3);
							Toast.makeText(Audio137930.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, with repeat
	 * defaulting to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem item;
		MenuItem subItem;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int id;

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				shuffleMode = this.getSavedShuffleMode();
				id = Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				subItem = submenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			submenu = repeatItem.getSubMenu();

			if (submenu != null) {
				repeatMode = getSavedRepeatMode();
				id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 become sound types 1, 2 and 4 when the first result is granted. The pending
	 * values are cleared on every path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * On returning to an expandable playlist, the manager's status decides whether to expand again
	 * (EXPANDED) or reload the file with a one-day age (SAVED).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio137930_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change, and reset by onPause.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingItemIndex", pendingItemIndex);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		if (this.pendingItem != null) {
			outState.putParcelable(STATE_EXTRA_GETTING_TRACK_INFO, this.pendingItem);
		}
		outState.putString(STATE_EXTRA_LAST_BAD_HTML, this.lastBadHtml);
		outState.putBoolean(STATE_EXTRA_SHOWING_TRACK_INFO, this.showingTrackInfo);

		// The scroll offset is read live from the dialog view, because the field holds only the
		// last restored value.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_EXTRA_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(STATE_EXTRA_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(STATE_EXTRA_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(STATE_EXTRA_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(STATE_EXTRA_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(STATE_EXTRA_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(STATE_EXTRA_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(STATE_EXTRA_START_PROGRESS, this.startProgressWhenReady);
		outState.putBoolean(STATE_EXTRA_NEED_REFRESH, this.needRefreshAction);
		outState.putBoolean(STATE_EXTRA_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATE_EXTRA_STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds the player and cache services once per start/stop cycle, and registers each receiver
	 * only if it is not already held. updateSeekBar then shows the inactive state until
	 * playerConnection runs.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// START carries player type 0, the same value the play intents send.
			Intent startAudioService = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			startAudioService.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			this.bindService(startAudioService, this.playerConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter playIntents;
		if (this.audioServiceReceiver == null) {
			playIntents = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			playIntents.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntents.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			playIntents.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			playIntents.addAction("com.obvavik.shelat.broadcast.ERROR");
			playIntents.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, playIntents);
			}
		}

		if (this.ringtoneReceiver == null) {
			playIntents = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			playIntents.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			playIntents.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, playIntents);
			}
		}

		if (this.playlistReceiver == null) {
			playIntents = new IntentFilter("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playIntents.addAction("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playIntents.addAction("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playIntents.addAction("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playIntents.addAction("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.ERROR");
			playIntents.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playIntents);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the sync task, unbinds both services, unregisters all three receivers, drops cached
	 * views and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio137930_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// unbindService is called for any requested binding, connected or not. Both flags are reset
		// so onStart binds again.
		if (this.serviceBound || this.bindRequested) {

			// Clean up
			unbindService(this.playerConnection);
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// Stop listening for broadcasts from audio service
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Stop listening for broadcasts from ringtone service
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshOption();
	}

	/**
	 * A dark colour other than -1 becomes the controls' background. The light colour becomes
	 * defaultTint, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightMutedColor) {
		if (darkMutedColor != -1) {
			this.toolbarColor = darkMutedColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(lightMutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast unless this activity's list is the service's list, so another
	 * playlist's playback does not touch these controls. After a state change, rows are redrawn so
	 * the adapter can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying()) {
				if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
					intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					// valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

					switch (playbackState) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							resetBlink();
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							resetBlink();
							// On Stopped, the title is blanked unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// A real title arriving while the service is stopped is blanked, which
						// keeps the stopped screen empty.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * Applies playlists delivered by the manager. The saved repeat and shuffle modes override
	 * whatever the file held, and the list is handed to the service before the rows are rebuilt.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before `playlist` is replaced, because it compares the service
				// against the previous list. It is false while the service is unbound, which also
				// makes the later audioService use safe.
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();

				Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio137930_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded list is saved again so the stored copy carries the current modes.
					// The expanded branch skips this because the manager saves after expanding.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}
			} else if ("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();

				Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();

				Playlist expandedPlaylist = Audio137930_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshOption();
			} else if ("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.obvavik.shelat.Audio137930.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						default:
							break;
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * current track. It returns a Boolean telling onPostExecute to redraw the rows. `activity`
	 * must be set before execute, and its fields are read from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio137930 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean audioCacheReadable;
			boolean audioCacheWritable;
			boolean listChanged = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return listChanged;
			}

			// The readable flag comes from NetworkState.isWifi and the writable flag from
			// NetworkState.isOnline. Pinned or downloaded entries count as present only when
			// readable and their file exists.
			audioCacheReadable = NetworkState.isWifi();

			audioCacheWritable = NetworkState.isOnline();

			if (activity.audioService != null) {
				Playlist serviceList = activity.audioService.getPlaylist();
				boolean isCurrentService = activity.playlist.matches(serviceList);

				AudioItem currentItem;
				if (!isCurrentService) {
					currentItem = AudioItem.empty();
				} else {
					currentItem = activity.audioService.getCurrentItem();
				}

				int numItems = activity.playlist.size();

				for (int i = 0; i < numItems; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);

						if (activity.audioCacheService.hasItem(uri)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// A pinned entry whose file is unusable is marked not downloaded. A
							// DOWNLOADED entry is re-marked downloaded when its file exists, or
							// reset to NONE when it does not.
							if (cacheItem.pinned) {

								if (audioCacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
								} else {
									activity.audioCacheService.setDownloaded(uri, false);
									listChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (audioCacheReadable && activity.cachedFileExists(cacheItem.fileName)) {

									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads start only when online, and only for downloadable,
							// non-live items. A PLAYING or STREAMING mark on any track the service
							// is not currently playing becomes STOPPED.
							if (audioCacheWritable && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

								if (!isCurrentService || !isCurrentItem) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing, or
						// PAUSED while paused. A stopped service leaves its entry unchanged.
						if (isCurrentService && isCurrentItem) {
							if (activity.audioService.isPlaying()) {

								CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setState(uri, state);
								listChanged = true;
							} else {
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}

			} else {
				// Without a player service, only the file checks run. The continue statements skip
				// entries that need no change, so they do not set listChanged.
				int numItems = activity.playlist.size();

				for (int i = 0; i < numItems; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (audioCacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								} else {
									activity.audioCacheService.setDownloaded(uri, false);
								}
							} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							} else {

								if (audioCacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}

							listChanged = true;
						}
					}
				}
			}

			return listChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled()) {
				boolean listChanged = changed.booleanValue();
				if (listChanged && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
