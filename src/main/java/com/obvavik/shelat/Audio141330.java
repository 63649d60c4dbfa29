/*
 * Shows an audio playlist in a RecyclerView above a row of player controls, and drives a separate
 * AudioService by starting it with action intents that carry a track index. The playlist is either
 * built at once from resource arrays, or, when it is expandable, loaded and expanded by
 * Audio141330_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the player. onStart binds the
 * player and cache services and registers three local receivers, and onStop undoes all of it, so
 * audioService and audioCacheService stay null until their connection callbacks run. Repeat and
 * shuffle modes live in shared preferences and take precedence over any mode a playlist carries.
 * Per-row context menus open a track-info dialog filled by background lookups, set ringtones after
 * the needed permissions, share text and control downloads.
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

public class Audio141330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Created in onCreate; saveListPosition and restoreListPosition use it to store and restore
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Title text for the track-info dialog (id 2), set by showTrackInfo or by the metadata
	 * callback in onPrepareDialog, and kept across recreation in the saved state.
	 */
	String trackInfoTitle;

	/**
	 * Artist text for the track-info dialog; an empty or null value makes onPrepareDialog hide the
	 * artist heading, rule and text together.
	 */
	String trackInfoArtist;

	/**
	 * URI of the last live stream whose info lookup came back empty; onPrepareDialog skips a new
	 * network lookup for that same URI and shows the empty info at once. Saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track-info dialog is meant to be open; the dialog's OK button and cancel
	 * clear it, onPrepareDialog only fills the dialog while it is set, and onCreate uses it to
	 * pick the playlist load age.
	 */
	boolean showingTrackInfo;

	private MetadataTask pendingInfoTask;

	/**
	 * The playlist the list shows; it is replaced by the player's own playlist object when the two
	 * match on connect, and by each playlist the manager loads or expands.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;

	/**
	 * Looked up afresh by every updateSeekBar call and set to null in onStop, which also makes
	 * progressUpdater stop touching it and stop reposting itself.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	/**
	 * Set to null by playTrack and onStop so the next setTrackTitle looks the view up again, and
	 * updateSeekBar treats a null value as a reason to replace the title with the now-playing
	 * text.
	 */
	private TextView trackTitleView;

	private TextView totalTimeView;

	/**
	 * The play and pause buttons take turns: updatePlayPauseButtons makes one visible and the
	 * other gone.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * A non-null receiver field means the receiver is registered; onStart registers each one only
	 * when its field is null and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set whenever bindService is called; onStop unbinds both service connections only when it is
	 * true, then clears it, so unbinding is never attempted without a bind.
	 */
	private boolean bindRequested;

	/**
	 * True from the player connection's onServiceConnected until onServiceDisconnected or onStop;
	 * playTrack binds again when it is false.
	 */
	private boolean serviceBound;

	/**
	 * Taken from the binder's serviceRef in the player connection callback; null before the first
	 * connection and after onDestroy, which is why nearly every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * Shared by all instances and created once in the static initializer; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	private static boolean enabled;

	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation;

	/**
	 * Color for the controls that show state as on; the indicators for shuffle and repeat switch
	 * between this and inactiveColor by mode.
	 */
	private int activeColor;

	private int inactiveColor;

	private int swatchColor;

	/**
	 * Whether the playlist comes through the playlist manager rather than straight from resources;
	 * it decides how onCreate gets the playlist, whether onStop saves it and whether onRestart
	 * reloads it. Kept in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none; the first of
	 * onServiceConnected and refreshAdapter to see both a playlist and a player consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack;

	/**
	 * When true, track 0 is started once a playlist and the player are both ready; onCreate sets
	 * it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * The refresh menu item, held so showRefreshItem and hideRefreshItem can swap its action view;
	 * null when the menu has not been built or the item was removed.
	 */
	private MenuItem refreshMenuItem;

	private boolean retainingConfig;

	/**
	 * Request code (1, 2 or 3) and playlist position of a pending set-sound request, held across
	 * the confirmation dialogs, the system permission request, the settings screen and recreation;
	 * -1 in both means nothing is pending.
	 */
	private int   permissionRequestCode;
	private int   permissionItemIndex;

	/**
	 * Item whose info is being fetched; saved as a parcelable so a recreated activity can finish
	 * the lookup, and cleared when the result is shown or the progress dialog is cancelled.
	 */
	AudioItem  pendingTrackItem;
	/**
	 * The running info lookup; cancelled with interruption by the progress dialog's cancel and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * kept in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is there.
	 */
	private boolean progressWhenReady;
	private PlayerType playerType;
	/**
	 * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; reset to 0 for each new track shown.
	 */
	int        trackInfoScrollY;
	private PlaylistCacheTask cacheTask;
	/**
	 * Last text passed to setTrackTitle; several places compare it with the no_track string to
	 * decide whether a new status may overwrite it.
	 */
	private String statusText;

	/**
	 * Flags that decide which context-menu entries are offered and whether a chosen entry acts;
	 * all start true in the constructor.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareButtonVisible;

	static {
		// Runs once when the class loads, so every instance shares the same checker.
		enabled = true;
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * String resource id of the app name, looked up in onCreate when still -1 and used for the
	 * fallback share text.
	 */
	int appNameResId;
	/**
	 * Bound cache service, null until cacheConnection connects; callers fall back to start-service
	 * intents when it is null.
	 */
	private AudioCacheService  audioCacheService;
	private boolean            cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Server status block for a live stream (online state, listener counts and bitrate), or empty
	 * for other tracks, which hides that section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoYear;

	/**
	 * Description of the selected item, shown at the bottom of the track-info dialog and the only
	 * part whose scroll position is restored.
	 */
	String trackInfoDescription;

	/**
	 * View inflated once when dialog 2 is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Self-reposting task that moves the seek bar and current-time label once a second while the
	 * player is playing.
	 */
	private Runnable progressUpdater;

	/**
	 * A single reused toast, so a new message replaces the text of the last one instead of
	 * queueing behind it.
	 */
	private Toast toast;

	/**
	 * Toggles the current-time label on and off while playback is paused; started by the paused
	 * state and stopped by hideTimeBlink and onDestroy.
	 */
	private Blinker blinkTimer;
	/**
	 * Visibility to apply on the next blink tick; each tick flips it, so the label alternates
	 * between shown and hidden.
	 */
	private boolean timeVisible;
	/**
	 * Bound to the looper of the thread that constructs the activity, which for an activity is the
	 * main thread, so posted runnables may touch views.
	 */
	private final Handler handler;

	/**
	 * Sets every -1 sentinel used elsewhere (no app name resolved, no pending permission, no known
	 * rotation, no auto-play track) and a fixed starting color for both color fields until
	 * applyToolbarColors runs.
	 */
	public Audio141330() {
		this.appNameResId = -1;
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareButtonVisible = true;
		this.timeVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Blinks the current time while playback is paused.
		this.blinkTimer = new Blinker(new Runnable() {
			// Each tick applies the stored visibility and then flips it, so successive ticks hide
			// and show the label in turn; nothing happens until the label has been looked up.
			@Override
			public final void run() {
				if (Audio141330.this.currentTimeView != null) {
					Audio141330.this.currentTimeView.setVisibility(Audio141330.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
					Audio141330.this.timeVisible = (!Audio141330.this.timeVisible);
				}
			}
		});
		// Reads the player's position and, while it is still playing, posts itself again after
		// 1000 ms on the seek bar, so the loop ends on its own when playback stops or when onStop
		// clears seekBar.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio141330.this.audioService != null) {
					if (Audio141330.this.seekBar != null) {
						final int position = Audio141330.this.audioService.getPosition();
						// A position of -1 means the player has none, so the label falls back to
						// "0:00" rather than formatting -1.
						if (position != -1) {
							Audio141330.this.seekBar.setProgress(position);
							Audio141330.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							Audio141330.this.seekBar.setProgress(position);
							Audio141330.this.setCurrentTimeText("0:00");
						}
						if (Audio141330.this.audioService.isPlaying()) {
							Audio141330.this.seekBar.postDelayed(Audio141330.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the "listening to" text for an item. With a title it appends whichever of artist,
	 * album and year are present in brackets, comma separated, then the URI after a space when
	 * hasUrl is true; for example title "Song", artist "A" and year "2001" give "Song (A, 2001)".
	 * Without a title the bare URI is used, and with neither the format string gets "". A null
	 * item also gives the format string with "".
	 */
	private String describeTrack(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			s = audioItem.title;
			if (s == null || s.length() <= 0) {
				s = audioItem.uri;
				if (s == null || s.length() <= 0) {
					return getString(R.string.listening_to, "");
				}
				else {
					s = audioItem.uri;
				}
			}
			else {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = s + " (";
					if (hasArtist) {
						s = details + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (!hasAlbum) {
						// Reached only when neither artist nor album is present, so the year alone
						// fills the brackets, as in "Song (2001)".
						s = details;
						if (hasYear) {
							s = details + year;
						}
					}
					else {
						s = details + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					s += ")";
				}
				if (audioItem.hasUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
			}
			return getString(R.string.listening_to, s);
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when there is no telephony service or the phone type is anything but PHONE_TYPE_NONE,
	 * so only devices that report no phone radio count as false; the ringtone menu entry and
	 * ringtone setting depend on it.
	 */
	private boolean isCellular() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the cache service for the file's full path; with no bound service or no file name the
	 * answer is false.
	 */
	private boolean cachedFileExists(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * A negative position, such as a row with no adapter position, is ignored; any other position
	 * plays that track and logs a play event.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio141330");
	}

	/**
	 * A null URI never counts as different, so a live stream with a null URI never starts a stream
	 * lookup.
	 */
	private boolean isDifferentFromLastBad(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * A color of -1 means derive the text color from the toolbar theme; if no theme is set the
	 * previous activeColor stays. The inactive color is the theme's secondary text color, with
	 * activeColor passed as its fallback. Shuffle and repeat indicators get the inactive color and
	 * every other control the active one, until the icon updaters recolor the indicators by mode.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.activeColor = color;
			}
		}
		else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}
		final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.activeColor);
		}
		final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Looks the label up only once and does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Private preferences file that holds the repeat and shuffle modes, separate from the file
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins: loadRepeatMode returns OFF by default whenever the preferences
	 * exist, so the playlist and player fallbacks only apply when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same scheme as the repeat mode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Moves the playlist's current index first, so the playlist the player receives already points
	 * at the chosen track. The adapter's item at the position checks that the row exists; with no
	 * adapter or no item nothing is sent to the player. The play intent carries the index and the
	 * player's own play action. If the player is not bound it binds again with the same intent and
	 * returns, leaving the seek-bar update to the connection callback.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem == null) {
			return;
		}
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Brings the cache states of the playlist items in line with the player and the stored files.
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before the task runs, since every read in doInBackground goes through it.
		 */
		Audio141330 activity;

		/**
		 * Returns whether any cache state changed. With a bound player it also marks the player's
		 * current item PLAYING, STREAMING or PAUSED and moves any other PLAYING or STREAMING item
		 * to STOPPED; without one it only rechecks downloaded files. Pinned items whose file is
		 * missing, or that are seen off Wi-Fi, lose their downloaded flag; unpinned DOWNLOADED
		 * items are confirmed or reset to NONE. Cancellation is checked before each item.
		 */
		@Override
		protected final Object doInBackground(final Object... params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				// A stored file counts as usable only on Wi-Fi, while queued downloads may start
				// on any connection.
				final boolean cacheUsable = NetworkState.isWifi();
				final boolean canDownload = NetworkState.isOnline();
				if (this.activity.audioService != null) {
					final boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the player holds another playlist, an empty item stands in as current,
					// and the playingThis checks below keep any item from being treated as
					// current.
					final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem audioItem = this.activity.playlist.getItem(j);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.isSameTrack(current);
							if (this.activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading only when the device is online
								// and the item is downloadable and not a live stream.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									// For example, an item left PLAYING from an earlier track, or
									// one whose playlist is no longer the player's, becomes
									// STOPPED.
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent) {
								final CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// When the player is neither playing nor paused, the current
									// item keeps its cache state.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player, only the downloaded state of each cached item is
					// rechecked.
					final int count = this.activity.playlist.size();
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem audioItem = this.activity.playlist.getItem(j);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one state changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the item is not a live stream and, for type 1, that the device has a phone
	 * radio; each failure shows a long toast and stops. On success SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtone(final int position, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(position)) {
				audioItem = this.playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
					return;
				}
				if (!this.isCellular() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
				return;
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps type 1 to the ringtone name, 2 to the notification sound name and 4 to the alarm sound
	 * name; any other value, for example 3, throws IllegalArgumentException, which is why callers
	 * translate request code 3 to type 4 first.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int stringId = 0;
		chooseName: {
			switch (ringtoneType) {
				default: {
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
				}
				case 2: {
					stringId = R.string.notification_sound;
					break;
				}
				case 4: {
					stringId = R.string.alarm_sound;
					break chooseName;
				}
				case 1: {
					stringId = R.string.ringtone;
					break chooseName;
				}
			}
		}
		return this.getString(stringId);
	}

	/**
	 * Applies the mode to the player and the activity's playlist, updates the indicator and stores
	 * the name with a synchronous commit, so later getRepeatMode calls read it back. A toast
	 * follows only for non-empty text, so the menu path, which passes null, is silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s == null || s.length() <= 0) {
			return;
		}
		this.showToast(s);
	}

	/**
	 * Shuffles the activity's playlist when the mode becomes SHUFFLE. The player's playlist gets
	 * the same mode, but is shuffled only when hasSameOrder says its order differs from the
	 * activity's playlist, so a playlist object the two share, as after onServiceConnected adopts
	 * the player's, is not shuffled twice. Then the icon is updated and the mode stored as in
	 * setRepeatMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s == null || s.length() <= 0) {
			return;
		}
		this.showToast(s);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
	 * mode show the shuffle drawable with inactiveColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int colorFilter = 0;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = this.inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorFilter = this.activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and unknown modes show the repeat drawable in inactiveColor; ALL_TRACKS shows the same
	 * drawable in activeColor, and ONE_TRACK shows the repeat-one drawable in activeColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter = 0;
			switch (repeatMode) {
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = this.inactiveColor;
					imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
					return;
				}
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = this.inactiveColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = this.activeColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = this.activeColor;
					break;
				}
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands the loaded playlist to the player, keeping the position of the track that is playing.
	private void setPlaylistIfChanged(final Playlist newPlaylist) {
		// Does nothing without a player or a new playlist. When the player's playlist is neither
		// equal to the activity's playlist nor a match for the new one, it returns and the player
		// keeps what it has. Otherwise the playing track's index is carried over: the player's
		// index when it still names the playing item, else a search of the new playlist by item
		// and then by URI. The playback state is copied before the new playlist goes to the
		// player.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Dispatches on the view id. Play hands the activity's playlist to the player and starts it at
	 * the playlist's current index, or 0 without a playlist. Pause and stop are forwarded only
	 * when a player is bound. Previous and next go to the player when it holds this playlist;
	 * otherwise they only move the list's current index and redraw.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		Intent intent = null;
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackIndex;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				}
				else {
					trackIndex = 0;
				}
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio141330");
			}
			return;
		}
		if (id == R.id.pause) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, confirming the new state with a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			return;
		}
		else {
			if (id != R.id.indicator_repeat) {
				return;
			}
			// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
			// with its toast; any other mode leaves things unchanged.
			switch (this.getRepeatMode()) {
				default: {
					return;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					return;
				}
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					return;
				}
			}
		}
	}

	/**
	 * True only when a player is bound and its playlist matches the activity's playlist; the
	 * controls, receivers and seek bar use it to ignore playback of another playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, the stored modes and this class
	 * name, then passes the resource array ids so the manager fills it and saves it afterwards.
	 * The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.obvavik.shelat.Audio141330.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio141330_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio141330/playlist_0";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio141330_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141330_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141330_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141330_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141330_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio141330_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	/**
	 * Empty or null text shows nothing; otherwise the one reused toast gets the new text.
	 */
	private void showToast(final String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * Request codes 1, 2 and 3 become sound types 1, 2 and 4; only a first result of granted goes
	 * on to set the sound. The pending code and index are cleared afterwards in every case,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array means the request was interrupted. Any outcome other than
				// a grant leaves the sound unchanged.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.permissionItemIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.permissionItemIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.permissionItemIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Stores the code and index so the asynchronous dialog and permission request can find them.
	 * With storage permission already granted the sound is set at once and the pending values are
	 * cleared. When a rationale is due, a confirmation dialog comes first; otherwise the system
	 * request goes out directly. In both of those cases the method returns early so the values
	 * survive until onRequestPermissionsResult.
	 */
	private void requestSetSound(final int permissionRequestCode, final int permissionItemIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionItemIndex = permissionItemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Only the positive button goes on to the permission request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio141330.this.permissionRequestCode = -1;
								Audio141330.this.permissionItemIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio141330.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio141330.this.permissionRequestCode);
								return;
							}
							default: {
								Audio141330.this.permissionRequestCode = -1;
								Audio141330.this.permissionItemIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio141330.this.permissionRequestCode = -1;
						Audio141330.this.permissionItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
			return;
		}
		else {
			switch (permissionRequestCode) {
				case 1: {
					this.startSetRingtone(permissionItemIndex, 1);
					break;
				}
				case 2: {
					this.startSetRingtone(permissionItemIndex, 2);
					break;
				}
				case 3: {
					this.startSetRingtone(permissionItemIndex, 4);
					break;
				}
				default: {
					break;
				}
			}
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Request code 50 is the one requestSettingsPermission uses for the write-settings screen. If
	 * writing settings is now allowed and a request is still pending, it continues with
	 * requestSetSound, which may still ask for storage permission; otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (!this.canWriteSettings()) {
				this.permissionRequestCode = -1;
				this.permissionItemIndex = -1;
			}
			else {
				if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
					this.requestSetSound(this.permissionRequestCode, this.permissionItemIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant; dismissing
	 * by other means goes to the cancel listener.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * since the intent only carries the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.obvavik.shelat.Audio141330.PlaylistManager.action.SAVE", null, this, Audio141330_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio141330_playlist.json");
		Audio141330_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Remembers the text in statusText even when the layout has no title view, so later checks
	 * still see it.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * The pause button shows only while playing and while the player holds this playlist;
	 * otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows info for a live stream. It clears the task and pending item, then posts to the handler
	 * so the dialog calls run on the main thread whichever thread delivered the result. An empty
	 * result shows only the item title; otherwise the song title follows after a blank line and
	 * the status block lists online state, listeners, peak, maximum and bitrate. Artist, album and
	 * year are cleared so their rows stay hidden.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio141330.this.removeDialog(3);
					String s;
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						Audio141330.this.trackInfoTitle = audioItem.title;
						s = "";
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							Audio141330.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else {
							Audio141330.this.trackInfoTitle = audioItem.title;
						}
						s = Audio141330.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio141330.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + lineSeparator + Audio141330.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + lineSeparator + Audio141330.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + lineSeparator + Audio141330.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
					}
					Audio141330.this.trackInfoShoutcast = s;
					Audio141330.this.trackInfoArtist = "";
					Audio141330.this.trackInfoAlbum = "";
					Audio141330.this.trackInfoYear = "";
					Audio141330.this.trackInfoDescription = audioItem.description;
					Audio141330.this.trackInfoScrollY = 0;
					Audio141330.this.showingTrackInfo = true;
					Audio141330.this.showDialog(2);
					Audio141330.this.isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the playlist position and the group id selects the action, as set up in
	 * onCreateItemContextMenu; an id of -1 goes to the superclass. Every handled group returns
	 * true even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only records the item and opens progress dialog 3; the lookup itself starts in
			// onPrepareDialog.
			case 6: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;
			}
			// Groups 1 to 3 double as permission request codes; when writing settings is not yet
			// allowed, the settings screen is offered first and onActivityResult resumes the
			// request.
			case 1: {
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSetSound(1, itemId);
					}
					else {
						this.requestSettingsPermission(1, itemId);
					}
				}
				return true;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSetSound(2, itemId);
					}
					else {
						this.requestSettingsPermission(2, itemId);
					}
				}
				return true;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestSetSound(3, itemId);
					}
					else {
						this.requestSettingsPermission(3, itemId);
					}
				}
				return true;
			}
			// Shares the described track as plain text, falling back to the app name when the
			// description is empty.
			case 4: {
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String s = this.describeTrack(audioItem);
							if (s.length() == 0) {
								s = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appNameResId) });
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", s);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				return true;
			}
			// Downloads a non-live, downloadable item and passes a pending play intent with it, so
			// playback of that position can start once the download is done. Each pending intent
			// gets its own IdGenerator request code so the system does not treat the two as the
			// same pending intent.
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio141330_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						final Intent loadIntent = Audio141330_PlaylistManager.createLoadIntent(this, "Audio141330_playlist.json");
						// The nested pending intent asks the playlist manager to load the saved
						// playlist file, so the player can get this playlist back when it is
						// started from the download.
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; without one the same request
						// goes through a start-service intent.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							final Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(downloadIntent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio141330");
					}
				}
				return true;
			}
			// Download only, without autoplay, for non-live downloadable items.
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							final Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						else {
							this.audioCacheService.download(audioItem.uri);
						}
					}
				}
				return true;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			// Both groups play the chosen position and log a play event.
			case 14:
			case 15: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio141330");
				return true;
			}
			// Pauses only when the row is the current track of the playlist the player holds;
			// startPosition and auto-resume are reset first.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			// Restarts a track from zero. For the player's current track it seeks to 0 and resets
			// the stored progress; for any other row it only resets the stored progress, and only
			// when a cache service is bound. The list redraws when either happened.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the downloaded file for the item, through the bound cache service or a
			// start-service intent.
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.audioCacheService == null) {
							final Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
						else {
							this.audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Stores the pending request, then asks the user; the positive button opens the system
	 * write-settings screen for this package with request code 50, and any other outcome clears
	 * the pending request.
	 */
	private void requestSettingsPermission(final int permissionRequestCode, final int permissionItemIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionItemIndex = permissionItemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio141330.this.permissionRequestCode = -1;
						Audio141330.this.permissionItemIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						Audio141330.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio141330.this.permissionRequestCode = -1;
						Audio141330.this.permissionItemIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio141330.this.permissionRequestCode = -1;
				Audio141330.this.permissionItemIndex = -1;
			}
		});
	}

	/**
	 * Inflates the controls and wires them to onClick, restores the saved state, then gets a
	 * playlist. When the manager is not busy, an expandable playlist is loaded through the manager
	 * and a fixed one is built straight from the resource arrays and shown at once. When the
	 * manager is already loading, the activity waits for its broadcast and only restores the
	 * refresh spinner if it is expanding. Theme colors are applied last, after the controls exist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio141330_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated layout with its own id, which
			// onToolbarSwatchReady later looks up.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			permissionItemIndex = savedInstanceState.getInt("PermissionItemIndex", -1);
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play request is honored only on a fresh start; a recreated activity gets -1
			// so the track is not started again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Audio141330_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio141330_track_types, R.array.Audio141330_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// For example, a fresh start asks for a saved playlist at most a day old, while
				// restoring the track-info dialog passes a max age of 0.
				this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio141330/playlist_0";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio141330_track_files, R.array.Audio141330_track_titles, R.array.Audio141330_track_descriptions, R.array.Audio141330_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is loading, both the refresh flag and the
				// expandable flag take the value from the resources.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio141330_track_types, R.array.Audio141330_track_files);
			}
			if (Audio141330_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// Makes the volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		this.applyToolbarColors(-1);
	}

	/**
	 * Id 3 is the indeterminate progress dialog for an info lookup; cancelling it cancels the
	 * running task and removes the dialog so a fresh one is built next time. Id 2 is the
	 * track-info dialog, whose inflated view is kept for onPrepareDialog; OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio141330.this.trackInfoTask != null) {
							Audio141330.this.trackInfoTask.cancel(true);
							Audio141330.this.trackInfoTask = null;
							Audio141330.this.pendingTrackItem = null;
							Audio141330.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio141330.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio141330.this.showingTrackInfo = false;
					}
				}).create();
			}
		}
	}

	/**
	 * For id 2 each section (artist, album, year, server status, description) shows heading, rule
	 * and text only when its string is non-empty, and the description restores the saved scroll
	 * after layout. For id 3 the lookup starts: live streams use StreamInfoTask2, assets
	 * AssetInfoTask and everything else StreamInfoTask. Without a pending item the dialog closes
	 * with a toast.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					}
					else {
						titleView.setText(R.string.track_has_no_title);
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio141330.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream that came back empty last time is not asked again; its empty info
					// is shown right away.
					if (this.isDifferentFromLastBad(item.uri)) {
						this.pendingTrackItem = item;
						final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
							@Override
							public final void onDownloaded(final TrackInfo2 trackInfo) {
								if (trackInfo == TrackInfo2.empty()) {
									// An empty result records this URI as the last one that failed.
									Audio141330.this.lastBadHtml = item.uri;
								}
								Audio141330.this.showTrackInfo(item, trackInfo);
							}
						};
						final StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingTrackItem = item;
				final TrackInfoCallback metadataListener = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(final TrackInfo metadata) {
						Audio141330.this.trackInfoTask = null;
						Audio141330.this.pendingTrackItem = null;
						Audio141330.this.removeDialog(3);
						// A missing or empty metadata title falls back to the item's own title;
						// without metadata the artist, album and year are empty, which hides those
						// rows.
						Audio141330.this.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
						Audio141330.this.trackInfoArtist = metadata != null ? metadata.artist : "";
						Audio141330.this.trackInfoAlbum = metadata != null ? metadata.album : "";
						Audio141330.this.trackInfoYear = metadata != null ? metadata.year : "";
						Audio141330.this.trackInfoShoutcast = "";
						Audio141330.this.trackInfoDescription = item.description;
						Audio141330.this.trackInfoScrollY = 0;
						Audio141330.this.showingTrackInfo = true;
						Audio141330.this.showDialog(2);
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.trackInfoTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset paths get the playlist folder as prefix when it is set; for
						// example folder "audio" and URI "a.mp3" give "audio/a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException exception) {
						// When the asset cannot be opened, the dialog still appears with the item
						// title and description only.
						exception.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio141330.this.removeDialog(3);
									Audio141330.this.trackInfoTitle = item.title;
									Audio141330.this.trackInfoArtist = "";
									Audio141330.this.trackInfoAlbum = "";
									Audio141330.this.trackInfoYear = "";
									Audio141330.this.trackInfoShoutcast = "";
									Audio141330.this.trackInfoDescription = item.description;
									Audio141330.this.trackInfoScrollY = 0;
									Audio141330.this.showingTrackInfo = true;
									Audio141330.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				final StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
				this.trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { item.uri });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio141330.this.removeDialog(3);
						Toast.makeText(Audio141330.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Pins the share item to the action bar when it is visible and keeps the refresh item only
	 * when the playlist can be refreshed, replaying a spinner request that came before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareButtonVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshItem();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Refresh saves the list position and expands the playlist again. Share prefers the player's
	 * now-playing text, unless it is empty or the no_track string, plus the current item's URL;
	 * without a player track it describes the playlist's current item, and with nothing at all it
	 * falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio141330");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String s = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					s = this.describeTrack(this.playlist.getCurrentItem());
				}
				final String shareText;
				if (s.length() == 0) {
					shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.appNameResId) });
				}
				else {
					shareText = s;
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Stores the first visible row, the playback state and the current track on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status triggers another expansion and a
	 * SAVED status reloads the saved file with a max age of a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio141330_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uses the same keys onCreate reads back; the dialog scroll is read from the live view only
	 * while the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PermissionItemIndex", permissionItemIndex);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player, with a START action and player type 0, and the cache service, guarded by
	 * bindRequested so repeated starts do not bind twice. Registers the three local receivers if
	 * they are not registered yet, then refreshes the seek bar, which shows the no-track state
	 * until the player connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		this.updateSeekBar();
	}

	/**
	 * The manager gets the playlist file name and the largest age in milliseconds it should accept
	 * for a saved copy.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent intent = new Intent("com.obvavik.shelat.Audio141330.PlaylistManager.action.LOAD", null, this, Audio141330_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio141330_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds both services, unregisters every receiver and drops the cached seek bar and title
	 * views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio141330_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch of -1 leaves the controls' background as it was; the text color goes to
	 * applyToolbarColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the shared checker with "material" as its argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, read from the resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio141330_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Stops the blinker so it stops changing the time label, cancels any info lookup and drops the
	 * player reference before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		blinkTimer.stop();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Each entry's group is its action and its item id is the row position, which
	 * onContextItemSelected reads back. The info entry appears only when the row has an item, and
	 * the ringtone entry only on devices that report a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.isCellular()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; repeat modes
	 * other than ONE_TRACK and ALL_TRACKS check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				switch (this.getRepeatMode()) {
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles the manager's results. A loaded playlist, or one not found and therefore expanded,
	 * replaces the activity's playlist and gets the stored modes. It is then passed to the player,
	 * shown and, for a loaded one, saved again. An expanded result also hides the spinner, and an
	 * ERROR broadcast whose status is ERROR_EXPANDING hides it too.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so it compares the player's playlist
				// with the old one: the player is updated only when it had none or held this
				// screen's playlist.
				final boolean updateService = Audio141330.this.audioService != null && (Audio141330.this.audioService.getPlaylist() == null || Audio141330.this.audioService.getPlaylist().matches(Audio141330.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio141330.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio141330.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio141330_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio141330.this.playlist = loadedPlaylist;
					Audio141330.this.playlist.repeatMode = repeatMode;
					Audio141330.this.playlist.shuffleMode = shuffleMode;
					Audio141330.this.setPlaylistIfChanged(Audio141330.this.playlist);
					Audio141330.this.refreshAdapter();
					Audio141330.this.updateShuffleIcon(Audio141330.this.getShuffleMode());
					Audio141330.this.updateRepeatIcon(Audio141330.this.getRepeatMode());
					Audio141330.this.savePlaylist();
					if (updateService) {
						Audio141330.this.audioService.setPlaylist(Audio141330.this.playlist);
						Audio141330.this.audioService.startPosition = 0;
					}
					Audio141330.this.updateSeekBar();
					// A paused player on this playlist starts the time label blinking again, as
					// the state broadcast would.
					if (Audio141330.this.audioService != null && Audio141330.this.isPlayingCurrentPlaylist() && Audio141330.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio141330.this.blinkTimer != null) {
							Audio141330.this.blinkTimer.start();
						}
					}
				}
				return;
			}
			if ("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio141330.this.expandPlaylist();
				return;
			}
			if ("com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = Audio141330.this.audioService != null && (Audio141330.this.audioService.getPlaylist() == null || Audio141330.this.audioService.getPlaylist().matches(Audio141330.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio141330.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio141330.this.getShuffleMode();
				final Playlist expandedPlaylist = Audio141330_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio141330.this.playlist = expandedPlaylist;
					Audio141330.this.playlist.repeatMode = repeatMode;
					Audio141330.this.playlist.shuffleMode = shuffleMode;
					Audio141330.this.setPlaylistIfChanged(Audio141330.this.playlist);
					Audio141330.this.refreshAdapter();
					Audio141330.this.updateShuffleIcon(Audio141330.this.getShuffleMode());
					Audio141330.this.updateRepeatIcon(Audio141330.this.getRepeatMode());
					if (updateService) {
						Audio141330.this.audioService.setPlaylist(Audio141330.this.playlist);
						Audio141330.this.audioService.startPosition = 0;
					}
				}
				Audio141330.this.hideRefreshItem();
				return;
			}
			if (!"com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					if (PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
						Audio141330.this.hideRefreshItem();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if (!"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Ignores every broadcast while the player is on another playlist. A state change updates the
	 * title, buttons, seek bar and blinking and then redraws the list; a position change moves the
	 * seek bar; a text change sets the title; an error shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio141330.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the player must always
				// send a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
						if (Audio141330.this.audioService != null) {
							Audio141330.this.setTrackTitle(Audio141330.this.audioService.getNowPlayingText());
						}
						Audio141330.this.updatePlayPauseButtons(true);
						Audio141330.this.hideTimeBlink();
						if (Audio141330.this.seekBar != null) {
							Audio141330.this.seekBar.setProgress(0);
						}
						Audio141330.this.setCurrentTimeText("0:00");
						break;
					}
					// On stop the seek bar goes to zero and the title is cleared, except when it
					// already shows the no_track string.
					case Stopped: {
						Audio141330.this.resetSeekBar();
						Audio141330.this.updatePlayPauseButtons(false);
						Audio141330.this.hideTimeBlink();
						if (Audio141330.this.statusText != null && !Audio141330.this.statusText.equals(Audio141330.this.getString(R.string.no_track))) {
							Audio141330.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio141330.this.updateSeekBar();
						Audio141330.this.updatePlayPauseButtons(true);
						Audio141330.this.hideTimeBlink();
						break;
					}
					case Paused: {
						Audio141330.this.updatePlayPauseButtons(false);
						if (Audio141330.this.blinkTimer != null) {
							Audio141330.this.blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				final RecyclerView.Adapter adapter = Audio141330.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio141330.this.seekBar != null) {
					final int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					Audio141330.this.seekBar.setProgress(position);
					Audio141330.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				if (s != null && s.length() != 0) {
					// While the player is stopped, new text clears the title instead, unless the
					// title already shows no_track; empty or null text shows no_track.
					if (Audio141330.this.audioService != null && Audio141330.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio141330.this.statusText != null && !Audio141330.this.statusText.equals(Audio141330.this.getString(R.string.no_track))) {
						s = "";
					}
				}
				else {
					s = Audio141330.this.getString(R.string.no_track);
				}
				Audio141330.this.setTrackTitle(s);
				return;
			}
			if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio141330.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if needed, then zeroes it and the time label.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void restoreListPosition() {
		// getPreferences(Context.MODE_PRIVATE) is this activity's private file, separate from the file used for the
		// repeat and shuffle modes.
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A list with no fully visible row saves 0. The playback state and current track are stored
	 * only when a playlist exists, and the commit is synchronous.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist; then restores the saved scroll. With a playlist and a
	 * player present it runs a pending auto-play.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio141330));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		if (this.playlist == null || this.audioService == null) {
			return;
		}
		if (this.autoPlayTrack >= 0) {
			final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
			// Auto-play never interrupts: it starts only when the player is stopped, or paused on
			// another playlist. The requested track is consumed either way.
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		}
		else {
			if (!this.autoPlayPending) {
				return;
			}
			final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(0);
			}
		}
		this.autoPlayPending = false;
	}

	/**
	 * Without a menu item yet, it only records the request so onCreateOptionsMenu can show the
	 * spinner later.
	 */
	private void showRefreshItem() {
		boolean progressWhenReady;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
		this.progressWhenReady = progressWhenReady;
	}

	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * With the player on this playlist it enables the bar, sets the maximum to the duration and
	 * shows position and total, using "0:00" for -1 values. It sets the title when none is shown,
	 * starts the once-a-second updater while playing and attaches the seek listener. Otherwise it
	 * shows the no-track state and redraws the list.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The now-playing text replaces the title only when no title view is cached yet or
				// the title is missing or shows no_track, so an error message stays.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				final int duration = this.audioService.getDuration();
				if (duration != -1) {
					this.setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					this.setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only drags by the user seek, and only in the player's current playlist;
					// progress set by code is ignored here.
					if (fromUser && Audio141330.this.audioService != null) {
						if (Audio141330.this.isPlayingCurrentPlaylist()) {
							Audio141330.this.audioService.seekTo(progress);
						}
						Audio141330.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
			return;
		}
		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		this.updatePlayPauseButtons(false);
		this.setCurrentTimeText("0:00");
		this.setTotalTimeText("0:00");
		this.setTrackTitle(this.getString(R.string.no_track));
		this.hideTimeBlink();
		final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops blinking and leaves
	 * the label visible.
	 */
	private void hideTimeBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect it refreshes the controls, restarts blinking for a paused player on this playlist
	 * and reconciles playlists. A non-empty player playlist that matches is adopted by the
	 * activity and adapter, so both share one object. An empty or missing one is replaced by the
	 * activity's playlist, and a different one is left alone. A pending auto-play runs last, then
	 * the mode icons are set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio141330.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio141330.this.serviceBound = true;
			Audio141330.this.updateSeekBar();
			if (Audio141330.this.audioService != null && Audio141330.this.isPlayingCurrentPlaylist() && Audio141330.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio141330.this.blinkTimer != null) {
					Audio141330.this.blinkTimer.start();
				}
			}
			if (Audio141330.this.playlist != null && Audio141330.this.audioService != null) {
				final Playlist servicePlaylist = Audio141330.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio141330.this.playlist.matches(servicePlaylist)) {
						Audio141330.this.playlist = servicePlaylist;
						Audio141330.this.audioService.startPosition = 0;
						Audio141330.this.audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)Audio141330.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					Audio141330.this.audioService.setPlaylist(Audio141330.this.playlist);
					Audio141330.this.audioService.startPosition = 0;
					Audio141330.this.audioService.setAutoResume(false);
				}
				if (Audio141330.this.autoPlayTrack >= 0) {
					Audio141330.this.playTrack(Audio141330.this.autoPlayTrack);
					Audio141330.this.autoPlayTrack = -1;
					Audio141330.this.autoPlayPending = false;
				}
				else if (Audio141330.this.autoPlayPending) {
					Audio141330.this.playTrack(0);
					Audio141330.this.autoPlayPending = false;
				}
			}
			Audio141330.this.updateShuffleIcon(Audio141330.this.getShuffleMode());
			Audio141330.this.updateRepeatIcon(Audio141330.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio141330.this.serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to the shared cache file and is asked to merge and
	 * delete the file named for this activity; on disconnect only the flags are reset.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio141330.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio141330.this.cacheBound = true;
			Audio141330.this.audioCacheService.switchToCache("audio_cache.dat");
			Audio141330.this.audioCacheService.requestMergeAndDelete("Audio141330_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio141330.this.cacheBound = false;
			Audio141330.this.pendingInfoTask = null;
		}
	};
}
