/*
 * Drives an audio playlist screen. It builds or loads a playlist, binds to the audio playback
 * service and the download cache service, and mirrors playback into a seek bar, title, time
 * labels, play/pause buttons and a track list. Playlist data comes either straight from
 * string-array resources or asynchronously, through PlaylistManagerReceiver broadcasts that answer
 * LOAD or EXPAND requests sent to the playlist manager service; both paths end in
 * refreshPlaylistAdapter and a sync with the service's playlist. Services and the three local
 * receivers are attached in onStart and released in onStop, so callbacks arrive only while the
 * activity is started. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local and the service playlist, and per-track context actions cover info dialogs,
 * downloads, sharing and setting a track as ringtone, notification or alarm sound.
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

import com.obvavik.shelat.AudioService.PlaybackState;
import com.obvavik.shelat.CacheItem.CacheState;
import com.obvavik.shelat.Playlist.AdvanceReason;
import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistSource;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that keeps a local Playlist and asks isPlayingCurrentPlaylist whether the service's
 * playlist matches it before letting service events or transport buttons touch this screen. It
 * serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener passed to the PlaylistAdapter in refreshPlaylistAdapter.
 */
public class Audio107513 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; captured in onSaveInstanceState only
	 * while the dialog shows, restored in onCreate and reapplied by onPrepareDialog, and reset to
	 * 0 each time showTrackInfo fills new content.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the contents of info dialog 2: showTrackInfo fills them, onPrepareDialog
	 * copies them into views and hides any row whose value is null or empty, and the bundle
	 * carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set by context group 6 before progress dialog 3 opens and
	 * cleared by showTrackInfo or a cancel. If it is still set when the bundle is saved, onCreate
	 * treats the fetch as interrupted and loads the playlist with a zero age limit.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo nulls it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by differsFromLastHtml; when they are equal,
	 * onPrepareDialog skips the stream query and shows info without statistics. Saved and restored
	 * through the bundle.
	 */
	volatile String lastInfoHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; decides in onCreate
	 * between an asynchronous load and a direct build, and gates the save in onStop and the reload
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked after the service connects and after each adapter refresh, where it would start
	 * track 0; cleared once those paths act on it, and reset to false in onCreate.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows the spinner once it has found refreshItem.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item only for expandable playlists; when false onCreateOptionsMenu
	 * removes the item and refreshItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel;
	 * onPrepareDialog fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Local playlist. It may be a separate object from the service's playlist, so the two are
	 * compared with matches() rather than by reference.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy; most code null-checks
	 * it because the binding is asynchronous.
	 */
	private AudioService audioService;
	private MetadataTask metadataTask;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	/**
	 * -1 means the app-name string resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults used until applyToolbarTheme derives the accent and icon colors from the
	 * toolbar theme or the swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarIconColor = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * serviceBinding marks a bindService call already issued so onStart does not bind twice before
	 * the connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags decide which ringtone, notification, alarm and share entries
	 * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Pending ringtone-type action carried across permission prompts: the code is the context-menu
	 * group (1 ringtone, 2 notification, 3 alarm) and the type is the track index. -1 in both
	 * means nothing is pending; both are saved in the bundle so a prompt survives recreation.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Before Android M there is no runtime grant for writing system settings, so it reports true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending action, then asks the user whether to open the system screen for this
	 * app's write-settings grant. Only the OK button leaves the pending pair set, and the result
	 * returns to onActivityResult with code 50, which resumes the action if the grant was given.
	 * Cancel, back or any other button clears the pair.
	 */
	private void requestWriteSettingsThen(int reqCode, int item) {
		permissionRequestCode = reqCode;
		permissionRequestType = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;

						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.obvavik.shelat"));
							// Request code 50 is the value onActivityResult tests for.
							startActivityForResult(intent, 50);
							break;

						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}
	/**
	 * Last text given to setTrackTitle. It is compared with the no-track string to decide whether
	 * the service title should replace it, and it is saved in the bundle.
	 */
	private String statusText;
	/**
	 * Next visibility of the current-time label during blinking; the blinker flips it on every
	 * tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever
	 * comes first, service connection or adapter refresh with a bound service, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the shuffle
	 * icon, stores the mode under PLAYLIST_MODE and toasts a non-empty message. Because
	 * getShuffleMode reads that key first, the stored value governs from then on.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				// The local list is reshuffled before the service list is looked at, so the
				// comparison below sees the new order.
				playlist.shuffle();
			}
		}

		Playlist mPlaylist = null;
		if (audioService != null) {
			mPlaylist = audioService.getPlaylist();
		}
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When hasSameOrder reports that the service list already agrees with the
					// freshly shuffled local list, it is left alone; otherwise it is shuffled on
					// its own. Without a local playlist the service list is always shuffled.
					if (!mPlaylist.hasSameOrder(playlist)) {
						mPlaylist.shuffle();
					}
				} else {
					mPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously before the toast shows.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service first, then local playlist, icon, the REPEAT_MODE
	 * preference and an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Publishes a playlist carrying only id, source, modes and owner class as the manager's
	 * current one, then starts the manager's EXPAND action with the four track resource arrays and
	 * the JSON file name. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and
	 * both paths hide the refresh spinner shown at the end here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio107513.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio107513_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(Audio107513.this);
		builder.id = "Audio107513/playlist_76";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio107513_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio107513_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio107513_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio107513_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio107513_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio107513_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * per-activity getPreferences file that stores list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A null argument counts as unchanged, so a null URI never triggers a stream query.
	 */
	private boolean differsFromLastHtml(String htmlText) {
		return (htmlText != null && !htmlText.equals(lastInfoHtml));
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler, which was created
	 * with the activity and so runs it on the main thread's queue. The posted code builds the
	 * dialog fields from the item and optional stream statistics, then replaces progress dialog 3
	 * with info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String lineEnd = System.getProperty("line.separator");
				// Identity check against the shared empty instance. When statistics exist, the
				// stream's current song goes under the item title after a blank line, for example
				// "Station", line end, line end, "Song"; an empty song title leaves just the item
				// title.
				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
					trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
							item.title + lineEnd + lineEnd + trackInfo.getSongTitle() : item.title);

					StringBuilder sb = new StringBuilder();
					// A nonzero status picks the online label. Listener, peak, maximum and bitrate
					// lines follow, each separated by the platform line separator.
					sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
					sb.append(lineEnd).append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners));
					sb.append(lineEnd).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
					sb.append(lineEnd).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
					sb.append(lineEnd).append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
					trackInfoShoutcast = sb.toString();
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blanked here, so dialog 2 hides those rows
				// whenever it is filled through this method.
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

	/**
	 * maxAgeMillis is the maximum age in milliseconds of the saved file. The receiver answers
	 * PLAYLIST_NOT_LOADED by expanding from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asynchronous: the manager replies to PlaylistManagerReceiver with PLAYLIST_LOADED on
		// success.
		Intent intent = new Intent("com.obvavik.shelat.Audio107513.PlaylistManager.action.LOAD", null, this,
				Audio107513_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio107513_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Tints the shuffle button with the accent color while shuffling and with the toolbar icon
	 * color otherwise, resetting to the plain shuffle drawable for the sequential and unknown
	 * cases. Returns early when the layout has no such button.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib == null) {
			return;
		}

		int color = toolbarIconColor;
		switch (playlistMode) {
		case SHUFFLE:
			color = accentColor;
			break;

		case SEQUENTIAL:
			ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			break;

		default:
			ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable while the other modes show the plain repeat
	 * drawable; ONE_TRACK and ALL_TRACKS get the accent tint and OFF gets the toolbar icon tint,
	 * which the final setColorFilter applies.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv == null) {
			return;
		}

		int color = toolbarIconColor;
		switch (repeatMode) {
		case ONE_TRACK:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;

		case ALL_TRACKS:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;

		case OFF:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = toolbarIconColor;
			break;

		default:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Full refresh of the player controls from the service. When the service plays this screen's
	 * playlist, it sets the bar's max to the duration, fills position and time labels, restarts
	 * the one-second progress loop if playing and installs the seek listener. Otherwise it
	 * disables the bar, resets everything to the no-track state, stops blinking and redraws the
	 * list.
	 */
	private void updateSeekBarAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when none is shown yet or it reads no-track, so a
				// message already on screen, such as an error, is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// -1 means the service has no position yet; the bar and label then show zero.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				pos = audioService.getDuration();
				setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying()) {
					// Starts progressUpdater, which reposts itself every second while the service
					// keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
					// Only user drags seek the service. setProgress calls from the updater and
					// receivers arrive with fromUser false and must not loop back into seekTo; the
					// label is updated even when the service plays another playlist.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(position);
						}

						setCurrentTimeText(TimeFormatter.format(position));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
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
			stopBlinking();
			// Relies on recyclerView having been set in onCreate.
			final RecyclerView.Adapter ad = recyclerView.getAdapter();
			if (ad != null) {
				ad.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds the label on first use and caches it; onStop does not clear it, unlike titleView and
	 * seekBar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Paused playback blinks the current-time label.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the label visible after stopping, so a blink that ended on the invisible phase does
	 * not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the bar to 0 and the label to 0:00, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state and later checks.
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
	 * Most UI code relies on this check: it is true only with a bound service, a local playlist,
	 * and matches() pairing that playlist with the service's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Resolves a cache file name to a path through the cache service and tests that the file
	 * exists; false when the cache is unbound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. When the service has no playlist, or
		// its playlist is equal to the local one, the new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				Playlist.prepare();
				// A service playlist that differs from the local one is replaced only if it
				// matches the new list, and then the current track index is carried over.
				if (!asPlaylist.isEqualTo(playlist)) {
					if (!asPlaylist.matches(newPlaylist)) {
						// A service playlist that matches neither belongs to other content; it
						// stays in place.
						return;
					}
					int index = asPlaylist.getCurrentIndex();
					// If the service's index no longer points at the item it is playing, the item
					// is searched in the new list by identity and then by URI. For example,
					// service index 3 with the playing track now at row 5 of the new list gives
					// index 5.
					if (index == -1 || !AudioItem.areSame(asPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 or an out-of-range index leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Self-reposting one-second tick that moves the seek bar and current-time label. It stops
	 * rescheduling as soon as the service is no longer playing, and does nothing if the service or
	 * seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * -1 means no color was supplied: the accent then comes from the toolbar theme's primary text
	 * color, when that theme attribute resolves. The shuffle and repeat icon color is the theme's
	 * secondary text color derived from the accent; play, pause, previous, next, title and time
	 * labels take the accent itself.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			accentColor = color;
		}

		toolbarIconColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Picks up the service from the binder and refreshes the controls. If the service already
		// holds a non-empty playlist that matches the local one, the local field adopts the
		// service's object so both share one state; if the service has no playlist or an empty
		// one, the local playlist is handed over. Pending autoplay then runs, and the mode icons
		// are redrawn.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Assumes every binder from this connection is a ServiceBinder whose serviceRef yields
			// an AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndControls();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				if (asPlaylist != null && asPlaylist.size() != 0) {
					if (playlist.matches(asPlaylist)) {
						playlist = asPlaylist;
						audioService.startPosition = 0;
						// Autoresume is switched off whenever this screen takes over or adopts the
						// service's playlist.
						audioService.setAutoResume(false);
						final PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
						if (ad != null) {
							ad.setPlaylist(asPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent wins over the generic start at track
				// 0; both requests are cleared so the play happens only once.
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

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes here; audioService keeps its old reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Each time the binding connects, switches the cache service to audio_cache.dat and
		// requests a merge-and-delete of Audio107513_cache.dat.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio107513_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// metadataTask is dropped together with the cache binding.
			metadataTask = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart and unregistered in onStop, so it updates only a started screen.
		 * Each action branch returns after handling, and the TRACK_CHANGED action is accepted
		 * without any change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//ignores state changes, if it isn't playing this playlist

			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws on a null or unknown name, so every STATE_CHANGED
				// broadcast must carry a valid state.
				PlaybackState state = PlaybackState.valueOf(s);

				switch (state) {
				// Playing does a full refresh, which also restarts the progress loop.
				case Playing:
					updateSeekBarAndControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Preparing shows the service's title and the pause button and resets position to
				// zero before the duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped clears the title unless it already reads no-track, so a stopped screen
				// shows a blank title rather than a stale one.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so rows can reflect per-track
				// playback state.
				final RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
				return;
			}

			if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}

			// An empty or missing text becomes the no-track label; a non-empty one is blanked
			// while the service is stopped and a real title is on screen, matching the Stopped
			// branch.
			if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}

			if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// Service errors replace the title text; a missing message changes nothing.
			if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the playlist manager's replies. LOADED and EXPANDED both replace the local
		 * playlist with the manager's current one, reapply the current modes, sync the service and
		 * redraw; NOT_LOADED falls back to expansion, SAVED is ignored, and an expansion error
		 * only hides the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncPlayer;

			if ("com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is repointed at the new list only when it is bound and either has no
				// playlist or its playlist matches the old local one. For example, when another
				// screen's playlist is in the service, syncPlayer is false and that playback is
				// left alone.
				syncPlayer = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))) {
					syncPlayer = false;
				}
				// Modes are read before the playlist is replaced, so the new list keeps the
				// current modes rather than the ones stored with the file.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist asPlaylist = Audio107513_PlaylistManager.getCurrentPlaylist();
				if (asPlaylist != null) {
					playlist = asPlaylist;
					playlist.repeatMode = oldRepeatMode; //always set repeat mode from cache or service
					playlist.shuffleMode = oldShuffleMode; //always set shuffle mode from cache or service
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch writes the list back through a SAVE request.
					savePlaylistToService();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndControls();

					// A paused service on this playlist resumes the blinking time label after the
					// refresh.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()
								&& audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
				return;
			}

			if ("com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}

			if ("com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncPlayer = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))) {
					syncPlayer = false;
				}

				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist asPlaylist = Audio107513_PlaylistManager.getCurrentPlaylist();
				if (asPlaylist != null) {
					playlist = asPlaylist;
					playlist.repeatMode = oldRepeatMode; //always set repeat mode from cache or service
					playlist.shuffleMode = oldShuffleMode; //always set shuffle mode from cache or service
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager has no current playlist.
				hideRefreshAction();
				return;
			}

			if ("com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (s != null) {
					// PlaylistStatus.valueOf throws on an unknown status name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
				return;
			}

		}
	}

	/**
	 * If the menu already exists, the refresh item's action view becomes a progress view;
	 * otherwise progressWhenReady is set so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			showProgress = false;
		}
		progressWhenReady = showProgress;
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	// Brings the cache state of each track in line with the stored files and the player state.
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be assigned before execute, since doInBackground reads every service and the
		 * playlist through it.
		 */
		Audio107513 activity;

		/**
		 * Runs off the main thread and calls the cache and audio services from there. The return
		 * value says whether any cache state changed, so onPostExecute redraws the list at most
		 * once per run; the loops stop early once cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Object[] nothing) {
			boolean updateText = false;

			// Nothing can be reconciled without both a playlist and a bound cache service.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cs = activity.cacheService;
				}
				return false;
			}

			// Wi-Fi decides whether downloaded flags are kept; being online decides whether queued
			// downloads start.
			boolean wifi = NetworkState.isWifi();
			boolean autoDownload = NetworkState.isOnline();

			// With the service bound, this branch also marks the playing track and clears stale
			// playing or streaming marks on other tracks.
			if (activity.audioService != null) {
				boolean nowPlaying = activity.playlist.matches(
						activity.audioService.getPlaylist());
				// When the service plays another playlist, nowPlaying is false, which keeps every
				// track out of the play-state marking below.
				AudioItem current = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean playItem = item.isSameTrack(current);
					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A pinned entry loses its downloaded flag unless the device is on Wi-Fi
						// and its cached file exists.
						if (cacheItem.pinned) {
							if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.cacheService.setDownloaded(uri, false);
								updateText = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.setState(uri, CacheState.NONE);
							}
							updateText = true;
						}

						CacheState state = cacheItem.state;
						// QUEUED entries start downloading only while online, and only for
						// downloadable tracks that are not live streams.
						if (autoDownload && state == CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri);
							}
						} else if ((state == CacheState.PLAYING ||
								state == CacheState.STREAMING) && (!nowPlaying || !playItem)) {
							activity.cacheService.setState(uri, CacheState.STOPPED);
							updateText = true;
						}
					}

					// The track being played gets STREAMING or PLAYING from the service's live
					// state, or PAUSED; other service states leave its mark alone.
					if (nowPlaying && playItem) {
						AudioCacheService cs = activity.cacheService;

						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								cs.setState(uri, CacheState.STREAMING);
							} else {
								cs.setState(uri, CacheState.PLAYING);
							}
							updateText = true;
						} else if (activity.audioService.isPaused()) {
							cs.setState(uri, CacheState.PAUSED);
							updateText = true;
						}
					}
				}
			} else {
				// Without the service only the downloaded flags are reconciled, using the same
				// Wi-Fi and file rules; the continue statements skip entries that need no change,
				// so updateText is set only when something was written.
				final int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.pinned) {
							if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setDownloaded(uri, false);
						} else {
							if (cacheItem.state != CacheState.DOWNLOADED) {
								continue;
							}
							if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.setState(uri, CacheState.NONE);
							}
						}
						updateText = true;
					}
				}
			}

			return updateText;
		}

		/**
		 * Runs on the main thread; a cancelled task never redraws, and an unchanged cache causes
		 * no redraw.
		 */
		@Override
		protected final void onPostExecute(final Boolean updateText) {
			if (isCancelled()) {
				return;
			}

			if (updateText) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index, in this activity's own preferences;
	 * restoreListScrollPosition reads listIndex back. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePageState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int pos = firstVisible;
			if (firstVisible == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor ed = sharedPrefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The item id carries the track index; onCreateItemContextMenu adds groups 1 to 4 and 6. Any
	 * handled group returns true, while an unknown group or id -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int trackNum = item.getItemId();

		// the group id selects the action to take on the chosen track
		if (trackNum != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 share one path: with write-settings access they go straight to the
			// storage-permission step, otherwise they detour through the system settings screen
			// first and resume from onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, trackNum);
					} else {
						requestWriteSettingsThen(1, trackNum);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, trackNum);
					} else {
						requestWriteSettingsThen(2, trackNum);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, trackNum);
					} else {
						requestWriteSettingsThen(3, trackNum);
					}
				}
				break;

			// Shares the buildTrackLabel text as plain text; a missing playlist or item gets an
			// error toast instead of a share sheet.
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackNum);
						if (selected != null) {
							String toShare = buildTrackLabel(selected);
							if (toShare.length() == 0) {
								toShare = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
			// the actual info fetch.
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackNum);
					if (selected != null) {
						pendingItem = selected;
						showDialog(3);
					}
				}
				break;

			// Download-and-play: builds a PendingIntent that plays this track through the audio
			// service, carrying a load intent for the saved playlist file, and hands it to the
			// cache service to fire once the download is done. Live streams and non-downloadable
			// items are ignored.
			case 11: {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackNum);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String title = selected.title;
							intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNum);
							intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
									Audio107513_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
							}
							Intent loadIntent = Audio107513_PlaylistManager.loadIntent(this,
									"Audio107513_playlist.json");
							intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// Both PendingIntents get fresh IdGenerator request codes; since
							// extras are not part of intent matching, this keeps them from
							// resolving to an earlier PendingIntent with different extras.
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// A bound cache is called directly; otherwise the same request
								// goes to the cache service as a DOWNLOAD intent with AUTOPLAY set
								// and the play intent attached.
								if (cacheService != null) {
									cacheService.download(selected.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio107513");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

			// Download only, with the same direct-or-intent choice as group 11 but without
			// autoplay; live streams and non-downloadable items are ignored without a message.
			case 12: {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackNum);
						if (selected != null) {
							if (selected.isDownloadable()) {
								if (!selected.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(selected.uri);
									} else {
										intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
										intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}

			// Groups 14 and 15 both play the chosen track through playTrackAt.
			case 14:
			case 15:
				playTrackAt(trackNum);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio107513");
				break;

			// Deletes the track's download, directly when the cache is bound and through a DELETE
			// intent otherwise.
			case 19: {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackNum);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(selected.uri);
							} else  {
								intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					break;
				}

			// Cancelling needs a bound cache; there is no intent fallback, so without one the
			// selection does nothing.
			case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem selected = playlist.getItem(trackNum);
						if (selected != null) {
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				}

			// Pause, stop and restart (groups 16 to 18) act on playback only when the service
			// plays this playlist and the chosen row is its current track; for other rows 16 and
			// 17 do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean restart = playlist.matches(audioService.getPlaylist());
					if (restart) {
						restart &= playlist.isCurrentIndex(trackNum) ? true : false;
					}
					if (restart) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio107513.this,
								audioService.getClass());
						startService(intent);
					}
				}

				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean restart = playlist.matches(audioService.getPlaylist());
					if (restart) {
						restart &= playlist.isCurrentIndex(trackNum) ? true : false;
					}
					if (restart) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, Audio107513.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Restart seeks the playing track to zero and clears its saved cache progress. For any
			// other row only the saved progress is reset, which needs a bound cache, and the list
			// is redrawn only when something changed.
			case 18:
				boolean viewUpdate = false;
				if (audioService != null && playlist != null) {
					boolean restart = playlist.matches(audioService.getPlaylist());
					if (restart) {
						restart &= playlist.isCurrentIndex(trackNum) ? true : false;
					}
					if (restart) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackNum), 0);
						}
						viewUpdate = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackNum), 0);
							viewUpdate = true;
						}
					}
				}

				if (viewUpdate) {
					final RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URL
	 * when hasUrl reports one, falls back to the bare URI for an untitled track, and wraps the
	 * result in the listening_to string. For example, title "Song", artist "Band", no album and
	 * year "1999" give "Song (Band, 1999)"; a null track passes an empty string.
	 */
	private String buildTrackLabel(AudioItem track) {
		String toShare = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			String title = track.title;
			String author = track.artist;
			String composer = track.album;
			String copyright = track.year;
			boolean hasAuthor = (author != null && author.length() > 0);
			boolean hasComposer = (composer != null && composer.length() > 0);
			boolean hasCopyright = (copyright != null && copyright.length() > 0);
			if (hasAuthor || hasComposer || hasCopyright) {
				toShare = title + " (";
				if (hasAuthor) {
					toShare += author;
					if (hasComposer) {
						toShare += ", " + composer;
					}
					if (hasCopyright) {
						toShare += ", " + copyright;
					}
				} else if (hasComposer) {
					toShare += composer;
					if (hasCopyright) {
						toShare += ", " + copyright;
					}
				} else if (hasCopyright) {
					toShare += copyright;
				}
				toShare += ")";
			} else {
				toShare = title;
			}
			if (track.hasUrl()) {
				if (toShare.length() > 0) {
					toShare += " ";
				}
				toShare += track.uri;
			}
		} else if (track != null) {
			String uri = track.uri;
			if (uri != null && uri.length() > 0) {
				toShare = track.uri;
			}
		}
		return getString(R.string.listening_to, toShare);
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, starting from whatever
	 * blinkVisible holds.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Negative positions are ignored; any other position is played and logged as a Play event.
	 */
	@Override
	public final void onItemClick(int trackNum) {
		if (trackNum < 0) {
			return;
		}
		playTrackAt(trackNum);

		// add analytics
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio107513");
	}

	/**
	 * Sets the local current index, then, only when the adapter has an item at that position and
	 * the service is bound, hands the playlist to the service with start position 0 and starts its
	 * play action for that index. Without a bound service nothing starts playing.
	 */
	private void playTrackAt(int trackNo) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNo);
		}

		Intent intent = null;
		PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = ad != null ? ad.getItem(trackNo) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			intent = new Intent(audioService.getPlayAction(), null, Audio107513.this,
					audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNo);
			startService(intent);

			// Forces the title view to be looked up again on the next setTrackTitle call.
			titleView = null;
			// If the binding is gone, rebinds with the play intent and lets the connection
			// callback refresh the controls; otherwise refreshes them now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndControls();
			}
		}
	}

	/**
	 * Adds entries only for a valid index; the header falls back to a generic title when the item
	 * is null, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackNo) {
		if (playlist != null && playlist.isValidIndex(trackNo)) {
			AudioItem item = playlist.getItem(trackNo);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackNo, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, trackNo, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackNo, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio107513_activity_title);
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
	 * Order matters here. The transport controls are inflated from the stub and wired first, and
	 * the recycler must exist before any refreshPlaylistAdapter call. After state restore the
	 * playlist is loaded asynchronously when expandable, built at once from resources otherwise,
	 * or left to a load or expansion already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio107513_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its layout file.
			vs.setInflatedId(-1);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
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

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean showTrackInfo = false;
		autoPlayPending = false;

		if (savedInstanceState != null) {
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			permissionRequestType = savedInstanceState.getInt("PermissionRequestType", -1);
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was in progress when the old instance was saved makes the playlist load
			// use a zero age limit.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is taken only on first creation, so recreating after a rotation does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// The manager is idle for this playlist, so this instance decides how to obtain the
		// playlist.
		if (!Audio107513_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio107513_track_types, R.array.Audio107513_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// While a track info dialog is showing or pending the age limit is 0; otherwise
				// one day.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio107513/playlist_76";
				builder = builder.fromResources(this,
						R.array.Audio107513_track_files,
						R.array.Audio107513_track_titles,
						R.array.Audio107513_track_descriptions,
						R.array.Audio107513_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// Non-expandable resources are built synchronously and shown at once, with no
				// manager round trip.
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// A load or expansion is already running and its reply will arrive through
			// PlaylistManagerReceiver. On a fresh start the flags are computed here; on recreation
			// they came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio107513_track_types, R.array.Audio107513_track_files);
			}

			if (Audio107513_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dm = wm.getDefaultDisplay();
		if (dm != null) {
			displayRotation = dm.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});
			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog pd = new ProgressDialog(
					this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog so a
					// later request creates a fresh one; without a running task this listener does
					// nothing.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// When share is in the menu it is pinned to the toolbar with the share icon; otherwise the
		// item is removed.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is set only when the refresh action is wanted, and a spinner deferred by
		// showRefreshAction is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// finished marks items handled here; unhandled items go to the superclass.
		boolean finished = false;
		switch (item.getItemId()) {
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			finished = true;
			break;
		}

		case R.id.share: {
				// Prefers the service's now-playing text plus the current item's URL, even when
				// the service plays another playlist; without a service track it uses the local
				// current track, and as a last resort the app name.
				String toShare = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							toShare = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem selected = audioService.getCurrentItem();
					if (selected != null && selected.hasUrl()) {
						if (toShare.length() > 0) {
							toShare += " ";
						}
						toShare += selected.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						toShare = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (toShare.length() == 0) {
					toShare = getString(R.string.listening_to,
							AppUtils.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(sendIntent);
				finished = true;
				break;
			}

		// Repeat items need a local playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				finished = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				finished = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				finished = true;
			}
			break;

		case R.id.refresh: {
				// List position is saved before expanding so restoreListScrollPosition can return
				// to it after the new list arrives.
				savePageState();
				expandPlaylist();
				finished = true;
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio107513");
				break;
			}
		// The shuffle items leave finished false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio107513.this,
						audioService.getClass());
				startService(intent);
			}
			finished = true;
			break;
		}

		default:
			break;
		}

		if (finished) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the list position and playlist index on every pause.
		savePageState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it copies the stored fields into the views,
	 * hiding each heading, line and text trio whose value is empty. For 3 it starts the fetch that
	 * suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shout = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shout != null) {
					shout.setText(trackInfoShoutcast);
					shout.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shout != null) {
					shout.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so it applies after the view has been laid out with the
					// new text.
					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						sv.post(new Runnable() {

							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}

						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			break;

		case 3: {
			AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// Live streams are queried with StreamInfoTask2 only when their URI differs from
				// lastInfoHtml.
				if (pendingItem.type.isLiveStream()) {
					if (differsFromLastHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;

						FinalTrackInfoListener listener = new FinalTrackInfoListener(Audio107513.this, pendingItem);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[] { pendingItem.uri });
					} else {
						// page unchanged: show the track info without stream details
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = pendingItem;

					FinalTrackInfoCallback listener = new FinalTrackInfoCallback(Audio107513.this, pendingItem);

					// Bundled assets are read through a file descriptor; other tracks are queried
					// by URI with StreamInfoTask.
					if (pendingItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String s = pendingItem.uri;
							// The playlist folder prefixes the asset path; for example, folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								s = folder + "/" + s;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFromID3Task(this, pendingItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[] { pendingItem.uri });
					}
				}
			} else {
				// Without a pending item, for example after a cancel, an error task is posted
				// instead of a fetch.
				if (handler != null) {
					handler.post(new Audio107513TrackInfoErrorTask(this));
				}
			}
		}
		break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				ShuffleMode mode = getShuffleMode();
				int modeMenu = R.id.shuffle_mode_off;
				if (mode != ShuffleMode.SEQUENTIAL) {
					modeMenu = R.id.shuffle_mode_on;
				}
				item = sm.findItem(modeMenu);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				RepeatMode mode = getRepeatMode();
				int modeMenu = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					modeMenu = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeMenu = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = sm.findItem(modeMenu);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * mediaType is the context-menu group (1 to 3), reused as the permission request code, and id
	 * is the track index. Without storage permission it asks for it, first showing a rationale
	 * dialog when the platform advises one; the grant arrives in onRequestPermissionsResult. With
	 * permission it starts the set-ringtone flow at once and clears the pending pair.
	 */
	private void requestRingtonePermission(int mediaType, int id) {
		permissionRequestCode = mediaType;
		permissionRequestType = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			  if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				  showConfirmDialog(getString(R.string.file_save_permission_request),
						  new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  switch (which) {
						  case Dialog.BUTTON_NEGATIVE:
							  permissionRequestCode = -1;
							  permissionRequestType = -1;
							  break;

						  case Dialog.BUTTON_POSITIVE:
							  ActivityCompat.requestPermissions(Audio107513.this,
									  new String[] {
										  Manifest.permission.WRITE_EXTERNAL_STORAGE
									  }, permissionRequestCode);
							  break;

						  default:
							  permissionRequestCode = -1;
							  permissionRequestType = -1;
							  break;
						  }
					  }
				  }, new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialog) {
						  permissionRequestCode = -1;
						  permissionRequestType = -1;
					  }
				  });
			  } else {
				  ActivityCompat.requestPermissions(this,
						  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mediaType);
			  }
		} else {
			switch (permissionRequestCode) {
			case 1:
				startSetRingtone(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(id, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, with the track index taken from
	 * permissionRequestType. The pending pair is cleared afterwards in every case, including codes
	 * passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
		} else if (requestCode == 2) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
		} else if (requestCode == 3) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
		} else {
			// requestCode isn't for us
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}


	/**
	 * Takes a RingtoneManager type, not a menu group; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int mediaType) {
		int label;

		switch (mediaType) {
		case RingtoneManager.TYPE_ALARM:
			label = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			label = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + mediaType);
		}

		return getString(label);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid, non-live track, and the ringtone
	 * type also needs telephony. On success it sends the item, the playlist folder and the type to
	 * SetRingtoneService; each failure shows a toast naming the reason.
	 */
	private void startSetRingtone(int id, int mediaType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = null;
		if (playlist.isValidIndex(id)) {
			track = playlist.getItem(id);
		}

		if (track != null) {
			if (track.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
			} else {
				if (isTelephonyAvailable() || mediaType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", mediaType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For expandable playlists, re-reads the manager's stored status: EXPANDED triggers a fresh
	 * expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio107513_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is captured only while dialog 2 is showing; otherwise the last
	 * stored value is not rewritten.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		outState.putInt("PermissionRequestType", permissionRequestType);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Shows pause only while the service plays this playlist, and play otherwise, so exactly one
	 * of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds both services at most once per start. The audio service is bound with the START action
	 * and player type 0, and each receiver is registered only when absent, matching the nulling in
	 * onStop. The controls are then refreshed from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio107513.this,
					AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache binding shares the audio binding's guard, so onStop unbinds the two
			// together.
			bindService(new Intent(Audio107513.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
					"com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.obvavik.shelat.Audio107513.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBarAndControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds both services, unregisters the three receivers and drops the title
	 * and seek bar views so they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio107513_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToService();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the text color always goes to
	 * applyToolbarTheme, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The intent carries only the file name, so the local playlist is first published as the
	 * manager's current one for the SAVE request to read.
	 */
	private void savePlaylistToService() {
		Intent intent = new Intent("com.obvavik.shelat.Audio107513.PlaylistManager.action.SAVE", null, Audio107513.this,
				Audio107513_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio107513_playlist.json");
		Audio107513_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and passes later playlists to it, then restores the
	 * saved scroll row. With a bound service, the intent's autoplay track plays if the service is
	 * stopped, or paused on another playlist; a service paused on this playlist is left paused,
	 * and the request is dropped either way.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(Audio107513.this,
							Audio107513.this,
							Audio107513.this,
							playlist,
							R.layout.audio_list_row_audio107513));
		} else {
			final RecyclerView.Adapter ad = recyclerView.getAdapter();
			if (ad != null) {
				((PlaylistAdapter) ad).setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean restart = false;
				restart = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !restart)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean restart = false;
				restart = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !restart)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row stored by savePageState, row 0 when none is stored.
	 */
	private void restoreListScrollPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs == null) {
			return;
		}

		int pos = sharedPrefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * OK and Cancel share one listener, so callers switch on the button id passed to it.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder;
		builder = new android.support.v7.app.AlertDialog.Builder(Audio107513.this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Resumes the pending ringtone action once the settings grant is present; if the user came
	 * back without it, the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					requestRingtonePermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reuses a single Toast, so rapid mode changes replace the text instead of queueing messages.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and plays from its current index (0 without a
	 * playlist). Previous and next go through the service only when it plays this playlist;
	 * otherwise they just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, Audio107513.this,
						audioService.getClass());
				int trackNum = 0;
				if (playlist != null) {
					trackNum = playlist.getCurrentIndex();
				}
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNum);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio107513");
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Audio107513.this,
						audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio107513.this,
						audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, Audio107513.this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Audio107513.this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL turns shuffle on; any other mode turns it off.
			ShuffleMode mode = getShuffleMode();

			switch (mode) {
			case SEQUENTIAL:
				mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				break;

			default:
				mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				break;
			}

		} else if (id == R.id.indicator_repeat) {
			// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			RepeatMode mode = getRepeatMode();

			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				mode = RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Preferences come first; loadSavedRepeatMode defaults to OFF whenever the preference file
	 * exists, so the playlist and service fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode savedRepeatMode = loadSavedRepeatMode();

		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = RepeatMode.OFF;
			}
		}

		return savedRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode savedShuffleMode = loadSavedShuffleMode();

		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return savedShuffleMode;
	}

	/**
	 * RepeatMode.valueOf throws if the stored name no longer matches an enum constant.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			repeatMode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * Same as loadSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			shuffleMode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
