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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshAdapter passes this activity for all three roles when it
 * creates the adapter.
 */
public class Audio161261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_RESPONSE = 3;
	/**
	 * Named preference file that holds the shuffle and repeat modes as enum name() strings; it is
	 * separate from the activity-private preferences that saveListState uses for the scroll index
	 * and player state.
	 */
	private static final String PREF_SPEC_NAME = "com.obvavik.shelat.AudioActivity";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Static, so all instances of this activity share it; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils; the share paths use it to build the
	 * fallback text from the app name.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * A permission request in flight: pendingPermRequest holds the content type code 1, 2 or 3 and
	 * pendingPermType holds the playlist position. Both are -1 when nothing is pending and are
	 * cleared once the request finishes or is refused. They are saved in onSaveInstanceState, so a
	 * request survives recreation while a system screen is open.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermType = -1;
	/**
	 * Reassigned from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new status message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshActionItem is true. If a refresh spinner is
	 * asked for before the menu exists, showRefreshProgress sets startProgressWhenActionItemReady,
	 * and onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenActionItemReady;
	private boolean needRefreshActionItem;

	/**
	 * All start true. The first four decide which context-menu entries onCreateItemContextMenu
	 * adds and whether onContextItemSelected acts on them; showShareAction decides whether the
	 * share item stays in the options menu.
	 */
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	private boolean showShareAction = true;

	private TextView titleText;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with R.string.no_track to decide when a title may be replaced
	 * or cleared.
	 */
	private String statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Inflated once in onCreateDialog for the track info dialog, then looked up again in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched. The context menu sets it, onPrepareDialog reads it
	 * when the waiting dialog opens, and it is cleared when the result arrives, the fetch fails or
	 * the dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; it is cancelled with interruption when the waiting dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask currentTask;
	boolean showingTrackInfo;
	/**
	 * Stream URL whose status page last came back as NO_STATUS_PAGE or BAD_HTML; hasChangedHtml
	 * skips a new fetch for that URL. It is volatile because a download callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * Contents of the track info dialog. They are filled before showDialog(DIALOG_TRACK_INFO) and
	 * saved in onSaveInstanceState, so the dialog text and its scroll offset can be restored after
	 * recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	private Playlist playlist;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
	 * Whichever of onServiceConnected or refreshAdapter first has both a playlist and a service
	 * consumes it and resets it to -1, so the track starts once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean pausedForRetain;

	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
	 * a null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private MetadataTask infoTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Starting values that applyThemeColors replaces from the toolbar theme or swatch. normalColor
	 * tints the transport buttons and time texts; activeColor tints the shuffle and repeat
	 * indicators in their default state.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Blinker runs this to flash the current-time text while playback is paused; resetBlinking
	 * stops it and forces the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * serviceStarting is set before bindService, so onStart does not bind again before
	 * onServiceConnected arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation stored in onCreate; stays -1 if no display was available.
	 */
	private int rotation = -1;

	/**
	 * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
	 * only while the service reports playing, so the loop ends by itself after a pause or stop,
	 * and updateSeekBarAndTime starts it again. A position of -1 is passed to the bar as it is,
	 * with the text reset to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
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
	 * Joins the non-empty details in order, skipping blanks: title "Song" with album "A" and
	 * artist "C" gives "Song (A, C)". Streams get a space and the URL appended. Without a
	 * title the URL alone is used; with neither, the text is empty. The result is formatted into
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				// Only the parts present go inside the parentheses, comma-separated in the order
				// album, year, artist. For example, title Song with year 1999 and artist C but no
				// album gives Song (1999, C); a title with no details is used bare.
				if (haveAlbum || haveYear || haveArtist) {
					text = title + " (";
					if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveYear) {
						text += year;
						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveArtist) {
						text += artist;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the sound-assignment flow, reached once write-settings access is available.
	 * The request is stored first, so the dialog callbacks and onRequestPermissionsResult can
	 * finish it later. With storage permission already granted it acts at once; otherwise it shows
	 * a rationale dialog when the platform asks for one, or requests the permission directly using
	 * the content type as the request code.
	 */
	private void saveAudioWithPermission(final int contentType, final int itemIndex) {
		pendingPermRequest = contentType;
		pendingPermType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored content type doubles as the request code, so the
								// answer comes back to the matching case 1, 2 or 3 of
								// onRequestPermissionsResult, which reads the row from
								// pendingPermType.
								ActivityCompat.requestPermissions(Audio161261.this, new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, abandons the request, so a later
								// result cannot act on old values.
								pendingPermRequest = -1;
								pendingPermType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Dismissing the rationale with a back press or an outside touch also
						// abandons the request.
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, contentType);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (contentType) {
				case 1: {
					setRingtoneFromItem(itemIndex, 1);
					break;
				}
				case 2: {
					setRingtoneFromItem(itemIndex, 2);
					break;
				}
				case 3: {
					setRingtoneFromItem(itemIndex, 4);
					break;
				}
				default:
					break;
			}
			// Cleared after the direct call, so a later onActivityResult or permission result
			// cannot repeat the action.
			pendingPermRequest = -1;
			pendingPermType = -1;
		}
	}

	/**
	 * Asks the user for write-settings access, which is needed before a sound can be assigned. OK
	 * opens the system screen with request code 50. onActivityResult then rechecks
	 * canWriteSettings and, if access was granted, continues with saveAudioWithPermission using
	 * the stored type and position. Cancel or dismissal clears the stored request.
	 */
	private void requestWriteSettingsPermission(int contentType, int itemIndex) {
		pendingPermRequest = contentType;
		pendingPermType = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the system screen open on this app's own toggle.
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingPermType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Starts the playlist manager service with a LOAD action for the saved JSON file and the given
	 * maximum age in milliseconds; onCreate and onRestart pass one day, or 0 when restoring state.
	 * PlaylistManagerReceiver, registered in onStart, listens for the manager's loaded,
	 * not-loaded, saved, expanded and error broadcasts.
	 */
	private void refreshPlaylistIfStale(long interval) {
		Intent intent = new Intent("com.obvavik.shelat.Audio161261.PlaylistManager.action.LOAD", null,
				this, Audio161261_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio161261_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(intent);
	}

	/**
	 * Called from StreamInfoTask2's download callback for live streams. The task fields are
	 * cleared right away, so a later cancel does not touch a finished task; the dialog switch then
	 * runs on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		// Have to use post() to manipulate dialogs on UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_RESPONSE);
					String infoShoutcast = "";
					// Listener details are added only for a real result; a null info or the shared
					// TrackInfo2.empty() instance leaves just the item title. When present, the
					// stream's own song title is placed two line breaks below the item title.
					if (info != null && info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						infoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							infoTitle += newline + newline + info.getSongTitle();
						}
						// Any nonzero status counts as online.
						infoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newline;
						infoShoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newline;
						infoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						infoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
					}
					// The local infoShoutcast hides the field, so the field is assigned through
					// Audio161261.this.
					Audio161261.this.infoShoutcast = infoShoutcast;
					// Artist, album and year are blank for streams, which makes onPrepareDialog
					// hide those rows.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// Must call on UI thread
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with normalColor; SEQUENTIAL and any other mode
	 * reset the icon and tint it with activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
	 * updates the indicator and stores the mode. The two lists can be the same object once
	 * onServiceConnected has adopted the service's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Skips a second shuffle when the service list already has the local list's order,
				// for example when both fields point to the single playlist that was just shuffled
				// above.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back by loadSavedShuffleMode with valueOf.
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		// Options-menu callers pass null and change the mode without a toast.
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted activeColor, ONE_TRACK shows the repeat-one icon
	 * tinted normalColor, and ALL_TRACKS shows the plain icon tinted normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, then updates the indicator and
	 * the stored preference, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * The same listener handles OK and Cancel, so callers tell them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; the cancel listener covers a back press or an outside touch.
	 */
	private void showConfirmDialog(String message,
	                              DialogInterface.OnClickListener listener,
	                              DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows the pause button only when playback is running and the service holds this activity's
	 * playlist; while another playlist plays, the play button stays visible. Button views are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean useStopButton = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (useStopButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (useStopButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than the last one recorded as bad; null gives false.
	 * onPrepareDialog uses it to avoid fetching again for a stream whose status page already
	 * failed.
	 */
	private boolean hasChangedHtml(String url) {
		boolean changed = url != null && !url.equals(lastBadHtml);
		return changed;
	}

	/**
	 * Once bound, the service instance comes from the binder's reference. If the service already
	 * has a non-empty playlist that matches ours, the activity and adapter adopt the service's
	 * object, so both see the same current index and state. If the service has none, ours is given
	 * to it; a different non-empty service list is left alone. Any pending auto-play then starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndTime();
			// A paused track of this playlist restarts the blinking time display after rebinding.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack takes priority over autoPlayPending; both are reset, so the start
				// happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service binds, it is switched to the shared cache file and given this
	 * activity's own cache file name through requestMergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio161261_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			// infoTask is dropped together with the binding.
			cacheBound = false;
			infoTask = null;
		}
	};

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with what the service is playing. It reads activity fields from the worker thread, so
	 * activity must be set before execute. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio161261 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Nothing is done without both a playlist and a bound cache service, and the result is
			// then false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isOnline();
				if (activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() is used as the
					// service item, and any row marked PLAYING or STREAMING is reset to STOPPED
					// below.
					boolean isSameAsServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem = isSameAsServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSameAsServiceItem = item.isSameTrack(serviceItem);
							boolean isCached = activity.audioCacheService.hasItem(url);
							if (isCached) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// The file counts as present only on Wi-Fi, with a non-empty
									// file name that exists under the cache path. Off Wi-Fi this
									// is false, so pinned items are marked not downloaded and
									// DOWNLOADED items fall back to NONE.
									boolean cachedFileExists = isWifi && activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!cachedFileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = isWifi && activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (cachedFileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only while online, and only for
								// remote items that are not live streams.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isSameAsServicePlaylist || !isSameAsServiceItem) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item then takes STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped service leaves it as set
							// above.
							if (isSameAsServicePlaylist) {
								if (isSameAsServiceItem) {
									if (activity.audioService.isPlaying()) {
										CacheItem.CacheState state;
										if (activity.audioService.isStreaming()) {
											state = CacheItem.CacheState.STREAMING;
											activity.audioCacheService.setState(url, state);
										} else {
											state = CacheItem.CacheState.PLAYING;
											activity.audioCacheService.setState(url, state);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
										activity.audioCacheService.setState(url, state);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and playback marks are left
					// alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean cachedFileExists = isWifi && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
								if (cacheItem.pinned) {
									if (!cachedFileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachedFileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(final Object data) {
			// doInBackground returns a boxed boolean on every path, so the cast holds; a cancelled
			// task leaves the list as it is.
			Boolean changed = (Boolean)data;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing without a service or a loaded list. Otherwise the loaded list takes the
	 * service's state and goes to the service with startPosition 0.
	 */
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null) {
			if (loadedPlaylist != null) {
				int index = -1;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// Callers assign the loaded list to the playlist field before calling, so this
					// check compares the service's list with the loaded one. When isEqualTo holds,
					// the index search is skipped and only the player state is copied.
					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.matches(loadedPlaylist)) {
							// If the music service's playlist isn't either the current or
							// newly loaded playlist, then there's nothing we can do.
							return;
						}
						// Keep the service's index only if it still points at the
						// playing item; otherwise look the item up in the loaded playlist.
						index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								// The current item is looked up first as an item, then by URI
								// alone; if both fail, the index stays -1.
								index = loadedPlaylist.indexOf(item);
								if (index == -1) {
									index = loadedPlaylist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index outside the loaded list, including -1, leaves the list's
						// current index unchanged.
						if (loadedPlaylist.isValidIndex(index)) {
							loadedPlaylist.setCurrentIndex(index);
						}
					}
					// The loaded list takes the service's playback state, so a paused or playing
					// service is reflected in it.
					loadedPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(loadedPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Creates the shared Toast on first use and afterwards only swaps its text; null or empty
	 * messages show nothing.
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
	 * Picks the two tint colors and applies them to the control bar. -1 means no swatch color, so
	 * normalColor comes from the primary text color of the toolbar theme, or keeps its previous
	 * value if the theme attribute is absent. normalColor has to be settled first, because it is
	 * the fallback passed when deriving activeColor from the theme's secondary text color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			normalColor = color;
		}
		activeColor = normalColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), normalColor);
		}

		// Transport buttons and time texts take normalColor; the shuffle and repeat indicators
		// take activeColor until their update methods retint them by mode.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(normalColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and, for type 1, a telephony-capable device. Only then is SetRingtoneService started with
	 * the item, the playlist folder and the type. contentType here is the ringtone type 1, 2 or 4,
	 * not the request code.
	 */
	private void setRingtoneFromItem(int itemIndex, int contentType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(contentType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// Only type 1 needs telephony; types 2 and 4 go ahead on a device without
						// a phone radio.
						if (!hasTelephony && contentType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", contentType);
							startService(intent);
						}
					}
				} else {
					int message = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				int message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(contentType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps ringtone type 1, 2 or 4 to its label string. Any other value throws
	 * IllegalArgumentException, so passing request code 3 instead of type 4 fails with the message
	 * Invalid type: 3.
	 */
	private String getSoundTypeLabel(int contentType) {
		int label;
		if (contentType != 4) {
			switch (contentType) {
				case 1:
					label = R.string.ringtone;
					break;
				case 2:
					label = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(contentType)));
			}
		} else {
			label = R.string.alarm_sound;
		}
		return getString(label);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets the local current index, then reads the item through the adapter. Nothing starts if the
	 * adapter is absent, has no item at that index, or the service reference is null. Otherwise
	 * the service gets this playlist and a play intent carrying TRACK_INDEX. titleText is dropped
	 * so that updateSeekBarAndTime fetches the new track title.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				startService(intent);
				titleText = null;
				// If the connection was lost, it is rebuilt with the same intent, and
				// serviceStarting keeps onStart from binding a second time.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBarAndTime();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			String event = getEventName();
			String screenName = getActivityTitleForAnalytics();
			String eventAction = "Play";
			Analytics.logEvent("Audio", eventAction, "Audio161261");
		}
	}

	/**
	 * Each entry's item id is the row position, and its group id is the action that
	 * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. The info entry needs a non-null item, and the ringtone entry needs a
	 * telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio161261_activity_title);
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
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the write settings screen opened with request code 50
		if (requestCode == 50) {
			// Were we able to write the settings?
			if (canWriteSettings()) {
				// Both stored values must be set. saveAudioWithPermission stores them again and
				// may still need the storage permission.
				if (pendingPermRequest != -1 && pendingPermType != -1) {
					saveAudioWithPermission(pendingPermRequest, pendingPermType);
				}
			} else {
				// Access not granted, so the stored request is dropped.
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons. Play gives the service this playlist and starts it at the
	 * playlist's current index, or 0 without a playlist. Prev and next go to the service only when
	 * it holds this playlist; otherwise they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);
					String event = getEventName();
					String screenName = getActivityTitleForAnalytics();
					String eventAction = "Play";
					Analytics.logEvent("Audio", eventAction, "Audio161261");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this,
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this,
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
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
	}

	/**
	 * The menu item id carries the row position and the group id carries the action. Groups 1 to 3
	 * need write-settings access before the storage step; groups 11 to 19 handle downloading,
	 * playback and stored progress of single rows. Unknown groups and an id of -1 go to the
	 * superclass, while handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = -1;
		position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			String action;
			boolean playStarted = false;
			switch (groupId) {
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// onPrepareDialog picks up pendingItem when the waiting dialog opens
							// and starts the matching fetch.
							pendingItem = audioItem;
							// Must call on UI thread
							showDialog(DIALOG_WAITING_FOR_RESPONSE);
						}
					}
					break;
				}
				case 1: {
					if (allowRingtoneMenu) {
						// Below Android M canWriteSettings is true, so these go straight to the
						// storage permission step.
						if (canWriteSettings()) {
							saveAudioWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (allowNotificationMenu) {
						if (canWriteSettings()) {
							saveAudioWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (allowAlarmMenu) {
						if (canWriteSettings()) {
							saveAudioWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (allowShareMenu) {
						String message;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// The app-name text is used if the built text comes back empty.
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								message = text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Downloads a remote, non-live item and plays it when done. A PendingIntent to the
				// AudioService play action carries the index, playlist id, manager prefix,
				// optional title and a nested PendingIntent that reloads the saved playlist. Each
				// PendingIntent gets its own IdGenerator request code, because PendingIntents for
				// the same service that differ only in extras would otherwise be treated as one.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String itemTitle = audioItem.title;
							Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
									null, this, AudioService.class);
							serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID",
										playlist.id);
							}
							String prefix = Audio161261_PlaylistManager.getPackagePrefix();
							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
									prefix);
							if (itemTitle != null && !itemTitle.isEmpty()) {
								serviceIntent.putExtra("com.obvavik.shelat.extra.TITLE", itemTitle);
							}
							Intent playlistIntent = Audio161261_PlaylistManager.createLoadIntent(
									this, "Audio161261_playlist.json");
							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							PendingIntent pendingService = PendingIntent.getService(this, requestCode,
									serviceIntent, 0);
							if (pendingService != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
								// pending play intent starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
											false, true, pendingService);
								} else {
									Intent downloadIntent = new Intent(
											"com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
											pendingService);
									startService(downloadIntent);
								}
								playStarted = true;
							} else {
								int message = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download without playback, either directly or, when the cache service is not
				// bound, through a DOWNLOAD intent with AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								action = "com.obvavik.shelat.AudioCache.action.DOWNLOAD";
								intent = new Intent(action, null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; otherwise nothing happens.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row.
				case 14:
				case 15: {
					playTrackAt(position);
					playStarted = true;
					break;
				}
				// Pause, and stop below, act only when the row is the service's current track in
				// this same playlist, so a menu on another row does not interrupt playback.
				case 16: {
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Restart from zero: the current track also seeks to 0, and the row's stored
					// cache progress is reset when the cache service is bound. The list redraws
					// only if something changed.
					boolean needsUpdate = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position),
										0);
							}
							needsUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position),
									0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the downloaded copy, either directly or, when the cache service is not
				// bound, through a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								action = "com.obvavik.shelat.AudioCache.action.DELETE";
								intent = new Intent(action, null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Analytics records Play only for groups 11, 14 and 15.
			if (playStarted) {
				String event = getEventName();
				String screenName = getActivityTitleForAnalytics();
				String eventAction = "Play";
				Analytics.logEvent("Audio", eventAction, "Audio161261");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen in a fixed order. The control bar stub is inflated before any control
	 * lookup, then listeners and the list are set up, saved state is restored, and only then is
	 * the playlist obtained. An expandable playlist is requested from the playlist manager;
	 * otherwise it is built from resource arrays and shown at once. While the manager reports
	 * loading, no list is built here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(
				Audio161261.this);
		setToolbarTitle(R.string.Audio161261_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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
		ImageButton ctrl = (ImageButton) findViewById(R.id.prev);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
		}
		ctrl = (ImageButton) findViewById(R.id.next);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
		}
		ctrl = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
		}
		ctrl = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ctrl != null) {
			ctrl.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean restored = false;

		if (savedInstanceState != null) {
			pendingPermRequest = savedInstanceState.getInt("PendingPermRequest", -1);
			pendingPermType = savedInstanceState.getInt("PendingPermType", -1);
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time marks the state as restored, which forces an
			// immediate reload below.
			if (pendingItem != null) {
				restored = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionItemReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshActionItem = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start, so recreating the activity does not start the track
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		boolean loading = Audio161261_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio161261_track_types, R.array.Audio161261_track_files);
			if (playlistExpandable) {
				needRefreshActionItem = true;
				// Reload the saved playlist right away when returning to the info dialog.
				long interval = !showingTrackInfo && !restored ? 24 * 60 * 60 * 1000 : 0;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is used when the info dialog or
				// a pending fetch is being restored.
				refreshPlaylistIfStale(interval);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds its list with the same id.
				builder.id = "Audio161261/playlist_103";
				builder = builder.fromResources(this,
						R.array.Audio161261_track_files, R.array.Audio161261_track_titles,
						R.array.Audio161261_track_descriptions, R.array.Audio161261_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the saved preferences, so the new list starts with the user's
				// last choice.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// Playlist is loading
			if (savedInstanceState == null) {
				boolean resourceList = Playlist.isExpandable(this,
						R.array.Audio161261_track_types, R.array.Audio161261_track_files);
				// Only a fresh start recomputes these flags; after recreation the saved values
				// stay.
				playlistExpandable = resourceList;
				needRefreshActionItem = resourceList;
			}
			// A running expansion gets its spinner back.
			if (Audio161261_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adsLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the theme's colors until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	/**
	 * The waiting dialog is a cancellable indeterminate progress dialog, and cancelling it stops
	 * the info task. The track info dialog is only built here; onPrepareDialog fills its rows each
	 * time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_WAITING_FOR_RESPONSE: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							// removeDialog discards the instance instead of keeping it for the
							// next showDialog.
							removeDialog(DIALOG_WAITING_FOR_RESPONSE);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog, int which) {
										// showingTrackInfo tells onPrepareDialog and
										// onSaveInstanceState whether the dialog contents are in
										// use.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * When enabled, the share item is forced into the action bar; otherwise it is removed. The
	 * refresh item stays only for an expandable playlist, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshActionItem) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionItemReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean superResult = super.onCreateOptionsMenu(menuInflater, menu, true);
		return superResult;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Stops the blinker, cancels any info fetch and drops the service reference before the
	 * superclass teardown.
	 */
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
	 * Returning false for the shuffle entries, and for repeat entries without a playlist, lets the
	 * superclass also see the selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt, so refreshAdapter
				// can restore it when the expanded list arrives.
				saveListState();
				expandPlaylist();
				String event = getEventName();
				String screenName = getActivityTitleForAnalytics();
				String eventAction = "Refresh";
				Analytics.logEvent("Audio", eventAction, "Audio161261");
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.share: {
				String message = "";
				// Prefers the service's now-playing text unless it is empty or equals the no-track
				// string, and appends the URI for a remote item. Without a service track it uses
				// the local current item, and as a last resort the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentPlayingItem = audioService.getCurrentItem();
					if (currentPlayingItem != null && currentPlayingItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			default:
				result = false;
				break;
		}
		boolean handled = result || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Stores the scroll position and player state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		pausedForRetain = false;
	}

	/**
	 * Starts the fetch for the waiting dialog according to the item. Live streams use
	 * StreamInfoTask2 unless their URL is recorded as bad, assets use AssetInfoTask on a file
	 * descriptor, and other items use StreamInfoTask. Each successful result replaces the waiting
	 * dialog with the track info dialog on the UI thread. With no pending item, the dialog is
	 * removed and a toast is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_WAITING_FOR_RESPONSE: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasChangedHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(TrackInfo2 info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Only these two codes record the URL as bad, so other errors
									// allow a retry next time.
									if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
										lastBadHtml = url;
									}
								}
							});
							currentTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
							return;
						}
						// A stream already known to have no usable status page shows its title
						// only.
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result is treated as an empty TrackInfo, and a blank tag
							// title falls back to the item title below.
							final TrackInfo tags = (info != null) ? info : new TrackInfo();
							final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_WAITING_FOR_RESPONSE);
										infoTitle = title != null && title.length() > 0 ? title : item.title;
										infoAlbum = album;
										infoArtist = artist;
										infoYear = year;
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						currentTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when it is
							// non-empty; for example, folder music with uri a.mp3 opens
							// music/a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_WAITING_FOR_RESPONSE);
										infoTitle = item.title;
										infoAlbum = "";
										infoArtist = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					StreamInfoTask remoteTask = new StreamInfoTask(listener);
					currentTask = remoteTask;
					remoteTask.execute(item.uri);
					return;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_WAITING_FOR_RESPONSE);
							Toast.makeText(Audio161261.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only for non-empty text, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					String dialogText;
					TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							dialogText = infoTitle;
						} else {
							dialogText = getString(R.string.track_has_no_title);
						}
						txt.setText(dialogText);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineText = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(infoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					lineText = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(infoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					lineText = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(infoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineText = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(infoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					lineText = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(infoDescription);
							txt.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after layout, restoring the offset
								// saved in onSaveInstanceState.
								scroller.post(new Runnable() {
									public final void run() {
										scroller.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current mode. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * pendingPermType carries the row position across the system permission dialog. A denial does
	 * nothing, and the stored request is cleared after any result, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	/**
	 * Applies only to an expandable playlist: a list with status EXPANDED is expanded again from
	 * resources, and a SAVED one is reloaded if it is older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio161261_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long interval = 24 * 60 * 60 * 1000;
				refreshPlaylistIfStale(interval);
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
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		pausedForRetain = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * Every key written here must match the key onCreate reads. The dialog's scroll offset is
	 * written only while the dialog is showing; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermRequest", pendingPermRequest);
		outState.putInt("PendingPermType", pendingPermType);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save scroll position
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					infoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionItemReady);
		outState.putBoolean("NeedRefreshAction", needRefreshActionItem);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once per start and registers the three receivers with
	 * LocalBroadcastManager, so only in-process broadcasts reach them. updateSeekBarAndTime runs
	 * at once with whatever service reference is held, and onServiceConnected refreshes the bar
	 * again after binding.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;
				Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null,
						this, AudioService.class);
				serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		updateSeekBarAndTime();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless a save is already running, the cache
	 * sync task is cancelled, both services are unbound when either flag shows a binding, and the
	 * receivers are unregistered. Cached views are dropped so the next start looks them up again,
	 * and the refresh spinner is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio161261_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			// serviceStarting also counts, because bindService has already been called by then.
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}
		titleText = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means no swatch background, so the controls keep their color; the accent color, which
		// may also be -1, goes to applyThemeColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.obvavik.shelat.R.layout.audio_main);
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
	 * state and current index, in the activity-private preferences; restoreListScrollPosition
	 * reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when the service reference is set and its playlist matches this activity's; UI
	 * updates and service broadcasts are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
		return result;
	}

	/**
	 * Write-settings access is a runtime grant only from Android M on; earlier versions report
	 * true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
	 * having no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);
		return result;
	}

	/**
	 * With the refresh item present, its action view becomes a progress spinner; otherwise the
	 * request is remembered so onCreateOptionsMenu can start it.
	 */
	private void showRefreshProgress() {
		boolean shouldSpin = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			shouldSpin = false;
		}
		startProgressWhenActionItemReady = shouldSpin;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressWhenActionItemReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. When the service holds this playlist and has a
	 * track, the bar gets the duration as its maximum, the current position and, while playing,
	 * the one-second progress loop; a position or duration of -1 shows 0:00. The title is
	 * refreshed only if the view is not cached or shows nothing or the no-track string. Otherwise
	 * the bar is disabled and the controls reset to the no-track state.
	 */
	private void updateSeekBarAndTime() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleText == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					String posText;
					if (position != -1) {
						seekBar.setProgress(position);
						posText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);

					int duration = audioService.getDuration();
					String durText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(durText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
								// Only user drags seek, and only while the service holds this
								// playlist; the time text follows the thumb either way.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										String text = TimeFormatter.format(progress);
										setCurrentTimeText(text);
									}
								}
							}
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio161261.PlaylistManager.action.SAVE", null,
				this, Audio161261_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio161261_playlist.json");
		Audio161261_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons use the
	 * latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. The list built here
	 * has the fixed id and the current modes but no fromResources call, and is handed over through
	 * the static setter. The intent carries the array ids, the JSON file name and
	 * SAVE_AFTER_EXPANDING. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio161261.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio161261_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio161261/playlist_103";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist filePlaylist = builder.build();
		Audio161261_PlaylistManager.setLoadedPlaylist(filePlaylist);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio161261_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio161261_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio161261_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio161261_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio161261_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll. Auto-play needs both a playlist and a service reference; a pending track
	 * starts when the service is stopped, or is paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio161261));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();
		if (playlist != null) {
			if (audioService == null) {
				return;
			}
		} else {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
			// !matchingPlaylist). A stopped service always gets the auto-play track. A paused one
			// gets it only when it holds a different playlist.
			if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
				playTrackAt(autoPlayTrack);
			}
			// The track is consumed even when the service was busy, so it is not retried later.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			// Same rule as above, starting the first track.
			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_SPEC_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because loadSavedRepeatMode returns OFF when no value is stored,
	 * the playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored value comes first with SEQUENTIAL as its default,
	 * and the playlist, service and SEQUENTIAL fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String text = prefs.getString(PREF_KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// constant name.
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(text);
			return mode;
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String text = prefs.getString(PREF_KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(text);
			return mode;
		}
		return null;
	}

	/**
	 * Scrolls to the row stored by saveListState, or to the top when none is stored.
	 */
	private void restoreListScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleListItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleListItem);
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

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's list,
	 * apply the stored modes, merge it with the service and redraw; LOADED also saves the list and
	 * restarts blinking if this playlist is paused. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service gets the new list
				// only if it has none or still matches the old one, so a different playlist it is
				// playing is left alone.
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio161261_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndTime();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expandedPlaylist = Audio161261_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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

	/**
	 * Mirrors the service's broadcasts in the control bar, ignoring all of them while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				int serviceType = intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title with the pause button and a zeroed bar. Stopped
				// zeroes the bar and clears the title unless it is already the no-track string.
				// Playing runs a full refresh, which restarts the progress loop, and Paused starts
				// blinking. The rows are redrawn after any state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateSeekBarAndTime();
						updatePlayPauseButtons(true);
						resetBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the SEEK_POSITION extra, 0 if absent.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or absent text shows the no-track string.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// While stopped, clear the title unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// The error message replaces the title.
				String errorString = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Stops the blinker and makes the time text visible, so it is not left hidden mid-blink; with
	 * no cached time view it does nothing.
	 */
	private void resetBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
}
