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
 * Handles clicks on the control buttons through View.OnClickListener, and row taps and row context
 * menus through the two PlaylistAdapter callbacks.
 */
public class Audio150726
extends AndromoActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static starting value for the ringtone, notification, alarm and share menu flags below;
	 * because it is static, changing it affects every instance created afterwards.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state, and it is compared with R.string.no_track to decide whether the title
	 * may be overwritten or blanked.
	 */
	private String statusText;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * instance when the two match, and PlaylistManagerReceiver replaces it with the manager's
	 * result.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager. It
	 * decides whether onCreate loads, whether onStop saves, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * point at the service after onStop unbinds.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask loadTask;

	/**
	 * True while the track info dialog (id 2) should be showing. The dialog's OK and cancel
	 * handlers reset it, and it survives recreation through the saved instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Text shown in dialog 2. Each field below is rendered by onPrepareDialog case 2 and saved and
	 * restored with the instance state; a null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info text. It is captured on save and reapplied after layout
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog case 3, which starts the fetch, and it is cleared when the fetch finishes or
	 * is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose info fetch came back null or empty; differsFromLastBad
	 * compares against it to skip refetching the same stream. It is volatile so a write from a
	 * listener thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private MetadataTask infoDialogTask;

	/**
	 * Set up in onCreate, so methods that call recycler.getAdapter() assume onCreate has run.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, held only when needRefreshAction is true. It stays null until
	 * onCreateOptionsMenu runs, which is why startRefreshAnimation may have to defer.
	 */
	private MenuItem refreshItem;
	/**
	 * The pending ringtone request: type 1, 2 or 3 means ringtone, notification or alarm, and -1
	 * means none. The type also serves as the permission request code, and pendingIndex holds the
	 * playlist position.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private static AndromoActivity.ParentChecker parentChecker =
		new ParentChecker();
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint colours for the controls; applyToolbarTheme recomputes both from the toolbar theme or
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Remains -1 until onCreate resolves the app name resource, which the share text falls back
	 * on.
	 */
	int appNameResId = -1;

	/**
	 * serviceBound follows the connection callbacks. bindRequested records that bindService was
	 * called, so onStart does not bind twice and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds, and they are
	 * checked again when an entry is selected.
	 */
	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = true;
	/**
	 * Whether the options menu keeps the refresh item. It is saved across recreation, since the
	 * menu is rebuilt after onCreate.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
	 * the animation once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Requests playback of track 0 once the service and playlist are ready. onCreate sets it
	 * false, and both onServiceConnected and refreshPlaylistView clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Visibility applied to the current-time label on the next blinker tick; it flips after every
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * These view references are looked up lazily with findViewById. titleView and seekBar are
	 * reset in onStop so they are found again on the next pass.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that constructs the activity, the main thread, and used to post dialog
	 * changes back to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Toast is reused, so a quick run of messages replaces the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, or -1. It is read only on a
	 * fresh start, so rotation does not replay it, and it is consumed once playback is started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the audio service binding completes. It refreshes the UI, then reconciles the
	 * activity's playlist with the service's, runs any pending auto-play, and syncs the shuffle
	 * and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is a ServiceBinder holding a reference whose get() may yield null, which
			// is why the code below checks audioService again.
			audioService =
				(AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();

			// A service already paused on this playlist makes the elapsed time blink, matching
			// what the Paused broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				final AudioService.PlaybackState playbackState =
					audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// If the service has no tracks it is given this playlist, starting at position 0 with
			// no auto-resume. If it already holds a matching playlist, the activity and adapter
			// adopt the service's instance, so the current index and state stay shared. A service
			// playing an unrelated playlist is left alone.
			if (playlist != null && audioService != null) {
				final Playlist audioServicePlaylist =
					audioService.getPlaylist();
				if (audioServicePlaylist == null
						|| audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final PlaylistAdapter newAdapter =
							(PlaylistAdapter)recycler.getAdapter();
						if (newAdapter != null) {
							newAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// The intent's track wins over autoPlayFirst, and both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons are refreshed here because getShuffleMode and getRepeatMode may fall back on
			// the service once it exists.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			final Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, then points it at the audio_cache.dat file and asks it to merge and
	 * delete the file named after this screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService =
				(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete( "Audio150726_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the track info task reference along with the binding.
			infoDialogTask = null;
		}
	};

	/**
	 * Each run applies blinkVisible and then flips it. Since the field starts false, the first
	 * tick after start hides the time, the next shows it, and so on; resetBlink stops the ticks
	 * and forces the time visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Mirrors the service position on the seek bar and time label, then posts itself again after
	 * 1000 ms only while the service reports playing, so the loop ends on its own when playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				final int position = audioService.getPosition();
				final String time;
				// A position of -1 means no position is known, so the label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					time = "0:00";
				}
				setCurrentTime(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share and "listening to" text for an item as the title followed by whichever of
	 * artist, album and year exist, in parentheses and joined by commas. For example, title
	 * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Remote items get their
	 * URI appended after a space. With no title, the URI alone is used. The result is always
	 * passed through the R.string.listening_to format, even for a null item.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			final String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackArtist = item.artist;
				final String trackAlbum = item.album;
				final String trackYear = item.year;

				final boolean hasArtist =
					trackArtist != null
					&& trackArtist.length() > 0;

				final boolean hasAlbum =
					trackAlbum != null
					&& trackAlbum.length() > 0;

				final boolean hasYear =
					trackYear != null
					&& trackYear.length() > 0;

				nowPlayingText = trackTitle;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasAlbum) {
							nowPlayingText += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}

				if (item.isRemote()) {
					final String url = item.uri;
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += url;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString( R.string.listening_to, nowPlayingText);
	}

	/**
	 * Returns false for a null value or for the URI last recorded as returning no info, so a known
	 * empty stream is not fetched again.
	 */
	private boolean differsFromLastBad(String html) {
		final boolean same = html == null || html.equals(lastBadHtml);
		return !same;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file exists at the
	 * path the service resolves for it.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * playlist carrying the id, modes and owner class is placed in the manager's static slot
	 * first, because the manager picks it up from there. The reply arrives as PLAYLIST_EXPANDED or
	 * ERROR, and both end the refresh animation started here.
	 */
	private void expandPlaylist() {
		// start service to expand the playlist
		final Intent pmIntent = new Intent(
			"com.obvavik.shelat.Audio150726.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio150726_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.id = "Audio150726/playlist_95";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio150726_PlaylistManager.setCurrentPlaylist(builder.build());

		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio150726_track_files);

		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio150726_track_titles);

		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio150726_track_descriptions);

		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio150726_track_types);

		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio150726_playlist.json");
		// Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
		// reads.
		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService( pmIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age to
	 * accept. onCreate passes 0 when restoring a dialog state and one day otherwise.
	 * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeInMillis) {
		final Intent loadIntent = new Intent(
			"com.obvavik.shelat.Audio150726.PlaylistManager.action.LOAD",
			null,
			this,
			Audio150726_PlaylistManager.class);
		loadIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio150726_playlist.json");
		loadIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillis);
		startService( loadIntent);
	}

	/**
	 * Makes index current on the activity's playlist and, when both the row item and the service
	 * exist, hands the playlist to the service and sends it a play intent for that index. If the
	 * adapter or service is missing, only the current index changes.
	 */
	private void playTrack( int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter =
			(PlaylistAdapter)recycler.getAdapter();
		final AudioItem audioItem =
			adapter != null
			? adapter.getItem( index)
			: null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist( playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume( false);

			final Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			playIntent.putExtra(
				"com.obvavik.shelat.extra.TRACK_INDEX",
				index);
			startService( playIntent);
			// Clearing titleView makes refreshPlaybackState look the view up again and rewrite the
			// title from the service's now-playing text.
			titleView = null;

			// Binds if not yet bound, and sets bindRequested so onStop will unbind. The play
			// intent is reused as the bind intent.
			if (!serviceBound ) {
				bindRequested = true;
				bindService(
					playIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the service is playing and
	 * holds this screen's playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons( boolean isPlaying) {
		final boolean showPause =
			isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility( View.GONE);
			} else {
				playButton.setVisibility( View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility( View.VISIBLE);
			} else {
				pauseButton.setVisibility( View.GONE);
			}
		}
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so it is saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle( String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById( R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText( text);
		}
	}

	private void setTotalTime( String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById( R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText( text);
		}
	}

	private void setCurrentTime( String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById( R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText( text);
		}
	}

	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(
				View.VISIBLE);
		}
	}

	/**
	 * True when the service's playlist matches this one. It does not look at the playback state,
	 * so a stopped or paused service also counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final boolean playing =
			audioService != null
			&& playlist != null
			&& playlist.matches(
				audioService.getPlaylist());
		return playing;
	}

	/**
	 * Saves the pending request, then asks the user to grant write-settings access. OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles. Cancel
	 * or dismissal clears the pending request.
	 */
	private void requestWriteSettings( final int type,
			final int pos) {
		pendingType = type;
		pendingIndex = pos;

		final String writeSettingsRequestText =
			getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog,
						int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
								"package:com.obvavik.shelat"));
							startActivityForResult(
								intent,
								50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}
			};
		final DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			};
		showConfirmDialog(
			writeSettingsRequestText,
			listener,
			cancelListener);
	}

	/**
	 * Before API 23 no runtime write-settings grant exists, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;

		if (android.os.Build.VERSION.SDK_INT
				>= android.os.Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite( this);
		}

		return ok;
	}

	/**
	 * Second step of the ringtone flow. Without storage permission it requests it, after a
	 * rationale dialog when the system advises one, using the type (1 to 3) as the request code so
	 * onRequestPermissionsResult can tell which sound to set. With permission already granted it
	 * sets the sound at once and clears the pending state.
	 */
	private void requestAudioSetting( final int type, final int pos) {
		pendingType = type;
		pendingIndex = pos;

		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String rationaleMessage =
					getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog,
								int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									final String[] permissions = {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									};
									// pendingType holds the same type passed in, unless the flow
									// was reset meanwhile.
									ActivityCompat.requestPermissions(
										Audio150726.this,
										permissions,
										pendingType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						}
					};
				final DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					};
				showConfirmDialog(
					rationaleMessage,
					listener,
					cancelListener);

			}

			else {
				final String[] permissions = {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(
					Audio150726.this,
					permissions,
					type);
			}
		} else {
			switch (type) {
				case 1: {
					setRingtone( pos, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone( pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone( pos, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Sets the item at position as the given system sound through SetRingtoneService. It checks in
	 * order that external storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream, and, for the ringtone type only, that the device has
	 * telephony; each failure shows its own toast.
	 */
	private void setRingtone( int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString( R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(position)
				? playlist.getItem(position)
				: null;

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
						this,
						getString( R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(
							this,
							SetRingtoneService.class);
						intent.putExtra(
							"com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService( intent);
					}
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it primary. Sequential and any other value
	 * restore the shuffle drawable and tint it with the dimmer secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(
						primaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and to the
	 * service's playlist. It then updates the icon, persists the mode name under PLAYLIST_MODE,
	 * and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist audioServicePlaylist =
			audioService != null
			? audioService.getPlaylist()
			: null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service copy is reshuffled only when it does not already have the same order as
			// the activity's playlist, or when there is no activity playlist to compare with.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null
						? !audioServicePlaylist.hasSameOrder(playlist)
						: true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				// commit() writes synchronously, so a getShuffleMode call right after reads the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain repeat icon; both end tinted
	 * with the primary colour. OFF and anything else use the plain icon tinted secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
						primaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
						primaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the icon, persists it
	 * under REPEAT_MODE, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot, which must be set before
	 * startService, then asks it to save to the JSON file.
	 */
	private void savePlaylist() {
		// start service to save the playlist
		final Intent pmIntent = new Intent(
			"com.obvavik.shelat.Audio150726.PlaylistManager.action.SAVE",
			null,
			this,
			Audio150726_PlaylistManager.class);
		pmIntent.putExtra(
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			"Audio150726_playlist.json");
		Audio150726_PlaylistManager.setCurrentPlaylist(playlist);
		startService( pmIntent);
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's current track. Callers assign
	 * the field playlist first, so the isEqualTo test compares against the new list. When the
	 * service holds a different but matching playlist, the index is taken from it. If that index
	 * is -1, or no longer points at the service's current item, the current item is searched in
	 * newPlaylist first by item and then by URI. For example, if the item is not found and the URI
	 * is not found either, the index is -1, and newPlaylist keeps its own index.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing an unrelated playlist is left untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
								servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state, so the row indicators and saveScrollPosition reflect
				// the real player state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Uses a fixed file name instead of one derived from this class, and stores the shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs =
			getSharedPreferences(
				"com.obvavik.shelat.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF. Enum valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String repeatModeName = prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	/**
	 * The stored preference wins. The playlist, the service and finally OFF are consulted only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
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

	/**
	 * Same as loadRepeatPref for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String shuffleModeName =
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(
				shuffleModeName);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
	 * Scrolls the list to the first row saved by saveScrollPosition, or to row 0 when nothing was
	 * saved. It uses the activity's own preference file, not getPrefs().
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int firstListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstListIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, using 0 when no row is fully visible (-1), together
	 * with the playlist's player state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListIndex == -1) {
				firstListIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstListIndex);
					if (playlist != null) {
						final String stateKey = "playerState";
						final String stateValue =
							playlist.playerState.name();
						ed.putString( stateKey, stateValue);

						final String trackKey = "currentTrack";
						ed.putInt(
							trackKey,
							playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Redraws the control bar from the service. When the service holds this playlist, it enables
	 * seeking, sets the maximum to the duration, fills in the times and title, and restarts the
	 * progress loop while playing. Otherwise it disables the bar, zeroes both times, shows the
	 * no-track title, stops blinking, and redraws the rows.
	 */
	private void refreshPlaybackState() {
		seekBar = (SeekBar)findViewById( R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was dropped, nothing was shown
					// yet, or the placeholder is showing, so an error text set from a broadcast is
					// kept.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					final String currentTime;
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTime = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					final String durationStr =
						duration != -1
						? TimeFormatter.format(duration)
						: "0:00";
					setTotalTime(durationStr);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. It ignores changes the code makes, and
				// it seeks only while the service still holds this playlist, though the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							// only do the seek if the service is playing our playlist
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							final String currentTime =
								TimeFormatter.format(progress);
							setCurrentTime(currentTime);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime( "0:00");
				setTotalTime( "0:00");
				setTrackTitle( getString( R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE);
		final boolean hasTelephony = tm == null
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Maps the three RingtoneManager types to display names used in the error toasts. Any other
	 * value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		final String nameStr;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameStr = getString( R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				nameStr = getString( R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				nameStr = getString( R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType);
			}
		}

		return nameStr;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shows the progress action view when the refresh item exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, (View)null);
		}
		startProgressWhenReady = false;
	}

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
	 * Both buttons share one listener, which switches on the button id. Back or a touch outside
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener( cancelListener).create().show();
	}

	/**
	 * Computes the control tints and applies them to the transport buttons, labels and mode
	 * indicators. A value of -1 means the primary colour is taken from the toolbar theme's primary
	 * text colour. If that theme attribute is missing, primaryColor keeps its previous value. The
	 * secondary colour is the theme's secondary text colour, with the primary passed in as its
	 * fallback. The parameter hides the toolbarColor field, which is not changed here.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			final int toolbarThemeResId =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				final int color = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.getThemedContext(this,
						toolbarThemeResId));
				toolbarColor = color;
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}

		secondaryColor = primaryColor;
		final int toolbarThemeResId =
			ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			final int color = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this,
					toolbarThemeResId),
				primaryColor);
			secondaryColor = color;
		}

		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		playIndicator = (ImageView)findViewById(R.id.pause);
		if (playIndicator != null) {
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		titleText = (TextView)findViewById(R.id.time_current);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		titleText = (TextView)findViewById(R.id.time_total);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
	}

	/**
	 * Background pass that brings the cache service's records for each playlist URI in line with
	 * the files on disk, the network and the player. The activity field must be set before
	 * execute(), and the loops stop early once the task is cancelled. It returns true when any
	 * record changed, so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask
	extends AsyncTask< Void, Void, Boolean> {
		Audio150726 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean wifi = NetworkState.isWifi();
				final boolean online = NetworkState.isOnline();

				if (activity.audioService != null) {
					final boolean playing = activity.playlist.matches(
						activity.audioService.getPlaylist());
					final AudioItem playingItem = playing
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					final int max = activity.playlist.size();
					for (int pos = 0; pos < max && !this.isCancelled(); pos++) {
						final AudioItem item = activity.playlist.getItem( pos);
						if (item != null) {
							final String url = item.uri;
							// When the service is not on this playlist, playingItem is
							// AudioItem.empty(), and this track is not treated as current.
							final boolean current = item.isSameTrack( playingItem);
							if (activity.cacheService.hasItem(url)) {
								final CacheItem cacheItem =
									activity.cacheService.getItem(
										url);
								// Pinned entries keep their downloaded mark only while on Wi-Fi
								// with the file present. Unpinned DOWNLOADED entries are re-marked
								// downloaded in that case, and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(wifi && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state
										== CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(
											url,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when online, and only for
								// downloadable items that are not live streams. Entries still
								// marked PLAYING or STREAMING but not the current track are set to
								// STOPPED.
								if (online && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.download( item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playing || !current)) {
									activity.cacheService.setState(
										url,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playing && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(
											url,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(
											url,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(
										url,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded-state reconciliation is done.
					final int max = activity.playlist.size();
					for (int pos = 0; pos < max && !this.isCancelled(); pos++) {
						final AudioItem item = activity.playlist.getItem( pos);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								final CacheItem cacheItem =
									activity.cacheService.getItem(
										url);
								if (cacheItem.pinned) {
									if (!(wifi && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state
										== CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(
											url,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Redraws only if the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's local broadcasts in the control bar. Every broadcast is ignored
	 * unless the service holds this screen's playlist, which also covers a null service.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr =
					intent.getStringExtra(
						"com.obvavik.shelat.extra.STATE");
				intent.getIntExtra(
					"com.obvavik.shelat.extra.PLAYER_TYPE",
					0);
				// Enum valueOf throws for a missing or unknown state string.
				final AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(
						stateStr);

				switch (state) {
					// While a track is being prepared, the pause button is shown and the time
					// reset before playback actually begins.
					case Preparing: {
						if (audioService != null) {
							final String trackTitle =
								audioService.getNowPlayingText();
							setTrackTitle( trackTitle);
						}
						updatePlayPauseButtons( true);
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress( 0);
						}
						setCurrentTime( "0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById( R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress( 0);
						}

						setCurrentTime( "0:00");
						updatePlayPauseButtons( false);
						resetBlink();
						// Stopping blanks the title unless the placeholder is already showing.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle( "");
						}
						break;
					}

					case Playing: {
						// A full refresh sets the new duration and restarts the once-a-second
						// progress loop.
						refreshPlaybackState();
						updatePlayPauseButtons( true);
						resetBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons( false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					default: {
						break;
					}
				}

				// Rows are redrawn after every state change so their per-track indicators follow.
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts are applied only while the seek bar is cached, that is
				// between a refresh and onStop.
				if (seekBar != null) {
					final int seekPosition =
						intent.getIntExtra(
							"com.obvavik.shelat.extra.SEEK_POSITION",
							0);
					seekBar.setProgress( seekPosition);
					final String currentTime =
						TimeFormatter.format( seekPosition);
					setCurrentTime( currentTime);
				}
			}

			else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
					intent.getStringExtra(
						"com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder. When the service is stopped and a real
				// title is showing, the title is blanked instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
							AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle( text);
			}

			else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				final String errorMessage =
					intent.getStringExtra(
						"com.obvavik.shelat.extra.ERROR_MESSAGE");
				// An error message takes the place of the track title until a later refresh or
				// broadcast overwrites it.
				if (errorMessage != null) {
					setTrackTitle( errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs them.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: the service is re-pointed at the new
				// playlist only if it had none, or had one matching the old playlist.
				boolean syncPlaylists =
					audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist));
				// Persisted modes override whatever the loaded or expanded playlist carries.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist =
					Audio150726_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (syncPlaylists) {
						audioService.setPlaylist( playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackState();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						final AudioService.PlaybackState playbackState =
							audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}

			else if ("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylists =
					audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist =
					Audio150726_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncPlaylists) {
						audioService.setPlaylist( playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh animation even when the manager returned no playlist.
				stopRefreshAnimation();
			}

			else if ("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr =
					intent.getStringExtra(
						"com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Enum valueOf throws for an unknown status name. Only an expansion error ends
					// the animation.
					final PlaylistStatus status =
						PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio150726_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material");
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack( position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(
			"Audio",
			"Play",
			"Audio150726");
	}

	/**
	 * Builds a row's long-press menu. Each entry's group id encodes the action and its item id
	 * carries the row position, which onContextItemSelected decodes. Group 6 is track info, 1
	 * ringtone (only with telephony), 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)){
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (item != null) {
			int trackInfoOrder = 0;
			int trackInfoGroup = 6;
			menu.add(
				trackInfoGroup,
				position,
				trackInfoOrder,
				R.string.audio_context_menu_track_info);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			final int ringtoneGroup = 1;
			final int ringtoneOrder = 0;
			menu.add(
				ringtoneGroup,
				position,
				ringtoneOrder,
				R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			final int ringtoneGroup = 2;
			final int ringtoneOrder = 0;
			menu.add(
				ringtoneGroup,
				position,
				ringtoneOrder,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			final int ringtoneGroup = 3;
			final int ringtoneOrder = 0;
			menu.add(
				ringtoneGroup,
				position,
				ringtoneOrder,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			final int shareGroup = 4;
			final int shareOrder = 0;
			menu.add(
				shareGroup,
				position,
				shareOrder,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Decodes a context menu choice by group id, with the item id as the playlist position. Groups
	 * 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 download and play, download,
	 * cancel a download, play, pause, stop, rewind, and delete a download. Entries with item id -1
	 * and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem idItem =
					playlist.getItem(itemId);
				if (idItem != null) {
					// Opening dialog 3 makes onPrepareDialog start the info fetch for pendingItem.
					pendingItem = idItem;
					showDialog(3);
				}
			}
			return true;
		}

		boolean logPlay = false;

		switch (groupId) {
			case 1: {
				if (ringtoneMenuEnabled) {
					// Without write-settings access, the user is first sent to the system screen,
					// and onActivityResult resumes with requestAudioSetting.
					if (canWriteSettings()) {
						requestAudioSetting(
							1,
							itemId);
					} else {
						requestWriteSettings(
							1,
							itemId);
					}
				}
				break;
			}

			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestAudioSetting(
							2,
							itemId);
					} else {
						requestWriteSettings(
							2,
							itemId);
					}
				}
				break;
			}

			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestAudioSetting(
							3,
							itemId);
					} else {
						requestWriteSettings(
							3,
							itemId);
					}
				}
				break;
			}

			case 4: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						final AudioItem selectedItem =
							playlist.getItem(itemId);
						if (selectedItem != null) {
							final String nowPlayingText = getNowPlayingText(selectedItem);
							// Falls back to "listening to" with the app name when the built text
							// is empty.
							final String shareText =
								nowPlayingText.length() == 0
								? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
								: nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
								Intent.EXTRA_TEXT,
								shareText);
						} else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			case 11: {
				if (playlist != null) {
					final AudioItem selectedItem =
						playlist.getItem(itemId);
					if (selectedItem != null
							&& selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// download first, then start the player when done
						final int requestCode = IdGenerator.next();
						final String trackTitle = selectedItem.title;
						final Intent playIntent = new Intent(
							"com.obvavik.shelat.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						playIntent.putExtra(
							"com.obvavik.shelat.extra.TRACK_INDEX",
							itemId);
						playIntent.putExtra(
							"com.obvavik.shelat.extra.PLAYER_TYPE",
							0);

						if (playlist != null) {
							playIntent.putExtra(
								"com.obvavik.shelat.extra.PLAYLIST_ID",
								playlist.id);
						}

						playIntent.putExtra(
							"com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
							Audio150726_PlaylistManager.getPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra(
								"com.obvavik.shelat.extra.TITLE",
								trackTitle);
						}

						// Gives the service a way to have the playlist loaded from the JSON file
						// when playback starts later.
						final Intent loadIntent =
							Audio150726_PlaylistManager.createLoadIntent(
								this,
								"Audio150726_playlist.json");
						playIntent.putExtra(
							"com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								IdGenerator.next(),
								loadIntent,
								0));

						final PendingIntent pendingIntent =
							PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
						if (pendingIntent != null) {
							// Uses the bound cache service directly when available; otherwise it
							// starts it with a DOWNLOAD intent carrying the same autoplay intent.
							if (cacheService != null) {
								cacheService.download(
									selectedItem.uri,
									false,
									true,
									pendingIntent);
							} else {
								final Intent cacheServiceIntent = new Intent(
									"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheServiceIntent.putExtra(
									"com.obvavik.shelat.extra.FROM_URI",
									selectedItem.uri);
								cacheServiceIntent.putExtra(
									"com.obvavik.shelat.extra.AUTOPLAY",
									true);
								cacheServiceIntent.putExtra(
									"com.obvavik.shelat.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(cacheServiceIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					final AudioItem cacheItem =
						playlist.getItem(itemId);
					if (cacheItem != null
							&& cacheItem.isDownloadable()
							&& !cacheItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent =
								new Intent(
									"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
								"com.obvavik.shelat.extra.FROM_URI",
								cacheItem.uri);
							cacheIntent.putExtra(
								"com.obvavik.shelat.extra.AUTOPLAY",
								false);
							startService(cacheIntent);
						} else {
							cacheService.download( cacheItem.uri);
						}
					}
				}
				break;
			}

			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem cacheItem =
						playlist.getItem(
							itemId);
					if (cacheItem != null) {
						cacheService.cancelDownload( cacheItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(itemId);
				logPlay = true;
				break;
			}

			case 16: {
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume( false);
					final Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService( pauseIntent);
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume( false);
					final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService( stopIntent);
				}
				break;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					// Rewinding the playing track seeks the player to 0. For any other track, only
					// the cache's saved progress is reset, which needs the cache service.
					final boolean canPlayThisPosition =
						playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					boolean changed = false;
					if (canPlayThisPosition) {
						audioService.startPosition = 0;
						audioService.setAutoResume( false);
						audioService.seekTo( 0);
						if (cacheService != null) {
							cacheService.setProgress(
								playlist.getUri(itemId),
								0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
							playlist.getUri(itemId),
							0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter listAdapter =
							recycler.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(itemId);
					if (cacheItem != null) {
						if (cacheService == null) {
							final Intent cacheIntent = new Intent(
								"com.obvavik.shelat.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra(
								"com.obvavik.shelat.extra.FROM_URI",
								cacheItem.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteDownload( cacheItem.uri);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Only the play actions (groups 11, 14 and 15) are logged.
		if (logPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(
				"Audio",
				"Play",
				"Audio150726");
		}

		return true;
	}

	/**
	 * Handles the control bar. Play starts the playlist's current index, or 0 without a playlist.
	 * Previous and next go to the service when it holds this playlist; otherwise they only move
	 * the local index and redraw the rows, without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				final Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				final int currentTrack =
					playlist != null
						? playlist.getCurrentIndex()
						: 0;
				playIntent.putExtra( "com.obvavik.shelat.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra(
					"com.obvavik.shelat.extra.PLAYER_TYPE",
					0);
				startService( playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(
					"Audio",
					"Play",
					"Audio150726");
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService( pauseIntent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService( stopIntent);
			}
		}

		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final Intent prevIntent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());
				startService( prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
			}
		}

		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent nextIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService( nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode.
			final Playlist.ShuffleMode shuffleMode =
				getShuffleMode();
			String message = null;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				message = getString( R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}

		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			String message = null;
			switch (repeatMode) {
				case OFF: {
					message =
						getString( R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}

				case ONE_TRACK: {
					message =
						getString( R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}

				case ALL_TRACKS: {
					message = getString( R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}

				default:{
					break;
				}
			}
		}

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the view, restores saved state, and picks a playlist source. If the manager is
	 * already loading or expanding, it waits for that broadcast. If the playlist is expandable, it
	 * loads the saved JSON. Otherwise it builds the playlist from resource arrays at once.
	 * Services are bound later, in onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle( R.string.Audio150726_activity_title);

		ViewStub musicStub = (ViewStub)findViewById( R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			musicStub.setInflatedId( View.NO_ID);
			if (musicStub.inflate() == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton tempButton;

		tempButton = (ImageButton) findViewById(R.id.prev);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}

		tempButton = (ImageButton) findViewById(R.id.next);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}

		tempButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}

		tempButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean needSavedResults;
		if (savedInstanceState != null) {
			pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
			pendingType = savedInstanceState.getInt("PendingType", -1);
			showingTrackInfo =
				savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			// A track info dialog that was open, or a fetch in progress, counts as saved results;
			// the load then asks for a maximum age of 0.
			needSavedResults = showingTrackInfo;

			lastBadHtml =
				savedInstanceState.getString(
					"LastBad7Html");

			pendingItem =
				(AudioItem)savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				needSavedResults = true;
			}

			trackInfoTitle =
				savedInstanceState.getString(
					"TrackInfoTitle");

			trackInfoAlbum =
				 savedInstanceState.getString(
					"TrackInfoAlbum");

			trackInfoArtist =
				 savedInstanceState.getString(
					"TrackInfoArtist");

			trackInfoYear =
				 savedInstanceState.getString(
					"TrackInfoYear");

			trackInfoShoutcast =
				 savedInstanceState.getString(
					"TrackInfoShoutcast");

			trackInfoDescription =
				 savedInstanceState.getString(
					"TrackInfoDescription");

			trackInfoScrollY =
				savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			statusText =
				savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				setTrackTitle( statusText);
			}

			startProgressWhenReady =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			needSavedResults = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			final String autoPlayTrackKey = "AutoPlayTrack";
			// Only a fresh launch honours the intent's track, so recreation after rotation does
			// not start it again.
			autoPlayTrack =
				savedInstanceState == null ? intent.getIntExtra( autoPlayTrackKey, -1) : -1;

			final String fromNotificationKey = "fromNotification";
			intent.getBooleanExtra( fromNotificationKey, false);
		}
		autoPlayFirst = false;

		if (Audio150726_PlaylistManager.isLoadingOrExpanding(this)) {
			// On recreation these values come from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio150726_track_types,
					R.array.Audio150726_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio150726_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio150726_track_types,
				R.array.Audio150726_track_files);
			if (playlistExpandable) {
				final boolean usedSavedState =
					showingTrackInfo || needSavedResults;
				// The maximum age is 0 when saved results are pending, else one day: 24 × 60 × 60
				// × 1000 = 86,400,000 ms.
				final long maxAgeMillis = usedSavedState ? 0L : 24L * 60L * 60L * 1000L;
				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			} else {
				final Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.id = "Audio150726/playlist_95";
				final Playlist.PlaylistBuilder resourceBuilder =
					builder.fromResources(
						this,
						R.array.Audio150726_track_files,
						R.array.Audio150726_track_titles,
						R.array.Audio150726_track_descriptions,
						R.array.Audio150726_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// Set up volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Saves the pending ringtone request, the track info dialog state and the refresh flags that
	 * onCreate reads back. The dialog's scroll offset is taken from the live view at save time.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState( savedInstanceState);
	    savedInstanceState.putInt("PendingIndex", pendingIndex);
	    savedInstanceState.putInt("PendingType", pendingType);
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		if (pendingItem != null) {
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString( "LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
				trackInfoView.findViewById( R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(
					"TrackInfoScrollY",
					trackInfoScrollY);
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear);
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString( "StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The swatch's secondary colour becomes the music-control background, and its primary colour
	 * drives the tints. -1 means no colour; these parameters hide the fields of the same names.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int secondaryColor,
			int primaryColor) {
		if (secondaryColor != -1) {
			toolbarColor = secondaryColor;
			LinearLayout musicControls =
				(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(primaryColor);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem subItem = shuffleMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}
				MenuItem subItem = repeatMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only for expandable playlists. A refresh animation that was
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem =
				menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu( inflater, menu, true);
	}

	/**
	 * Share builds its text from the service's now-playing text (ignoring the placeholder) plus a
	 * remote URI, or else from the playlist's current item, or else from the app name. Repeat
	 * entries need a playlist. The shuffle entries are not marked handled, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle =
						audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						final String url = currentItem.uri;
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null);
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

			case R.id.shuffle_mode_on: {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshPlaylistView can return
				// to it once the new list arrives.
				this.saveScrollPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(
					"Audio",
					"Refresh",
					"Audio150726");

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService( stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		return handled
			|| super.onOptionsItemSelected(item);
	}

	/**
	 * Managed dialogs: 2 shows the track info, and 3 is the progress dialog while it is fetched.
	 * Cancelling dialog 3 cancels the fetch and removes the dialog, so the next showDialog(3)
	 * creates and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);

				final android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView( trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel( true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});

				dialog = progressDialog;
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
	 * Runs on every showDialog. For 2 it fills the inflated view, hiding each section whose text
	 * is empty. For 3 it starts the fetch that later replaces the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// prepare the track info dialog
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView =
						(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						final String titleStr =
							trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString( R.string.track_has_no_title);
						titleView.setText( titleStr);
					}

					View artistHeadingView =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistView =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLineView =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumView =
						(TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView =
						trackInfoView.findViewById(R.id.year_heading);
					View yearLineView =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearView =
						(TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
						(TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; before layout there is nothing to scroll.
								scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// prepare dialog that shows while getting track info
				final AudioItem showItem = pendingItem;
				if (showItem != null) {
					// Live streams use StreamInfoTask2 and showTrackInfo. A stream that just
					// returned nothing is not fetched again, and empty info is shown at once.
					if (showItem.type.isLiveStream()) {
						if (differsFromLastBad(showItem.uri)) {
							pendingItem = showItem;
							final Downloader.DownloadListener infoListener =
								new Downloader.DownloadListener() {
									@Override
									public void onDownloaded(TrackInfo2 trackInfo) {
										if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
											lastBadHtml = showItem.uri;
										}
										showTrackInfo( showItem, trackInfo);
									}
								};
							final StreamInfoTask2 streamTask = new StreamInfoTask2(infoListener);
							infoTask = streamTask;
							streamTask.execute(new String[] { showItem.uri });
						} else {
							showTrackInfo(showItem, TrackInfo2.empty());
						}
						break;
					}

					pendingItem = showItem;
					final TrackInfoCallback metadataListener =
						new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// A null result is treated as empty tags, and an empty title falls
								// back to the item's own title.
								final TrackInfo tags = (info != null) ? info : new TrackInfo();
								final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									// Posted to the main-thread handler so the dialog swap runs on
									// the UI thread, whatever thread delivers the callback.
									handler.post(
										new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												trackInfoTitle =
													title != null && title.length() > 0
													? title
													: showItem.title;
												trackInfoAlbum = album;
												trackInfoArtist = artist;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = showItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
								}
							}
						};
					if (showItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						infoTask = assetTask;
						try {
							String audioPath = showItem.uri;
							final String audioFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; for example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioPath = audioFolder + "/" + audioPath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioPath) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											trackInfoTitle = showItem.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = showItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
							}
						}
					} else {
						final StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { showItem.uri });
					}
				} else {
					// no data, unable to show dialog
					if (handler != null) {
						handler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio150726.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the list position and player state while the screen leaves the foreground.
		saveScrollPosition();

		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads the player type, binds the audio and cache services once per start cycle, registers
	 * the three local receivers, and redraws the controls from whatever service reference exists.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent(
				"com.obvavik.shelat.audio.action.START",
				null,
				this,
				AudioService.class);
			startIntent.putExtra(
				"com.obvavik.shelat.extra.PLAYER_TYPE",
				0);
			// A START intent with player type 0 is the bind intent, and BIND_AUTO_CREATE creates
			// the service if needed.
			bindService(
				startIntent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio150726.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
	 * both services, and unregisters the receivers. It drops the cached title and seek bar views
	 * so the next refresh finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio150726_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel( true);
			loadTask = null;
		}

		if (bindRequested) {
			unbindService( playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister BroadcastReceiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver( ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver( playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stops the blinking and cancels any info fetch before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if (infoTask != null) {
			infoTask.cancel( true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request 50 returns from the system write-settings screen. If access is now granted and a
	 * request is pending, the flow continues with the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestAudioSetting( pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestAudioSetting, and the sound is
	 * set only when the first permission was granted. The pending request is cleared after any
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
 			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
						pendingIndex,
						RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
						pendingIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
						pendingIndex,
						RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to a stopped screen, an expandable playlist is refreshed. A last status of
	 * EXPANDED triggers a new expansion, and SAVED a load with a one-day maximum age; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status =
				Audio150726_PlaylistManager.readStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before widening to long.
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist( maxAge);
			}
		}
	}

	/**
	 * Finishes a live stream lookup on the UI thread by swapping the progress dialog for dialog 2.
	 * When info exists, the title becomes the item title, a blank line, and the current song. The
	 * stream section lists status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are emptied, so those sections are hidden.
	 */
	private void showTrackInfo(
			final AudioItem showItem,
			final TrackInfo2 trackInfo) {
		this.infoTask = null;
		this.pendingItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String shoutcastStr;
						if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
							final String lineBreak =
								System.getProperty("line.separator");
							trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? showItem.title + lineBreak + lineBreak + trackInfo.getSongTitle()
								: showItem.title;
							shoutcastStr =
								getString(
									trackInfo.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineBreak
								+ getString(
									R.string.metadata_current_listeners,
									trackInfo.currentListeners,
									trackInfo.uniqueListeners)
								+ lineBreak
								+ getString(
									R.string.metadata_peak_listeners,
									trackInfo.peakListeners)
								+ lineBreak
								+ getString(
									R.string.metadata_max_listeners,
									trackInfo.maxListeners)
								+ lineBreak
								+ getString(
									R.string.metadata_bitrate,
									trackInfo.bitrate);
						} else {
							trackInfoTitle = showItem.title;
							shoutcastStr = "";
						}
						trackInfoShoutcast = shoutcastStr;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription = showItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						differsFromLastBad(showItem.uri);
					}
				});
		}
	}

	/**
	 * Attaches a PlaylistAdapter on first use, passing this as context, click listener and menu
	 * listener, or gives the existing adapter the new playlist; then it restores the scroll
	 * position. A pending auto-play is run once the service exists. If the service is not bound
	 * yet, the request stays pending for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		final RecyclerView.Adapter oldAdapter =
			recycler.getAdapter();
		if (oldAdapter == null) {
			final PlaylistAdapter audioAdapter =
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio150726);
			recycler.setAdapter(audioAdapter);
		} else {
			final PlaylistAdapter audioAdapter =
				(PlaylistAdapter)recycler.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist( playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playAfterRefresh =
					playlist.matches(audioService.getPlaylist());
				// The requested track plays when the service is stopped, or paused on a different
				// playlist. A paused service on this same playlist is left as it is.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playAfterRefresh)) {
					playTrack( autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing further to do when no auto-play of the first track was requested.
				if (!autoPlayFirst) {
					return;
				}
				final boolean playAfterRefresh =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playAfterRefresh)) {
					final int pos = 0;
					playTrack( pos);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
