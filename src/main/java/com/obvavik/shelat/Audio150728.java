/*
 * Runs an audio playlist screen that builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. Two
 * bound services share state with the activity: audioService supplies position, playback state and
 * its own playlist copy, while cacheService keeps a download state per track URI. Local broadcasts
 * from the audio service, the ringtone service and the playlist manager reach the controls through
 * three receivers registered in onStart and removed in onStop. Autoplay requests wait in fields
 * until both the playlist and the service exist, and pending permission steps, dialog text and
 * modes survive recreation through the saved bundle and shared preferences.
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

/**
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * long-presses, so taps arrive in onClick and onItemClick and context menus are built in
 * onCreateItemContextMenu.
 */
public class Audio150728 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Background colour for the music control bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady when the swatch is not -1.
	 */
	private int toolbarColor;
	/**
	 * -1 means the app name resource has not been looked up yet; setupViews fills it once, and the
	 * share paths use it to build the fallback "listening to" text.
	 */
	int appNameResId = -1;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onSaveInstanceState keeps it so a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * The ringtone request being worked through (1 ringtone, 2 notification, 3 alarm) and its
	 * track position, kept while the user visits the write-settings screen or the permission
	 * prompt. Both are -1 when nothing is pending and are always cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's playlist; onServiceConnected may swap it for the service's copy when the two
	 * match, and the playlist manager receiver replaces it whenever a load or expansion completes.
	 */
	private Playlist playlist;
	private MetadataTask loadTask;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu; until then progressPending
	 * records that the spinner should be shown, and the menu code replays it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;

	private Toast toast = null;

	/**
	 * Both start as a translucent white and are recomputed from the toolbar theme by
	 * applyThemeColors; active tints the play controls, inactive tints shuffle and repeat when
	 * they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private String statusText;
	private AudioService audioService;
	/**
	 * bindRequested is set before bindService returns a connection, so a second onStart cannot
	 * bind again while the first bind is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the playlist and the service are both available; onCreate
	 * clears it, and refreshPlaylistView or onServiceConnected consumes it.
	 */
	private boolean autoPlayPending;
	private static boolean oldVersion = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * that can be expanded.
	 */
	private boolean refreshNeeded;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistCacheTask cacheTask;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Flipped on each blinker tick; the first tick hides the time label because this starts false.
	 */
	private boolean labelBlinkOn = false;
	/**
	 * Created with the activity on its main thread, so work posted here from task callbacks runs
	 * on the UI thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Toggles the current time label while playback is paused
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Alternates visible and invisible on each call, which makes the elapsed-time
				// label flash while paused; stopBlinking forces it back to visible.
				currentTimeView.setVisibility(labelBlinkOn ? View.VISIBLE :
						View.INVISIBLE);
				labelBlinkOn = !labelBlinkOn;
			}
		}
	});

	/**
	 * displayRotation is read from the default display in onCreate. autoPlayTrack holds the
	 * "AutoPlayTrack" intent extra on a fresh start; -1 means no request, and it is reset to -1
	 * once played.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Text shown in the track info dialog, kept in fields so onPrepareDialog can refill the view
	 * after recreation; every field is written to the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL of the last live stream whose status page came back missing or unreadable; isNewHtml
	 * compares against it so that stream is not queried again and empty info is shown instead. It
	 * is stored in the saved bundle.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
	 * parcelable, and onCreate uses its presence to treat the fetch as restored.
	 */
	AudioItem selectedItem;
	TrackInfoTask infoTask;

	/**
	 * Set while the framework retains a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Ticks once per second while the service plays, updating the bar and elapsed label; it
	 * reschedules itself only while isPlaying is true, so it stops on its own after a pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				// The service reports -1 when it has no position; the label then reads 0:00 rather
				// than a formatted negative time.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for one item. Example: title "Song", empty album, artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)". A remote item gets its URI appended after a space, and an
	 * item with no title falls back to its URI alone. The result is always passed through the
	 * listening_to format, including the empty string for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Commas appear only between parts that exist, so an album and a year without an
				// artist give "Song (Album, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying = title + " (";
					if (haveAlbum) {
						nowPlaying += album;
						if (haveArtist) {
							nowPlaying += ", " + artist;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (haveArtist) {
						nowPlaying += artist;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				// Without a title the URI is used whether or not the item is remote, so the remote
				// branch above never adds it a second time.
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
        return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Picks colours for the control bar. An accentColor of -1 means the toolbar theme's primary
	 * text colour is used, and any other value is used as given. The inactive colour is then
	 * derived from the theme's secondary text colour, falling back to the active colour when the
	 * theme attribute is absent. Play, pause, title, times and the skip buttons take the active
	 * colour; shuffle and repeat start with the inactive one until their update methods recolour
	 * them.
	 */
	private void applyThemeColors(int accentColor) {
		// If the toolbar theme attribute cannot be resolved here, activeColor keeps its previous
		// value.
		if (accentColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, attr);
				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, attr);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Starts a fresh expansion. An empty automatic playlist carrying the current shuffle and
	 * repeat modes goes into the manager's static slot, and then an EXPAND intent names the
	 * resource arrays to build from and the JSON file to save into. The result returns as a
	 * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and both hide the spinner
	 * shown here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.obvavik.shelat.Audio150728.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio150728_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio150728/playlist_97";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio150728_PlaylistManager.setCurrentPlaylist(newPlaylist);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio150728_track_files);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio150728_track_titles);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio150728_track_descriptions);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio150728_track_types);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio150728_playlist.json");
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the per-activity getPreferences
	 * file that holds the list scroll index and playback cursor.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Looks up the mode in order: saved preference, local playlist, service, then OFF. The stored
	 * lookup supplies OFF as its default, so the other sources are consulted only when getPrefs
	 * yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The stored string is read back with valueOf, so it must be a constant name; setRepeatMode
	 * writes it as mode.name().
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Parks the request, then asks the user to grant write-settings access. OK opens the system
	 * screen for this package, and onActivityResult continues the request under
	 * REQUEST_WRITE_SETTINGS; cancel, back or any other button clears the parked values.
	 */
	private void requestWriteSettings(final int requestCode,
									  final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				(new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.shelat"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}), (new DialogInterface.OnCancelListener() {
					@Override
					public final void
					onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}));
	}

	/**
	 * Handles the storage permission before setting a ringtone. When the permission is missing and
	 * a rationale is due, a dialog comes first and OK requests the permission using the parked
	 * code. When it is missing and no rationale is needed, the request goes straight out. In both
	 * cases the same code 1 to 3 comes back in onRequestPermissionsResult. When it is already
	 * granted, the ringtone is set at once and the parked values are cleared.
	 */
	private void requestRingtonePermission(final int requestCode,
										   final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.
				checkSelfPermission(this, Manifest.permission.
						WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.
												requestPermissions(
                                                        Audio150728.this,
														new String[] {
																Manifest.
																	permission.
																		WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}), (new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}));
			}
			else {
				ActivityCompat.requestPermissions(
                        Audio150728.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// The request code doubles as the ringtone kind, matching the context-menu group ids
			// 1, 2 and 3.
			switch (requestCode) {
				case 1: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist when it is no older than
	 * maxAgeMilliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent i = new
                Intent("com.obvavik.shelat.Audio150728.PlaylistManager.action.LOAD", null,
                Audio150728.this, Audio150728_PlaylistManager.class);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio150728_playlist.json");
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(i);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play is shown unless the service is playing this very playlist; while the service plays
		// another screen's playlist, this screen still offers play.
		boolean showPlay = !playing || !isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Reads the row index that savePlaylistState stored under "listIndex", scrolling to row 0 when
	 * nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
			}			
		}
	}

	/**
	 * Records the first fully visible row, plus the player state and current track when a playlist
	 * exists. findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely on
	 * screen or the list is empty, and that case is stored as 0. commit writes synchronously, so
	 * the values are on disk before the activity is paused.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", pos);
					if (playlist != null) {
						prefsEdit.putString("playerState",
								playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Views are looked up lazily and cached; onStop nulls the cached fields so the next call finds
	 * the views again.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because updateControls and the receiver
	 * compare it with the no_track text and onSaveInstanceState stores it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Gates every action that talks to the service about this screen's tracks; it is false while
	 * unbound, before a playlist exists, or while the service holds a playlist that does not
	 * match.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no special grant is needed, so ringtone requests go straight to the storage
	 * permission check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return ("mounted").equals(Environment.getExternalStorageState());
	}

	/**
	 * With no menu item yet, the request is remembered in progressPending so onCreateOptionsMenu
	 * can show the spinner later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}

	/**
	 * Re-finds the seek bar on every call and puts the controls in one of two states. When the
	 * service is not on this playlist, everything is reset, disabled and titled no_track.
	 * Otherwise the bar's maximum becomes the duration and the position and labels are filled in;
	 * the title is replaced only when it is missing or still no_track, so a newer title from a
	 * broadcast is kept. The progress ticker is scheduled while playing, and the drag listener is
	 * attached.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// recyclerView must already be set by setupViews; the adapter is redrawn so row
				// highlights drop the playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					pos = audioService.getDuration();
					setTotalTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar,
																int progress,
																boolean fromUser) {
								// setProgress calls from the ticker and broadcasts also arrive
								// here with fromUser false, so only real drags reach seekTo and no
								// feedback loop forms.
								if (fromUser && audioService != null) {
									// When the service is busy with another playlist, dragging
									// moves only the label and the bar, not the other playlist's
									// playback.
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE keeps the current drawable
	 * in the active colour, and any other value falls back to the inactive look and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int colorId;
			switch (mode) {
				case SEQUENTIAL: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorId = activeColor;
					break;
				}
				default: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ALL_TRACKS the repeat icon active, ONE_TRACK the
	 * repeat-one icon active, and other values the inactive repeat icon; the final setColorFilter
	 * applies the chosen colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int colorId;
			switch (mode) {
				case OFF: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					colorId = inactiveColor;
					break;
				}
				case ALL_TRACKS: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					colorId = activeColor;
					break;
				}
				case ONE_TRACK: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					colorId = activeColor;
					break;
				}
				default: {
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Attaches an adapter on first use or hands the existing one the current playlist, restores
	 * the scroll position, then serves a pending autoplay. An explicit autoPlayTrack takes
	 * precedence over autoPlayPending. Playback starts only when the service is stopped, or paused
	 * on another playlist, because && binds tighter than ||. Example: service paused on this same
	 * playlist, so nothing restarts and the pause is kept. Without a service, the requests stay
	 * queued for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
					R.layout.audio_list_row_audio150728));
		}
		else {
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.matches(
						audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playing = playlist.matches(
						audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(0);
				}
			}
			else {
				// No autoplay was requested, so the flag is left alone.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Checks preconditions in order before handing work to SetRingtoneService: external storage
	 * mounted, a playlist present, a valid index, not a live stream, and telephony present when
	 * the kind is a ringtone. Each failure shows a long toast and stops. The service receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Places the current playlist in the manager's static slot and then asks the manager to save
	 * it to the JSON file; the order lets the SAVE intent find the playlist already in place.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.obvavik.shelat.Audio150728.PlaylistManager.action.SAVE", null, this,
				Audio150728_PlaylistManager.class);
		i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				"Audio150728_playlist.json");
		Audio150728_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and the stored preference, in
	 * that order; mode must be non-null because its name is stored. Menu paths pass a null message
	 * and get no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
									  String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist, then the service's copy. The service copy
	 * is shuffled only when hasSameOrder says its order differs from the local one, which keeps a
	 * list that already shares the local order from being reshuffled. Switching to SEQUENTIAL only
	 * changes the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
									   String toastMessage) {
		Playlist serviceCopy = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceCopy = audioService.getPlaylist();
		}
		if (serviceCopy != null) {
			serviceCopy.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !serviceCopy.hasSameOrder(playlist);
				}
				if (shuffle) {
					serviceCopy.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// Stored under "PLAYLIST_MODE" in the shared "com.obvavik.shelat.AudioActivity"
				// file, which loadSavedShuffleMode reads back.
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage); 
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; back or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast instance is reused so rapid mode toggles replace the text rather than queuing
	 * several messages.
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
	 * Called from fetch callbacks. It clears infoTask and selectedItem at once so a recreation
	 * does not start the fetch again, then posts the UI work. That work drops the progress dialog,
	 * builds the title (plus the stream's song title when known), builds the stream statistics
	 * block, blanks artist, album and year, and shows the track info dialog.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 info) {
		infoTask = null;
		selectedItem = null;
		if (handler != null) {
			final AudioItem theItem = item;
			final TrackInfo2 theInfo = info;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// A null result or the empty marker gives only the item title and no
					// statistics section.
					if (theInfo == null || theInfo == TrackInfo2.empty()) {
						trackInfoTitle = theItem.title;
					}
					else {
						String lineBreak = System.getProperty("line.separator");
						if (theInfo.getSongTitle().length() > 0) {
							trackInfoTitle = theItem.title +
									lineBreak + lineBreak + theInfo.getSongTitle();
						}
						else {
							trackInfoTitle = theItem.title;
						}
						// The statistics block reads online when status is non-zero, then lists
						// current and unique listeners, peak, maximum and bitrate, each on its own
						// line.
						shoutcast = getString(theInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineBreak;
						shoutcast += getString(R.string.metadata_current_listeners,
								theInfo.currentListeners, theInfo.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners,
										theInfo.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners,
										theInfo.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate,
										theInfo.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = theItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(theItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from the last failing one. Example: a stream whose
	 * status page failed with BAD_HTML has its URL stored, so opening its info again skips the
	 * network and shows empty info.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set by whoever creates the task, before execute, because doInBackground
		 * dereferences it without a null check.
		 */
		Audio150728 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Reported to onPostExecute, which redraws the list only when some cache entry
			// changed.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Downloaded files count as present only on Wi-Fi: off Wi-Fi, pinned items are
				// marked not downloaded and unpinned downloaded items drop to NONE, even if the
				// file exists.
				final boolean enabled = NetworkState.isWifi();
				final boolean network = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.matches(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// here matches as the current track.
					AudioItem currentItem = playing ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								// A pinned entry keeps its downloaded mark only if the Wi-Fi and
								// file checks pass; otherwise it is marked not downloaded and the
								// pass reports a change.
								if (cacheItem.pinned) {
									if (!(enabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getPath(cacheItem.fileName)).
                                                    exists())) {
										activity.cacheService.setDownloaded(uri,
												false);
										changed = true;
									}
								}
								else {
									// An unpinned DOWNLOADED entry is reconfirmed when its file is
									// present on Wi-Fi and reset to NONE otherwise; either way the
									// list is marked changed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (enabled && activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.
                                                        getPath(cacheItem.fileName)).
                                                        exists()) {
                                            activity.cacheService
                                                    .setDownloaded(uri, true);
										}
										else {
                                            activity.cacheService
                                                    .setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading whenever the device is online,
								// skipping items that are not downloadable and live streams.
								if (cacheState == CacheItem.CacheState.QUEUED &&
										network) {
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										activity.
                                                cacheService.download(item.
												uri);
									}
								}
								else {
									// A PLAYING or STREAMING mark left on any row that is not the
									// service's current track on this playlist is reset to
									// STOPPED.
									if ((cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) &&
											(!playing || !current)) {
										activity.cacheService.
												setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and unchanged in other states.
							if (playing && current) {
								CacheItem.CacheState theState = null;
								if (activity.audioService.isPlaying()) {
									theState =
											activity.audioService.
													isStreaming() ?
												CacheItem.CacheState.STREAMING :
												CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									theState =
											CacheItem.CacheState.PAUSED;
								}
								if (theState != null) {
									activity.cacheService.
											setState(uri, theState);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file-validity pass runs; playback
					// marks are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(enabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getPath(cacheItem.fileName)).
                                                    exists())) {
										activity.cacheService.setDownloaded(uri,
												false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (enabled && activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.
                                                        getPath(cacheItem.fileName)).
                                                        exists()) {
                                            activity.cacheService
                                                    .setDownloaded(uri, true);
										}
										else {
                                            activity.cacheService
                                                    .setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task never
			// touches the adapter.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * REQUEST_WRITE_SETTINGS (50) stays apart from the permission request codes 1 to 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys for onSaveInstanceState and onCreate; KEY_GETTING_TRACK_INFO stores the selected
	 * item as a parcelable.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String KEY_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";

	private static final String KEY_TRACK_INFO_SCROLL_Y =
			"TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";

	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";

	private static final String KEY_STATUS_TEXT = "StatusText";

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			// The binder exposes the service through serviceRef; its get result is checked for
			// null below before anything uses the service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before the playlists are reconciled, and the blinker restarts
			// if this playlist is already paused.
			updateControls();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() &&
						audioService.getState() ==
								AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceCopy = audioService.getPlaylist();
				// A service with no playlist (or an empty one) is given this screen's list without
				// auto-resume. When the lists match, the screen adopts the service's copy instead,
				// so the cursor and player state are shared by one object and the adapter is
				// pointed at it.
				if (serviceCopy == null || serviceCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.
							setAutoResume(false);
				}
				else {
					if (playlist.matches(serviceCopy)) {
						playlist = serviceCopy;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceCopy);
						}
					}
				}
				// Autoplay requests queued before the service connected are served here, with an
				// explicit track taking precedence over the start-from-zero request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are refreshed last, after the playlist or service has been settled.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; onStop still unbinds when bindRequested is set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			ServiceBinder binder =
					(ServiceBinder) service;
			// Once bound, the cache service switches to the shared "audio_cache.dat" and is asked
			// to merge this screen's own cache file into it and delete the old one.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio150728_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Moves the playlist cursor, then fetches the row's item from the adapter, so nothing plays
	 * when the adapter or item is missing. With a service, the service receives this playlist
	 * without auto-resume and a play intent carrying TRACK_INDEX. titleView is dropped so the next
	 * title update looks the view up again. Without a service nothing happens here; autoplay
	 * fields cover that case instead.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item =
				adapter != null ?
						((PlaylistAdapter) adapter).getItem(position) :
						null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
						position);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.
						getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra(
						"com.obvavik.shelat.extra.PLAYER_TYPE",
						0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(
						stateName)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(
									R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title on stop unless it already reads no_track.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
				}
				// Every state change redraws the rows so the current-track highlight follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
						intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					// While stopped, a non-empty text blanks the label instead of showing stale
					// text, unless the label still reads no_track; in that case the new text
					// replaces it.
					if (audioService != null &&
							audioService.getState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra(
						"com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private void setupAdLayout() {
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	private void setupToolbar() {
		setToolbarTitle(R.string.Audio150728_activity_title);
	}

	/**
	 * Inflates the control bar from the stub. setInflatedId(View.NO_ID) lets the inflated layout
	 * keep its own ids, which the later findViewById calls rely on. The method then wires every
	 * control button to onClick and gives the RecyclerView a vertical LinearLayoutManager. The
	 * layout must contain R.id.recycler, because recyclerView is used without a null check.
	 */
	private void setupViews() {
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflatedView = controlStub.inflate();
			if (inflatedView == null) {
				controlStub.setVisibility(View.GONE);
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
		ImageButton image = (ImageButton) findViewById(R.id.prev);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.next);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
	}

	/**
	 * On return from the write-settings screen, a granted access resumes the parked request
	 * through the storage permission step, and a refusal discards it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio150728_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from requestRingtonePermission and act on the parked track only when
		// the first result is a grant; any other code goes to the superclass. The parked values
		// are cleared afterwards in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's status is checked again on return: EXPANDED triggers
	 * a fresh expansion, and SAVED reloads the file if it is no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio150728_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		setupAdLayout();
	}

	/**
	 * Play starts the current track, or track 0 when there is no playlist. Previous and next are
	 * sent to the service only when it plays this playlist; otherwise they move the local cursor
	 * and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// The service is always handed this playlist first, so play takes over
						// from any other playlist the service held.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE",
								0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio150728");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
								audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.
									next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set when a saved bundle carried an in-progress track info fetch; it makes the playlist
		// load below use a zero maximum age.
		boolean restoredInfoTask = false;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Toolbar and views come first because restoring statusText calls setTrackTitle, which
		// needs the inflated title view.
		setupToolbar();
		setupViews();

		if (savedInstanceState != null) {
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			selectedItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (selectedItem != null) {
				restoredInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start, so rotating the screen does not replay the requested
			// track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, an expandable playlist is loaded from its JSON file and a fixed
		// one is built directly from the resource arrays. If the manager is already loading or
		// expanding, its broadcast will deliver the playlist, and the spinner is shown while an
		// expansion runs.
		if (!Audio150728_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio150728_track_types, R.array.Audio150728_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAge = 1000L * 60L * 60L * 24L;
				if (showingTrackInfo || restoredInfoTask) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio150728/playlist_97";
				builder = builder.fromResources(this, R.array.Audio150728_track_files, R.array.Audio150728_track_titles, R.array.Audio150728_track_descriptions, R.array.Audio150728_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio150728_track_types, R.array.Audio150728_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio150728_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setupAdLayout();
		// The rotation is recorded once at creation; the cast assumes the window service is always
		// present.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for theme colours until the toolbar swatch arrives through onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is keeping an instance across a configuration change; onPause
		// clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and playback cursor are saved on every pause, so restoreScrollPosition
		// finds them when the list is redrawn.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Checks the radio entries that match the current modes; any repeat mode other than ALL_TRACKS
	 * or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on each showDialog. For track info it fills the kept view: each of artist, album,
		// year, statistics and description shows its heading, divider and text only when the text
		// is non-empty. For the progress dialog it starts the fetch that will call showTrackInfo.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							// An empty or missing title falls back to the track_has_no_title text
							// rather than leaving the header blank.
							String title = trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle : getString(R.string.track_has_no_title);
							titleText.setText(title);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Scrolling is posted so it runs after the dialog has laid out
									// its text; an immediate scrollTo would act on an unmeasured
									// view.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// With no selected item the progress dialog is removed and a toast explains that
				// the item could not be read.
				final AudioItem item = selectedItem;
				if (item != null) {
					// Live streams are queried for status statistics unless the URL failed before;
					// in that case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							selectedItem = item;
							Downloader.DownloadListener infoListener = new Downloader.DownloadListener() {
								@Override
								public final void onDownloaded(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}

								@Override
								public final void onError(String url, int code) {
									// Only a missing or unreadable status page is remembered, so
									// other errors allow a later retry of the same URL.
									if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
										lastBadHtml = url;
									}
								}
							};
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(infoListener);
							infoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						// Files and assets are read for tag data. The dialog first shows with the
						// item title and description; when tags arrive, artist, album and year are
						// filled in and the dialog is recreated to show them.
						selectedItem = item;
						TrackInfoCallback infoListener = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(item, TrackInfo2.empty());
								if (trackInfo != null) {
									// Runs after showTrackInfo's runnable, which empties these fields
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoArtist = trackInfo.artist;
											trackInfoAlbum = trackInfo.album;
											trackInfoYear = trackInfo.year;
											removeDialog(DIALOG_TRACK_INFO);
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask =
									new AssetInfoTask(infoListener);
							infoTask = assetInfoTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
								// null or empty folder uses "a.mp3" alone.
								String path = folder != null && !"".equals(folder)
										? folder + "/" + fileName : fileName;
								AssetFileDescriptor descriptor =
										getAssets().openFd(path);
								assetInfoTask.execute(descriptor);
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								selectedItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask fileInfoTask = new StreamInfoTask(infoListener);
							infoTask = fileInfoTask;
							fileInfoTask.execute(item.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio150728.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, which the parent checker uses
		// to decide where up navigation can go.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the parked permission step, the fetch and dialog state, the refresh flags and the
		// title. The scroll offset is re-read only while the dialog is showing; otherwise the last
		// remembered value is written.
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		if (selectedItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, selectedItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY() ;
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		// Binds both services once per start, guarded by the flags, so the cache bind also happens
		// only then. The three receivers are registered only when absent, and the controls are
		// refreshed for whatever the service is already doing.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE is sent as 0 here and in every other play intent this screen builds.
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is busy saving or expanding it, cancels
		// the cache task, unbinds both services, and unregisters all receivers. Cached views are
		// dropped so they are looked up again after restart, and hiding the spinner also clears
		// progressPending.
		super.onStop();
		if (playlistExpandable && !Audio150728_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stops the blinker and any running info fetch so no callback touches a destroyed
		// activity, then drops the service reference.
		blinkHelper.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the bar background unchanged; textColor goes to applyThemeColors,
		// where -1 means the theme colour is used.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio150728");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its own icon when enabled and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle cases leave handled false and fall through to the superclass, while repeat cases
		// count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// Sharing prefers the service's now-playing text, with the URI appended for remote
				// items. Without a service track, the local playlist's current item is used, and
				// the app name is the final fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title == null || title.length() == 0 ||
							title.equals(getString(R.string.no_track))) {
						title = "";
					}
					if (title.length() > 0) {
						nowPlaying =
								getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying =
							getString(R.string.listening_to,
									AppUtils.getAppName(this, appNameResId));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Refresh", "Audio150728");
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// Each menu entry encodes its action in the group id and the row position in the item id:
		// 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone is offered only on
		// devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;

		// The item id carries the row position from onCreateItemContextMenu; -1 hands the item to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6: {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							selectedItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Ringtone, notification and alarm requests first need write-settings access on
				// API 23 and later, then the storage permission, before setAsRingtone runs.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						String nowPlaying;
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(index);
							if (audioItem != null) {
								nowPlaying =
										buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying =
											getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.
										makeText(this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.
									makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Downloads a track and plays it afterwards. A play intent for this track and
				// playlist, together with a pending load intent for the saved JSON, is wrapped in
				// a PendingIntent that the download triggers when finished. The bound cache
				// service is called directly when available, and otherwise a DOWNLOAD intent is
				// sent.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
									Audio150728_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
							}
							Intent loadIntent = Audio150728_PlaylistManager.createLoadIntent(this,
									"Audio150728_playlist.json");
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent downloadIntent = new Intent(
											"com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio",
										"Play", "Audio150728");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Downloads without autoplay, skipping items that are not downloadable and live
				// streams.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent(
										"com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(audioItem.uri);
							}
							else {
								Intent delIntent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								delIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
										audioItem.uri);
								startService(delIntent);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both start playback of the row.
				case 14:
				case 15: {
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play", "Audio150728");
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; the intent is started after the switch.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean playing = playlist.matches( audioService.
								getPlaylist());
						if (playing && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.
									setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean playing = playlist.matches( audioService.
								getPlaylist());
						if (playing && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.
									setAutoResume(false);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
						}
					}
					break;
				}
				// Restarts a track from zero. For the playing track the service seeks to 0; for
				// any other track only the stored progress is reset. The rows are redrawn when
				// anything changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean modified = false;
						boolean playing = playlist.matches( audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.
									setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index),
										0);
							}
							modified = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index),
										0);
								modified = true;
							}
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (intent != null) {
				startService(intent);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Any recognised group counts as handled, even when its checks left nothing to do.
		handled = true;
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							selectedItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menu are valid; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringId);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist while keeping the user's
			// modes, reconcile it with the service and redraw. LOADED also saves the result.
			// NOT_LOADED falls back to an expansion. EXPANDED and an ERROR_EXPANDING status hide
			// the spinner.
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or was playing a matching one, so the service is handed the new
				// list afterwards.
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					Playlist playing = audioService.getPlaylist();
					wasPlaying = playing == null || playing.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio150728_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService();
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() &&
								audioService.getState() ==
										AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					Playlist playing = audioService.getPlaylist();
					wasPlaying = playing == null ||
							playing.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio150728_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService();
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status =
						intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}

		// Carries the service's current track and state over to the newly loaded playlist
		private void syncPlaylistWithService() {
			// Runs after a reload has replaced the playlist object, so the service's current track
			// is carried over to the new copy. If the service holds a different playlist (not
			// matches), nothing is changed and the service keeps its own list.
			if (audioService != null && playlist != null) {
				Playlist serviceCopy = audioService.getPlaylist();
				if (serviceCopy != null) {
					Playlist.prepare();
					if (!serviceCopy.isEqualTo(playlist)) {
						if (!serviceCopy.matches(playlist)) {
							return;
						}
						// Recovers the cursor for the new list. The service's own index is kept
						// when it still points at its current item; otherwise the current item is
						// looked up in the new list by item, then by URI. Example: a reload moved
						// the playing track to row 5, so indexOf returns 5. An index that is not
						// valid leaves the cursor as it was.
						int index = serviceCopy.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(serviceCopy.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem currentItem =
                                    audioService.getCurrentItem();
							if (currentItem != null) {
								index = playlist.indexOf(currentItem);
								if (index == -1) {
									index = playlist.
											indexOfUri(currentItem.uri);
								}
							}
							else {
								index = -1;
							}
						}
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}
					// The player state is copied over whether or not the lists were equal.
					playlist.playerState =
							audioService.getState();
				}
				// The service always ends up holding the new playlist object, so later cursor
				// moves are shared by both.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
	}
}
