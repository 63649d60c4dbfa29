/*
 * An Android screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached copies. When the track
 * resources can be expanded, the playlist is loaded, expanded and saved by the
 * Audio102430_PlaylistManager service, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Otherwise the playlist is built from resources straight away in
 * onCreate. The activity and the service can share one Playlist object, and onServiceConnected and
 * syncPlaylist decide which copy wins. Player events from the service arrive as broadcasts that
 * update the seek bar, title and buttons. A long press on a track opens a menu for track info,
 * sharing and setting the track as ringtone, notification or alarm sound, which first goes through
 * a permission flow.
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
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times to the adapter.
 */
public class Audio102430 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Activity vars
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity asks the same checker whether its parent can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102430_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// onCreate later looks up the music_controls stub, the recycler and the ad container
		// inside this layout, so each must exist in audio_main.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Player vars
	private Playlist playlist;
	/**
	 * Set by onServiceConnected, cleared by onServiceDisconnected and onStop.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	/**
	 * Set just before bindService in onStart and playTrackAt and cleared only in onStop, so
	 * onStart does not issue a second bind while a connection is still pending.
	 */
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataTask cacheLoadTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Together with pendingTrackIndex this carries the chosen sound action and track across the
	 * permission dialogs, the system settings screen and activity recreation, because both are
	 * saved in onSaveInstanceState. A value of -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheTask;
	/**
	 * Stays -1 until onCreate resolves the app name resource used in share-text fallbacks.
	 */
	int appNameResId = -1;

	/**
	 * Stores the action and track first so the dialog callbacks, onRequestPermissionsResult and
	 * onActivityResult can read them later. Without storage permission it shows a rationale or
	 * requests the permission, and the grant is handled in onRequestPermissionsResult. With
	 * permission it acts at once. For example, ALARM_SOUND_REQUEST with which 5 becomes
	 * setRingtone(5, TYPE_ALARM).
	 */
	private void setSoundWithPermission(int requestCode, int which) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = which;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field set at method entry because this listener runs
								// after the method has returned.
								ActivityCompat.requestPermissions(Audio102430.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than OK drops the pending request, so a later
								// permission result has nothing stale to apply.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Dismissing the dialog with back or an outside tap clears the request the
						// same way the cancel button does.
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We've got permission, so set the ringtone/notification sound/alarm sound
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting so that onActivityResult's check that both values are not -1
			// does not run the action a second time.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file if it is no older than
	 * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * one triggers expandPlaylist. onCreate passes one day, or 0 while a track-info dialog is
	 * showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.obvavik.shelat.Audio102430.PlaylistManager.action.LOAD", null, this, Audio102430_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102430_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Places an empty playlist carrying the id, the modes and the owner class in the manager, then
	 * sends EXPAND with the four track resource arrays and asks for a save afterwards. The refresh
	 * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio102430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102430_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id string as the resource-built playlist in onCreate, so both ways of building the
		// list produce a playlist with one id.
		builder.id = "Audio102430/playlist_73";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The skeleton is put in place before the EXPAND intent is sent.
		Audio102430_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102430_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102430_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102430_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102430_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102430_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Hands the activity's playlist to the manager as its current playlist, then asks it to write
	 * the playlist to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio102430.PlaylistManager.action.SAVE", null, this, Audio102430_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102430_playlist.json");
		Audio102430_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The scroll
	 * position is then restored from preferences, and one pending autoplay request is handled if
	 * both the playlist and the service are available.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102430));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		// Start the requested track if the service isn't already playing this playlist
		if (playlist != null && audioService != null) {
			// autoPlayTrack comes from the launch intent. Because && binds tighter than ||, the
			// track starts when the service is stopped, or paused on a different playlist. For
			// example, with the service paused on this same playlist, nothing is started. Either
			// way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no explicit track, playback from index 0 happens only when autoPlayPending
				// was raised.
				if (!autoPlayPending) return;
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrackAt(0);
				}
			}
			// Reached only when both playlist and service exist, so without a service the flags
			// survive for onServiceConnected to act on.
			autoPlayPending = false;
		}
	}

	/* Options menu and context menu*/
	// Context menu group IDs
	private static final int ALARM_GROUP_ID = 3;
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int SHARE_TRACK_GROUP_ID = 4;
	private static final int PLAY_NEAR_GROUP_ID = 11;
	private static final int BUFFER_TRACK_GROUP_ID = 12;
	private static final int CANCEL_BUFFERING_TRACK_GROUP_ID = 13;
	private static final int PLAY_BUFFERED_TRACK_GROUP_ID = 14;
	private static final int PLAY_STREAMED_TRACK_GROUP_ID = 15;
	private static final int PAUSE_STREAMING_TRACK_GROUP_ID = 16;
	private static final int STOP_STREAMING_TRACK_GROUP_ID = 17;
	private static final int STOP_TRACK_GROUP_ID = 18;
	private static final int DELETE_TRACK_GROUP_ID = 19;
	private static final int TRACK_INFO_GROUP_ID = 6;

	// Permission request codes
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;

	// Context menu booleans
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/*
	 * onCreateOptionsMenu
	 *
	 * Gets called when the activity wants us to create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, pins share to the action bar with its icon, and keeps refresh only
		// for expandable playlists. The refresh item is stored so showRefreshItem can attach a
		// spinner later.
		boolean retValue;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// The expansion started before the menu existed, so the deferred spinner is shown now.
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			// With no refresh item, showRefreshItem and hideRefreshItem only change the deferral
			// flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class's three-argument overload, which receives the inflater as well as
		// the menu.
		retValue = super.onCreateOptionsMenu(inflater, menu, true);

		return retValue;
	}

	/*
	 * onPrepareOptionsMenu
	 *
	 * Gets called when the user presses the MENU button to show the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Highlight the correct shuffle menu item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleOption = shuffleSubMenu.findItem(id);
				if (shuffleOption != null) shuffleOption.setChecked(true);
			}
		}

		// Highlight the correct repeat menu item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id;
				// Unknown repeat modes check the off entry.
				switch (repeat) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatOption = repeatSubMenu.findItem(id);
				if (repeatOption != null) repeatOption.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * onOptionsItemSelected
	 *
	 * Called when the user selects an option menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

		// The share text prefers the service's now-playing title, left out when it equals the
		// no-track placeholder, followed by the item's uri for remote items. For example, a remote
		// track titled "Song A" gives listening_to("Song A"), a space, then its uri.
		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					// Playing: share the track title
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					// Add the track's address, if there is one
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						String nowPlaying = audioItem.uri;
						if (shareText.length() > 0) shareText = shareText + " ";
						shareText = shareText + nowPlaying;
					}
				} else if (playlist != null) {
					// Used only when the service has no track loaded and the local playlist has a
					// selected index.
					if (playlist.getCurrentIndex() != -1) shareText = describeNowPlaying(playlist.getCurrentItem());
				}

				// Falls back to the app name when no track text could be built.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				// Send the share Intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				retValue = true;
				break;
			}
			case R.id.refresh: {
				// The position is saved first so the refreshPlaylistView that follows the
				// expansion scrolls back to the same row.
				saveListPosition();
				expandPlaylist();
				retValue = true;

				getEventKey();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Audio", "Refresh", "Audio102430");
				break;
			}
			case R.id.shuffle_mode_off: {
				// Set shuffle to off (sequential)
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				// Set shuffle on (reshuffling)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			}
			case R.id.repeat_mode_off: {
				// Turn off repeat
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retValue = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				// Loop current song
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retValue = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				// Loop playlist
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retValue = true;
				}
				break;
			}
			case R.id.stop: {
				// Call the stop service
				if (audioService != null) {
					// The stop action is delivered as a start command to the bound service's own
					// class. The item counts as handled even when no service is bound.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				retValue = true;
				break;
			}
			case R.id.goto_current_track: {
				// Selecting this entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retValue = true;
				break;
			}
		}
		if (!retValue) retValue = super.onOptionsItemSelected(item);
		return retValue;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it.
	 * getRepeatMode reads the preference first, so the stored value wins over any playlist's mode.
	 * commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * OFF and ONE_TRACK set their icon and colour, and the shared colour filter applied after the
	 * switch decides the final tint for the three named modes. Any other value is tinted inactive
	 * and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		int color = 0;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeat) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					color = activeColor;
					break;
				}
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
	 * playlist gets the same mode and is reshuffled only when there is no local playlist or
	 * hasSameOrder reports a different order from the local one. The choice is then persisted like
	 * the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		int color = 0;
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// Shuffle-on keeps the current drawable and changes only the tint to activeColor.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/* App vars */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask pendingTask;
	AudioItem pendingTrackItem;
	/**
	 * Holds the last stream URL whose status page was missing or unreadable, written from the
	 * StreamInfoTask2 error callback. isNewHtml compares against it so the same URL is not fetched
	 * again.
	 */
	volatile String lastBadHtml;

	/**
	 * The inflated body of the track-info dialog, used by onPrepareDialog and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks refreshPlaylistView or onServiceConnected to start from track 0.
	 * retainingInstance tracks whether a configuration-change instance is being kept.
	 */
	private boolean autoPlayPending, retainingInstance;
	/**
	 * Track index from the launch intent, or -1. It is consumed once it has been started or
	 * skipped.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	/**
	 * progressWhenReady defers the refresh spinner until the menu exists. needRefreshAction keeps
	 * the refresh item in the menu.
	 */
	private boolean progressWhenReady, needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept so it can be saved and compared with the no-track
	 * placeholder.
	 */
	private String statusText;

	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Both colours are replaced by applyToolbarColors during onCreate.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int toolbarColor;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Created during construction on the main thread, so runnables posted from the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all are
	 * empty, then appends a space and the uri for remote items. With no title only the uri is
	 * used. For example, title "Song" with only album "Live" gives "Song (Live)". The result is
	 * wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {

		String title = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				title = audioItem.title;
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) title = title + ", " + album;
						if (haveYear) title = title + ", " + year;
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear) title = title + ", " + year;
					} else {  // !haveArtist && !haveAlbum
						if (haveYear) title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) title = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/* ServiceConnection */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Adopts the service's playlist when it matches the local one, so both share one object.
		// It hands the local playlist over when the service has none. When the service holds a
		// different non-empty playlist, each side keeps its own. Any pending autoplay runs
		// afterwards.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// if called by activity.bindService and false after activity calls unbindService
			serviceBound = true;

			// set visibility and content of UI elements
			refreshPlaybackUi();

			// start the blinker if the service has been paused
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// The adapter is repointed so the list shows the shared object's
							// current index and state.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					} else {
						// The service gets the activity's list with start position 0 and
						// auto-resume turned off.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, and audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is switched to the shared cache file, and the per-activity
	 * cache file is merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Select the cache
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			// if called by activity.bindService and false after activity calls unbindService
			cacheServiceBound = true;
			audioCacheService.switchToCache("audio_cache.dat");

			audioCacheService.requestMergeAndDelete("Audio102430_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	/* UI methods */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (trackLabelVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				trackLabelVisible = !trackLabelVisible;
			}
		}
	});
	private boolean trackLabelVisible = false;

	private void startBlinking() {
		if (blinker != null) blinker.start();
	}

	/**
	 * Forces the label visible after stopping so it is not left hidden mid-blink. Nothing happens
	 * while the label has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Copies the service position into the seek bar and label. A position of -1 shows "0:00". The
	 * runnable reposts itself every 1000 ms while the service is playing and stops once playback
	 * stops or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTime);

					} else {
						seekBar.setProgress(seekPosition);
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
	 * A named preferences file holds shuffle and repeat, while the list position uses the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String LIST_POSITION_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";

	/**
	 * getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
	 * apply only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Unknown stored names throw the same way as for the repeat mode.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the saved row, default 0, and scrolls to it. It is called from refreshPlaylistView
	 * after every adapter update.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(LIST_POSITION_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// RecyclerView returns -1 when no row is fully visible, and that is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_PREF, position);
					if (playlist != null) {
						// The player state and current index are stored beside the position, and
						// restoreListPosition reads only the position.
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the menu is not built yet, the request is remembered and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not show a stale spinner.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Records the text in statusText before touching the view, so the value is saved and compared
	 * even when the view is missing. The view is looked up again after playTrackAt or onStop have
	 * cleared it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Finds the seek bar again each time and returns if the layout has none. Without a service
	 * playing this playlist it shows the idle state. Otherwise it sets the bar's max from
	 * getDuration and its progress from getPosition, so both must use one unit, and starts
	 * progress polling while the service plays.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			// Show no playing indicator in the recyclerView
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Otherwise, update the UI info
			seekBar.setEnabled(true);

			boolean loaded = audioService.hasTrack();
			if (loaded) {
				seekBar.setMax(audioService.getDuration());

				// Update the track title if needed
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the progress bar
				int seekPosition = audioService.getPosition();
				String currentTime;
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				int audioDuration = audioService.getDuration();
				String totalTime;
				if (audioDuration != -1) {
					totalTime = TimeFormatter.format(audioDuration);
				} else {
					totalTime = "0:00";
				}
				setTotalTimeText(totalTime);

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}

			// Installed again on each refresh. Only user drags act, and the service seeks only
			// while it plays this playlist, though the label follows the drag whenever a service
			// exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});
			// visibility and click listeners for show or hide buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while playing and while the service holds this playlist. Exactly
	 * one of the two buttons is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than the last one that failed, so a failed stream URL is not
	 * fetched again.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Most UI updates and the service broadcast handling depend on this. It is false when the
	 * service or the playlist is missing or the playlists do not match.
	 */
	private boolean isPlayingPlaylist() {
		boolean retValue = false;
		if (audioService != null) {
			if (playlist != null) {
				retValue = playlist.matches(audioService.getPlaylist());
			}
		}
		return retValue;
	}

	/**
	 * Needs the bound cache service and a non-empty name, and checks that the file exists at the
	 * path the cache service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// Hand the newly loaded playlist to the service, keeping its current track where possible
	private void syncPlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the service's track. When
		// the service holds an unequal playlist that does not match, the method returns without
		// handing anything over. Otherwise the index is taken from the service's playlist when it
		// points at the item being played, or found in the new list by item and then by uri. For
		// example, with service index 4 agreeing with its current item, the new list's current
		// index becomes 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() runs before the playlist comparisons that follow.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The playback state is copied even when the playlists were equal and no index was
				// searched.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void playTrackAt(int index) {
		// The index is set before the lookup, so even without a service the selection moves.
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so nothing plays while the list has no adapter.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// start the service regardless
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track travels as an intent extra, so the service learns which track to play
				// from the intent.
				audioIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				startService(audioIntent);

				// Forces setTrackTitle to look the view up again.
				trackTitleView = null;

				// bind to the service (if not already bound) for playing audio
				if (!serviceBound) {
					serviceBinding = true;
					// Binds with the play intent itself, and onServiceConnected refreshes the UI
					// once the connection arrives.
					bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// Layout stuff -----------------------------------------------------
	private void applyToolbarColors(int colorPrimary) {
		// A value of -1 means no explicit colour, so activeColor comes from the toolbar theme's
		// primary text colour. inactiveColor equals activeColor unless the theme yields a
		// secondary text colour. Player controls and labels take the active colour, while the
		// shuffle and repeat indicators start inactive until updateIndicators retints them.
		if (colorPrimary == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = colorPrimary;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView viewToColor;
		viewToColor = (ImageView) findViewById(R.id.play);
		if (viewToColor != null) viewToColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		viewToColor = (ImageView) findViewById(R.id.pause);
		if (viewToColor != null) viewToColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);

		viewToColor = (ImageView) findViewById(R.id.prev);
		if (viewToColor != null) viewToColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		viewToColor = (ImageView) findViewById(R.id.next);
		if (viewToColor != null) viewToColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		viewToColor = (ImageView) findViewById(R.id.indicator_shuffle);
		if (viewToColor != null) viewToColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		viewToColor = (ImageView) findViewById(R.id.indicator_repeat);
		if (viewToColor != null) viewToColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged, and the text colour is passed
		// on with -1 meaning a theme-derived colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for a row with no position, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		// Record the play event
		getEventKey();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Audio", "Play", "Audio102430");
	}

	// Context menu from long-press on a recycler view item
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && isPhoneIdle()) menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled) menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled) menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled) menu.add(SHARE_TRACK_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns false only when the device reports PHONE_TYPE_NONE, and true when there is no
	 * telephony service at all.
	 */
	private boolean isPhoneIdle() {
		// True unless the device reports that it has no phone radio
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * From Android 6.0 changing system sounds needs the special write-settings grant. Earlier
	 * versions have no such check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Show a popup with the track info
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Remembers the action and track, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {

		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid and that the item is not a live stream, then refuses a ringtone on a device with no
	 * phone. Each failure shows a toast. Otherwise SetRingtoneService does the work, receiving the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int which, int type) {

		if (isExternalStorageMounted()) {

			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(which)) {
					audioItem = playlist.getItem(which);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						// Start a service for this
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
	 * used in this class.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * One Toast is reused, so rapid toggles replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Fill the track info fields from the stream's status data
	private void setShoutcastTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
		// TrackInfo2.empty() is compared by reference, so the empty result and null both give the
		// item title alone and no status. Otherwise a song title is added after a blank line, and
		// the status block lists online state, listeners and bitrate on separate lines. Artist,
		// album and year are cleared for streams.
		String status;
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
			status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending lookup and posts to the UI thread, since it may be called from a download
	 * callback. The progress dialog is removed rather than dismissed, so it is created fresh next
	 * time.
	 */
	private void showShoutcastTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setShoutcastTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item id -1 means the item carries no track position, and it goes to the superclass.
		boolean retval = true;

		int which = item.getItemId();
		if (which != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				case TRACK_INFO_GROUP_ID:
					if (playlist != null) {
						audioItem = playlist.getItem(which);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							// Opening this dialog makes onPrepareDialog start the lookup for
							// pendingTrackItem.
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				case RINGTONE_GROUP_ID:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants: write-settings first, then storage,
						// which setSoundWithPermission handles.
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_REQUEST, which);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, which);
						}
					}
					break;
				case NOTIFICATION_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_SOUND_REQUEST, which);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, which);
						}
					}
					break;
				case ALARM_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_SOUND_REQUEST, which);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND_REQUEST, which);
						}
					}
					break;
				case SHARE_TRACK_GROUP_ID:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(which);
							if (audioItem != null) {
								String shareText = describeNowPlaying(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Queues a download whose completion fires a PLAY intent for this track, with the
				// playlist id, the manager prefix, the title and a PendingIntent that reloads the
				// playlist file. Two separate IdGenerator request codes keep the two
				// PendingIntents from being merged by the system. Only downloadable, non-live
				// items qualify.
				case PLAY_NEAR_GROUP_ID:
					if (playlist != null) {
						audioItem = playlist.getItem(which);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

								int requestCode = IdGenerator.next();

								String trackTitle = audioItem.title;

								Intent scheduledIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);

								scheduledIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", which);
								scheduledIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

								if (playlist != null) {
									scheduledIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
								}
								scheduledIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio102430_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									scheduledIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
								}

								Intent loadIntent = Audio102430_PlaylistManager.loadIntent(this, "Audio102430_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								scheduledIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent scheduledPendingIntent = PendingIntent.getService(this, requestCode, scheduledIntent, 0);
								if (scheduledPendingIntent != null) {
									// Uses the bound cache service directly when available,
									// otherwise sends an equivalent DOWNLOAD intent with the
									// autoplay extras.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, scheduledPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", scheduledPendingIntent);
										startService(downloadIntent);
									}
									// Record the play event
									getEventKey();
									getActivityTitleForAnalytics();

									Analytics.logEvent("Audio", "Play", "Audio102430");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case BUFFER_TRACK_GROUP_ID:
					if (playlist != null) {
						audioItem = playlist.getItem(which);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Same download path without autoplay, so the track is only
								// cached.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case CANCEL_BUFFERING_TRACK_GROUP_ID:
					if (playlist != null) {
						// Cancelling needs the bound cache service, and there is no intent
						// fallback.
						if (audioCacheService != null) {
							audioItem = playlist.getItem(which);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case PLAY_STREAMED_TRACK_GROUP_ID:
				// Both play entries start the track at this position in the same way.
				case PLAY_BUFFERED_TRACK_GROUP_ID: {
					playTrackAt(which);

					// Record the play event
					getEventKey();
					getActivityTitleForAnalytics();

					Analytics.logEvent("Audio", "Play", "Audio102430");
					break;
				}
				case PAUSE_STREAMING_TRACK_GROUP_ID: {
					boolean stop = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								// Acts only when the service holds this playlist and the chosen
								// row is its current track, so other rows are ignored.
								stop = playlist.isCurrentIndex(which);
							}
						}
					}

					if (stop) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case STOP_STREAMING_TRACK_GROUP_ID: {
					boolean stop = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								stop = playlist.isCurrentIndex(which);
							}
						}
					}

					if (stop) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// Call the stop service
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case STOP_TRACK_GROUP_ID: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the track being played, the service seeks to 0 and the cached
						// progress is reset. For any other row only the cached progress is reset,
						// which needs the cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(which), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(which), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case DELETE_TRACK_GROUP_ID: {
					if (playlist != null) {
						audioItem = playlist.getItem(which);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass.
				default:
					retval = super.onContextItemSelected(item);
					break;
			}
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	/**
	 * Handles clicks on the player controls
	 */
	@Override
	public void onClick(View target) {
		if (target != null) {
			switch (target.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int index = 0;
						// Plays from the playlist's current index, or 0 without a playlist.
						if (playlist != null) index = playlist.getCurrentIndex();
						audioIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
						audioIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						startService(audioIntent);

						// Record the play event
						getEventKey();
						getActivityTitleForAnalytics();

						Analytics.logEvent("Audio", "Play", "Audio102430");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					// Call the stop service
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev: {
					// While the service plays this playlist, the service moves to the previous
					// track. Otherwise only the local selection moves and the list is redrawn.
					if (isPlayingPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							// Same split as previous, with the local advance marked as a manual
							// skip.
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					String toastText;
					Playlist.ShuffleMode shuffle = getShuffleMode();
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffle = Playlist.ShuffleMode.SHUFFLE;
						toastText = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffle = Playlist.ShuffleMode.SEQUENTIAL;
						toastText = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(shuffle, toastText);
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeat = getRepeatMode();
					String toastText;

					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step. For example, two taps from OFF end on ALL_TRACKS.
					switch (repeat) {
						case OFF:
							repeat = Playlist.RepeatMode.ONE_TRACK;
							toastText = getString(R.string.repeating_current_song);
							setRepeatMode(repeat, toastText);
							break;
						case ONE_TRACK:
							repeat = Playlist.RepeatMode.ALL_TRACKS;
							toastText = getString(R.string.repeating_all_songs);
							setRepeatMode(repeat, toastText);
							break;
						case ALL_TRACKS:
							repeat = Playlist.RepeatMode.OFF;
							toastText = getString(R.string.repeat_is_off);
							setRepeatMode(repeat, toastText);
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores saved state, then either asks the manager for
		// the playlist or builds it from resources. Binding to the services waits for onStart.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio102430_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, used by the share fallbacks.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// A lookup that was still running at save time counts as a pending dialog, so the
				// load below uses a max age of 0.
				trackInfoPending = true;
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
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start, so recreation after rotation does not restart the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file, and a plain
		// one is built from resources and shown at once. When the manager is busy, the activity
		// waits for its broadcast, recomputing expandability only on a fresh start and showing the
		// spinner during an expansion.
		if (!Audio102430_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102430_track_types, R.array.Audio102430_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio102430/playlist_73";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio102430_track_files,
						R.array.Audio102430_track_titles,
						R.array.Audio102430_track_descriptions,
						R.array.Audio102430_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102430_track_types, R.array.Audio102430_track_files);
			}
			if (Audio102430_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme-derived colours are used until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For track info, it fills each section and hides heading, rule
		// and text when the value is empty. For the progress dialog, it starts the lookup that
		// suits the item type.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog is laid out. The early
							// return skips nothing else, because description is the last section.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams use the status-page task unless the URL failed before. In that case
				// the dialog shows the item's own title and description without a fetch.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(TrackInfo2 metadata) {
								showShoutcastTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only these two codes mark the URL as failed, and other errors
								// leave it eligible for another fetch.
								if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
									lastBadHtml = url;
								}
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}
					showShoutcastTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = audioItem;
				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result becomes an empty TrackInfo, so the dialog title falls back
						// to the item's title.
						final TrackInfo tags = (info != null) ? info : new TrackInfo();
						final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					pendingTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null
						// or empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The dialog then shows the item's own title and description.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									// Reuses the stream display with the empty sentinel, which
									// shows the item's own title and description.
									showShoutcastTrackInfo(audioItem, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				// Everything that is neither a stream nor an asset is read remotely by uri.
				StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, the progress dialog is removed and a toast says so.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						Toast.makeText(Audio102430.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request code from requestWriteSettingsPermission. The grant is checked again
		// instead of trusting resultCode, and on success the flow goes on to the storage step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same container as onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// The cache service shares the player's guard, so the two are bound and unbound
			// together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs with the manager after returning: an EXPANDED status expands again, and SAVED
		// reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio102430_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
	public void onPause() {
		super.onPause();
		// Saving here lets refreshPlaylistView and later starts scroll back to the same row.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the reads in onCreate. The scroll offset is read from the live dialog only
		// while it is showing.
		super.onSaveInstanceState(outState);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio102430_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds both services when either a bind was issued or one is in effect, and resets all
		// three flags.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheServiceBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next start looks them up again, and the spinner is hidden.
		// audioService keeps its reference until onDestroy.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Stops the blinker and cancels any running track-info lookup before the activity goes
		// away.
		blinker.stop();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache service's entries with the playlist and the playback state on a
	 * background thread. The activity field must be set before execute, since doInBackground
	 * dereferences it. onPostExecute redraws the list when any entry changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio102430 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean haveNetwork = NetworkState.isWifi();
				boolean softWifi = NetworkState.isOnline();

				if (activity.audioService != null) {

					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, tracks are compared with
					// AudioItem.empty().
					AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem nextItem = activity.playlist.getItem(i);
						if (nextItem != null) {
							String key = nextItem.uri;

							boolean thisTrack = nextItem.isSameTrack(audioItem);

							if (activity.audioCacheService.hasItem(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								// A pinned entry is marked not downloaded unless Wi-Fi is reported
								// and its file exists. An unpinned DOWNLOADED entry is confirmed
								// or reset to NONE on the same test.
								if (item.pinned) {
									if (!(haveNetwork && activity.isCachedFileAvailable(item.fileName))) {
										activity.audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveNetwork && activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = item.state;

								// Retry queued items if needed
								if (softWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
										activity.audioCacheService.download(nextItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !thisTrack)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track of this playlist is set to STOPPED.
									activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (playingPlaylist && thisTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service, only the pinned and downloaded checks run, and the
					// continue statements skip entries that need no change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem nextItem = activity.playlist.getItem(i);
						if (nextItem != null) {
							String key = nextItem.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								if (item.pinned) {
									if (haveNetwork && activity.isCachedFileAvailable(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(key, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (haveNetwork && activity.isCachedFileAvailable(item.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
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
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}


	// BroadcastReceivers
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist while keeping the stored shuffle
		 * and repeat modes. LOADED also saves the playlist back and refreshes the player UI.
		 * EXPANDED hides the spinner even when no playlist came back.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateServicePlaylist;
				// Evaluated before playlist is replaced, so it compares with the old list. With &&
				// binding tighter, the service takes the new list when it has no playlist or its
				// playlist matches the old one. For example, a service playing another screen's
				// list keeps it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateServicePlaylist = false;
				} else {
					updateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Audio102430.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio102430.this.getShuffleMode();
				Playlist newPlaylist = Audio102430_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// start the blinker if the service has been paused
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load failed, expand instead
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateServicePlaylist = false;
				} else {
					updateServicePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Audio102430.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio102430.this.getShuffleMode();
				Playlist newPlaylist = Audio102430_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();

					updateIndicators();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			} else if ("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio102430.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error changes the screen, by removing the spinner.
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this playlist, so events for
		 * other screens' lists do not touch this UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

				String stateExtra = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws on null
				// or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

				switch (state) {
					case Preparing:
						// Preparing shows the new title, the pause button and a zeroed position.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// stop blinker
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped resets progress and clears a shown track title.
						resetProgress();
						updatePlayPauseButtons(false);

						// stop blinker
						stopBlinking();

						// Clear the old track title if needed
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						// stop blinker
						stopBlinking();
						break;

					case Paused:
						// Paused blinks the time label until playback resumes or stops.
						updatePlayPauseButtons(false);

						// start blinker
						startBlinking();
						break;

					default:
						break;
				}
				// Update the recyclerView
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String displayText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder, and while stopped with a title on
				// screen the label is blanked instead.
				if (displayText == null || displayText.length() == 0) {
					displayText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();
					// Clear the text while the player is stopped and a track title is still shown
					if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						displayText = "";
					}
				}
				setTrackTitle(displayText);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title, and a missing message leaves the title
				// unchanged.
				String displayText = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (displayText != null) {
					setTrackTitle(displayText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
