/*
 * Shows a playlist of audio tracks in a RecyclerView with a mini player bar, and drives playback
 * by binding to AudioService and sending it intents. The playlist is either built at once from
 * string-array resources or, when those resources make it expandable, obtained from
 * Audio166939_PlaylistManager: that service loads, expands or saves it and hands it back through a
 * static shared slot plus a local broadcast, which PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop releases all
 * of them; the service references stay null until their connections report in, so UI code checks
 * them before use. Shuffle and repeat modes persist in shared preferences, and context-menu
 * actions set ringtones after write-settings and storage permission prompts, fetch track info
 * behind a progress dialog, or manage downloads.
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
 * Acts as the click listener for the mini player buttons and, through PlaylistAdapter, receives
 * row taps and builds each row's context menu.
 */
public class Audio166939 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	// for track info dialog
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed-dialog id for the indeterminate progress dialog; onPrepareDialog starts the metadata
	 * lookup for pendingItem whenever this dialog is prepared, so showing it is how a lookup
	 * begins.
	 */
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Static and shared by every instance; isParentReachable asks it whether a parent activity can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean enabled;
    private int swatchColor;
	
	static {
		enabled = true;
		parentChecker = new AndromoActivity.ParentChecker();
	}
	
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist this screen shows. It is replaced whole when the playlist manager reports a load or
	 * expansion, and onServiceConnected may swap in the service's own instance when the two match,
	 * so no other code should keep an older reference.
	 */
	private Playlist playlist;
	/**
	 * Set when the audio binding connects and cleared only in onDestroy, so it can still refer to
	 * the service after onStop has unbound.
	 */
	private AudioService audioService;
    /**
     * Set when the cache binding connects; callers that find it null send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a background cache scan cannot touch the list after the
     * activity stops.
     */
    private CacheSyncTask cacheTask;
    private MetadataTask pendingTask;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is set, and it survives recreation through the saved state.
	 */
	private boolean refreshNeeded;
	int appNameResId = -1;
    /**
     * URL of the last stream whose status page could not be read; isNewHtml compares against it so
     * that stream's info is not fetched again. Written by the StreamInfoTask2 error callback and
     * saved with the instance state.
     */
    volatile String lastBadHtml;
	/**
	 * True while the track info dialog is filled and open; saved across recreation, and when set
	 * onCreate reloads the playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Pending sound request kept across the asynchronous permission prompts: 1 ringtone, 2
	 * notification, 3 alarm, -1 none.
	 */
	private int requestCode = -1;
	/**
	 * Holds the second argument of ensureStoragePermission and requestWriteSettingsPermission,
	 * which onContextItemSelected fills with the context-menu item id, that is the track position;
	 * -1 means no request is pending.
	 */
	private int ringtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	private int accentColor = -536870913; // accent color for tinting the control icons
	private int tintColor = -536870913; // color for tinting shuffle and repeat icons (look darker)
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean cacheBindingRequested;
	/**
	 * bindingRequested is set as soon as bindService is called and serviceBound only once
	 * onServiceConnected runs; onStop unbinds when either is set, so a binding still in flight is
	 * released too.
	 */
	private boolean bindingRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean progressPending;	// progress action pending (when action item created)
	private boolean playlistExpandable;
	private String statusText;

	private boolean shareActionVisible = true;	// add share action to toolbar

    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
	/**
	 * Created while the activity object is built, so it is tied to the main thread's looper and
	 * the runnables posted to it can touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Set true when the activity hands over state for a configuration change and reset in onPause.
	 */
	private boolean retainingConfig;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; whichever of setupAdapter or
	 * onServiceConnected first has both a playlist and the service plays it and resets this to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playback from track 0 once the playlist and service are both ready; onCreate resets
	 * it to false.
	 */
	private boolean pendingAutoPlay;

	// for track info
    TrackInfoTask loadTask;
    /**
     * Item whose info is being fetched; saved as a parcelable, and a non-null value after
     * recreation tells onCreate a lookup was under way.
     */
    AudioItem pendingItem;
	/**
	 * The trackInfo fields hold the text for the info dialog; they are filled before showDialog,
	 * read back in onPrepareDialog and saved with the instance state so a recreated dialog shows
	 * the same content.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by a posted scroll once the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Picks the accent colour and the dimmer tint for shuffle and repeat, then paints the mini
	 * player views. A swatch of -1 means no palette colour: the toolbar theme's primary text
	 * colour is used, and if the theme attribute resolves to 0 accentColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int swatchColor) {
		if(swatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeId);
				swatchColor = ThemeUtils.getPrimaryTextColor(themedContext);
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}
		
		// determine tint color for shuffle and repeat icons
		tintColor = accentColor;
		// The tint comes from the toolbar theme's secondary text colour whenever that theme
		// exists, whichever branch chose accentColor; without the theme the tint simply equals the
		// accent.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);
			tintColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
		}
				
		// tint play and pause indicators, track title and current time
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if(playIndicator != null) {
			playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if(pauseIndicator != null) {
			pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(accentColor);
		}		
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if(currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
			
		// tint prev, next, shuffle, and repeat buttons and total time
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if(totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * Reports whether the cache service maps the string to a file that exists on disk. Returns
	 * false while the cache service is unbound or the argument is null or empty; CacheSyncTask
	 * passes a cache item's fileName here.
	 */
	private boolean canUsePlaylistDefault(String sourceUri) {
		if(audioCacheService != null) {
			if(sourceUri != null && sourceUri.length() > 0) {
				String path = audioCacheService.getPath(sourceUri);
				File file = new File(path);
				return file.exists();
			}
		}
		return false;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * devices need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores it under
	 * REPEAT_MODE, which getRepeatMode reads before any other source. A null or empty message
	 * skips the toast, as the options menu does.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save repeat mode
		SharedPreferences preferences = getAppPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switches shuffle on both the local playlist and the one the service holds, updates the icon
	 * and stores the mode under PLAYLIST_MODE. A null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist shuffledPlaylist = null;

		// shuffle the playlist
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle off only changes the flag; this method does not restore any earlier
			// order.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// shuffle the playlist that audio service is already using
		if(audioService != null) {
			shuffledPlaylist = audioService.getPlaylist();
		}
		if(shuffledPlaylist != null) {
			shuffledPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when hasSameOrder reports it differs
				// from the local one; with no local playlist sameOrder is false and it is always
				// reshuffled.
				boolean sameOrder = (playlist != null) ? shuffledPlaylist.hasSameOrder(playlist) : false;
				if(!sameOrder) {
					shuffledPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// save shuffle mode
		SharedPreferences preferences = getAppPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * statusText is stored even when no title view exists yet, because updateSeekBar and the
	 * receivers compare it with the no_track string and onSaveInstanceState keeps it.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
        }
	}

	/**
	 * Caches the view on first lookup; unlike titleView, onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
        }
	}

    private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
        }
	}

	/**
	 * Installs or refreshes the list adapter for the current playlist, scrolls to the saved
	 * position and, if the service is bound, starts any requested auto-play. Does nothing while
	 * the list view is missing.
	 */
	private void setupAdapter() {
		if(recyclerView == null) {
			return;
		}

		// set or update the adapter
		if(recyclerView.getAdapter() == null) {
			// The activity is passed as context, row click listener and context menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166939);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// set position in the list where user left off
		restoreListPosition();

		// start playing if requested
		if(playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so a track already playing or paused from this list is not restarted; the
			// request is consumed either way.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else {
                if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
			}
		}
	}

	/**
	 * Hands the current playlist over through the manager's static shared slot rather than the
	 * intent, then starts the manager with a SAVE action and the JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio166939.PlaylistManager.action.SAVE", null, this, Audio166939_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio166939_playlist.json");
		Audio166939_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased is "audio", and the suffix is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist built only from this screen's id, modes and owner class into the shared
	 * slot, then asks the manager to build the tracks from the four resource arrays and save the
	 * result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * reaches PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obvavik.shelat.Audio166939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166939_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio166939/playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio166939_PlaylistManager.setSharedPlaylist(builder.build());

		// The arrays travel as resource ids, not contents; the four ids must describe the same
		// tracks in the same order.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166939_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166939_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166939_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166939_track_types);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio166939_playlist.json");
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Modes live in this named preferences file, while the list position uses getPreferences,
	 * which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		String prefsId = "com.obvavik.shelat.AudioActivity";
		return getSharedPreferences(prefsId, Context.MODE_PRIVATE);
	}

	/**
	 * Stored preferences win over the playlist and the service. loadRepeatMode falls back to OFF
	 * when nothing is stored, so the playlist and service fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null) {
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
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		if(preferences != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name; setRepeatMode writes this key with name(), which always matches.
			return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		if(preferences != null) {
			return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Reads listIndex from this activity's private preferences, 0 when absent, and scrolls the
	 * list there.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the player state and current index. Called from
	 * onPause and before a refresh, so restoreListPosition can return to the same place.
	 */
	private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example one row taller than
            // the list; position 0 is saved instead of -1.
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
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
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getTypeLabel(int rType) {
		String result = null;

		switch(rType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw(new IllegalArgumentException("Invalid type: " + rType));
		}
		return result;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE cannot ring for calls; if no telephony manager is
	 * returned the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Only the fully mounted state counts; MEDIA_MOUNTED_READ_ONLY and every other state report no
	 * storage.
	 */
	private static boolean hasExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Validates the chosen track and starts SetRingtoneService with the item, the playlist folder
	 * and the type; the result comes back later through SetRingtoneReceiver. Every failure shows a
	 * toast and starts nothing: no mounted storage, no playlist, a position with no item, a live
	 * stream, or a ringtone on a device without telephony.
	 */
	private void setRingtoneOfType(int position, int rType) {
		AudioItem item = null;

		if(hasExternalStorage()) {
			if (playlist != null) {
				item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(rType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds still work without telephony; only
					// TYPE_RINGTONE is refused.
					if (!hasTelephony() && (rType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", rType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(rType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Last gate before setting a sound. The pending request goes into fields first because the
	 * permission answer arrives later in onRequestPermissionsResult, which reads them; when the
	 * permission is already held the sound is set at once and the fields are cleared. requestCode
	 * 1, 2 and 3 select ringtone, notification and alarm, and rType carries the track position.
	 */
	private void ensureStoragePermission(int requestCode, int rType) {
		this.requestCode = requestCode;
		this.ringtoneType = rType;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user declined before, a rationale dialog comes first; only its OK button
			// issues the real request, while Cancel or dismissing clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio166939.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio166939.this.requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio166939.this.requestCode = -1;
								Audio166939.this.ringtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio166939.this.requestCode = -1;
						Audio166939.this.ringtoneType = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The position stored as rType is passed as setRingtoneOfType's first argument and the
			// request code picks the RingtoneManager type; e.g. code 2 with rType 5 sets track 5
			// as notification sound.
			switch(requestCode) {
				case 1:
					setRingtoneOfType(rType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(rType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(rType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.requestCode = -1;
			this.ringtoneType = -1;
		}
	}

	/**
	 * Always shows an explanation dialog; OK opens the system write-settings page for this package
	 * with request code 50, and onActivityResult resumes the pending request from the fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int rType) {
		this.requestCode = requestCode;
		this.ringtoneType = rType;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// let the user grant the permission in the system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio166939.this.requestCode = -1;
						Audio166939.this.ringtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio166939.this.requestCode = -1;
				Audio166939.this.ringtoneType = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the which argument it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

    /**
     * Brings the whole mini player in line with the service. When the service plays this playlist
     * it sets the bar range to the track duration, fills times and title, keeps progressUpdater
     * going while playing and attaches the seek listener; otherwise it disables the bar, resets
     * the labels to 0:00 and no_track and redraws the list.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // it shows no_track, so an error message set by the receiver stays visible.
                    if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    // -1 means the service has no position yet, so the bar and label show the
                    // start.
                    if(position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);
                    if(audioService.isPlaying()) {
                        // Starts the one-second polling that progressUpdater keeps rescheduling
                        // while the service is playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code also fires this callback
                        // with fromUser false and is ignored.
                        if(fromUser && (audioService != null)) {
                            if(Audio166939.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                // Idle state: covers an unbound service as well as a service busy with another
                // screen's playlist.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the player and reconciles
     * playlists: a service with no playlist, or an empty one, adopts ours without starting
     * playback, while a service whose playlist matches ours replaces ours so both share one object
     * and the adapter follows. Shuffle and repeat icons are refreshed at the end.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // blink the current time display if song is paused
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(audioServicePlaylist)) {
                        // After this both sides hold the same Playlist object, so the current
                        // index and player state changed through either one are seen by the other.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending auto-play starts here without the stopped-or-paused check setupAdapter
                // makes.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, points it at the shared audio_cache.dat and passes this screen's
     * own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();

            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio166939_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time label's visibility to flash the time while paused;
     * stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the bar and time label; it stops
     * rescheduling itself as soon as the service reports not playing, and does nothing once onStop
     * has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(progressBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    if(position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // update progress bar every second if playing
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the options menu has not been created yet the request is kept in progressPending, and
     * onCreateOptionsMenu starts the spinner when it finds the refresh item.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * True for a non-null URL other than the last one that failed. Example: after a BAD_HTML error
     * on stream A, A returns false and its info is shown from the item alone, while stream B still
     * returns true and is fetched.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

	/**
	 * Every AudioServiceReceiver event and most player updates depend on this, so while the
	 * service plays another screen's playlist this player stays idle.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

    /**
     * Requires both the blinker and the label; the label is forced visible so a stop mid-blink
     * does not leave it hidden.
     */
    private void stopBlinking() {
		if((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play intent for that
	 * index, binding first if needed. If the adapter has no item at the index or the service is
	 * not bound, only the playlist index changes.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// The item comes from the adapter, which wraps the same playlist, so a bad index yields
		// null and nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
			startService(intent);
            titleView = null;
            // When not yet bound, onServiceConnected later refreshes the player; when bound the
            // refresh happens at once.
            if(!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reuses one Toast so quick shuffle or repeat taps replace the message instead of queueing new
	 * toasts.
	 */
	private void showToast(String message) {
		if((message != null) && message.length() > 0) {
			if(toast == null) {
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * The pause button shows only while playing and the service is on this playlist; every other
     * case shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = ((playing == true) && isPlayingThisPlaylist());
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Shuffle on keeps the current drawable and uses the accent colour; off resets the drawable
	 * and uses the dimmer tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int tint = tintColor;
		ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SHUFFLE:
					tint = accentColor;
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = tintColor;
					break;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat all and repeat one use the accent colour, off uses the dimmer tint; the final SRC_IN
	 * filter replaces any filter set inside the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int tint = tintColor;
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentColor;
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = tintColor;
					break;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	// fills the track info fields for a stream, with the server metadata if there is any
	private void fillStreamInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		// metadata is compared by reference with TrackInfo2.empty(), which is passed when the URL
		// failed before. A non-empty song title goes under the stream title after a blank line,
		// e.g. stream Radio and song X give Radio, two line separators, then X.
		if(metadata != null && metadata != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A status of 0 reads as offline and any other value as online; listener counts and
			// bitrate fill their format strings, one per line.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state, then on the main thread replaces the progress dialog with the
	 * filled info dialog. Called from the stream task's success callback and directly when the URL
	 * failed before.
	 */
	private void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
		loadTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					fillStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// brings the loaded playlist in line with the one the audio service is using
	private void syncPlaylistState(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if(audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist differs from the current one but matches the new
				// one, the new list takes over the track the service is playing; if it matches
				// neither, the method returns without touching the service.
				if(!audioServicePlaylist.isEqualTo(playlist)) {
					if(!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();

					// find the index of the track the audio service is playing
					if((currentTrackIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if(audioServiceItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioServiceItem);
							if(currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// set current track index in playlist
					if(newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied whenever the service has a playlist, including when
				// its playlist already equalled the current one.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so the new list is handed over in
			// every case except the early return.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Negative positions are ignored; a tap plays that track and logs a Play analytics event.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio166939");
	}

	/**
	 * The group id encodes the action and the item id the position, and onContextItemSelected
	 * decodes them the same way. Track info is offered only when the row has an item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the mini player, wires its buttons, restores saved fields, then gets the playlist
	 * one of three ways: wait for a load or expansion the manager is already running, ask the
	 * manager to load the saved file when the resources describe an expandable playlist, or build
	 * it directly from the resource arrays. Toolbar colours are applied last with -1, meaning no
	 * palette colour yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio166939_activity_title);

		// inflate controls for mini music player
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id declared in its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// set up mini music player controls
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get theme color
		if(appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

        boolean needMetadataTask = false;
		// Restores the permission, dialog and refresh state; a saved pendingItem means a metadata
		// lookup was cut short.
		if(savedInstanceState != null) {
            requestCode = savedInstanceState.getInt("RequestCode", -1);
            ringtoneType = savedInstanceState.getInt("RingtoneType", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                needMetadataTask = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play from the intent applies only on a fresh start, so a recreation after
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

		// get playlist
		if(Audio166939_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio166939_track_types, R.array.Audio166939_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio166939_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio166939_track_types, R.array.Audio166939_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// The max age is one day (86,400,000 ms), or 0 when the info dialog or a lookup is
				// being restored.
				long maxAge = (showingTrackInfo || needMetadataTask) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAge);
			} else {
				// A non-expandable playlist is built synchronously, so the adapter is ready before
				// onStart binds the service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio166939/playlist_11";
				builder = builder.fromResources(this,
										R.array.Audio166939_track_files,
										R.array.Audio166939_track_titles,
										R.array.Audio166939_track_descriptions,
										R.array.Audio166939_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

		// get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded once here.
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON no older than the given age; a PLAYLIST_NOT_LOADED
     * reply makes the receiver expand from resources instead.
     */
    private void loadPlaylistFile(long maxAgeInMillis) {
			Intent intent = new Intent("com.obvavik.shelat.Audio166939.PlaylistManager.action.LOAD", null, this, Audio166939_PlaylistManager.class);
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio166939_playlist.json");
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
			startService(intent);
    }

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Next and previous go to the service only while it plays this playlist; otherwise
	 * they move the local selection and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio166939");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.next) {
				// isPlayingThisPlaylist already ensures audioService is non-null here.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode through getShuffleMode, so the preference, not
				// the icon, decides the next state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
        }
    }

	/**
	 * Decodes the group id as the action and the item id as the track position. Sound actions
	 * check write-settings and then storage permission; the others act at once, calling the cache
	 * service directly when bound and otherwise sending intents to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position and goes to the superclass.
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Showing the progress dialog runs onPrepareDialog, which starts the lookup for
		// pendingItem.
		if(groupId == 6) {
			// track info
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null) {
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		}

		switch(groupId) {
			case 1:
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if(shareMenuEnabled) {
					// Stays null when no item is found, so the chooser starts only for a real
					// track.
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String text = describeTrack(audioItem);
							if(text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: {
				// download the track and play it when done
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent travels as a PendingIntent handed to the download
						// request, together with the playlist id, the manager's action prefix and
						// a pending load intent; downloads are refused for live streams and items
						// that are not downloadable.
						int playRequestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
						if(playlist != null) {
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio166939_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
						}
						Intent loadIntent = Audio166939_PlaylistManager.createLoadIntent(this, "Audio166939_playlist.json");
						playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if(playPendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio166939");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// download the track
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download goes through an intent with
						// autoplay false.
						if(audioCacheService == null) {
							Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio166939");
				break;
			case 16:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows are ignored.
				if(audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: {
				// play the track from the beginning next time
				if(audioService != null && playlist != null) {
					boolean restarted = false;
					// For the current track the service also seeks to 0; for any other track only
					// the stored cache progress is reset, and only when the cache service is
					// bound.
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						restarted = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						restarted = true;
					}
					if(restarted) {
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// delete the downloaded track
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						// Without a bound cache service the delete request goes through an intent
						// to AudioCacheService.
						if(audioCacheService == null) {
							Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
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
		return true;
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio166939_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Passes the fixed key "material" to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Request 50 is the write-settings page opened by requestWriteSettingsPermission. If the
	 * permission is now held and a request is pending, it moves on to the storage check; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if(request == 50) {
			if(canWriteSettings()) {
				if(requestCode != -1 && ringtoneType != -1) {
					ensureStoragePermission(requestCode, ringtoneType);
				}
			} else {
				requestCode = -1;
				ringtoneType = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

	/**
	 * Request codes 1 to 3 are those ensureStoragePermission uses; the position kept in
	 * ringtoneType selects the track.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
		switch(request) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including other request codes and
		// denials.
		requestCode = -1;
		ringtoneType = -1;
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for a configuration change; onPause resets
        // it.
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
        super.onResume();
	}

    @Override
	public void onPause() {
        super.onPause();
		// Runs on every pause so the list returns to the same row on resume or recreation.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * When returning from the background, an expandable playlist is refreshed from the status the
	 * manager last recorded: EXPANDED starts a new expansion, SAVED reloads the file with a
	 * one-day limit, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio166939_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the audio service, binds the cache service and registers the three local receivers;
	 * each step is guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if(!serviceBound && !bindingRequested) {
			bindingRequested = true;
			// bindService with BIND_AUTO_CREATE creates the service when needed but does not
			// deliver this START action to onStartCommand.
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Unlike the audio binding, this is skipped only once connected, so an unconnected request
		// can be issued again.
		if(!cacheBound) {
			cacheBindingRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the player from the service reference already held; onServiceConnected
		// refreshes it again once the binding completes.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the cache task, bindings, receivers and cached views, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving here keeps the playlist file current for the next load in onCreate or onRestart.
		if(playlistExpandable && !Audio166939_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Checking bindingRequested as well releases a binding that has not connected yet.
		if(serviceBound || bindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if(cacheBound || cacheBindingRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingRequested = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next lookup finds the views of the current layout.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Stops the blinker so its runnable no longer touches the label after destruction.
		blinker.stop();
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Mirrors the keys read in onCreate; the scroll position is read from the live dialog only
	 * while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("RequestCode", requestCode);
		outState.putInt("RingtoneType", ringtoneType);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Paints the controls panel with the palette swatch when one was found (-1 means none) and
     * re-tints the controls with the title colour.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if(swatchColor != -1){
			// tint music controls panel
			this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * Creates each managed dialog once; the info dialog's content is filled in onPrepareDialog on
	 * every showDialog. Both OK and cancel clear showingTrackInfo, which onSaveInstanceState and
	 * onPrepareDialog read.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling during a lookup cancels the task and removes the dialog so a fresh
				// one is created next time; with no task running, cancelling just dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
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

	/**
	 * For the info dialog, each section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its field is non-empty and hides all three
	 * otherwise. For the progress dialog it starts the lookup for pendingItem: live streams
	 * through StreamInfoTask2, assets through AssetInfoTask on an opened file descriptor, anything
	 * else through StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == TRACK_INFO_DIALOG) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling earlier could be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The scroll is restored only when a description is shown.
						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if(id == PROGRESS_DIALOG) {
			// pendingItem is read once into a final local so the callbacks below keep using this
			// item even if the field changes.
			final AudioItem item = pendingItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// A stream URL that failed before skips the network and shows the info from
					// the item alone.
					if(isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask2 streamTask = new StreamInfoTask2(new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(TrackInfo2 metadata) {
								showStreamInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only the two status-page errors mark the URL as failed; other
								// codes leave it eligible for another attempt.
								if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
									lastBadHtml = url;
								}
							}
						});
						loadTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showStreamInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						loadTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
						// Each field falls back to the item's own metadata when the lookup
						// returned no info.
						trackInfoTitle = (info != null) ? info.title : item.title;
						trackInfoArtist = (info != null) ? info.artist : item.artist;
						trackInfoAlbum = (info != null) ? info.album : item.album;
						trackInfoYear = (info != null) ? info.year : item.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				// Assets are read from the APK through an asset file descriptor instead of a URL.
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					loadTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets inside a playlist folder are opened as folder/uri, e.g. folder
						// audio and uri a.mp3 give audio/a.mp3; a null or empty folder uses the
						// uri alone.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						// If the asset cannot be opened, the dialog still opens, showing only the
						// item's title and description.
						loadTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
									fillStreamInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask uriTask = new StreamInfoTask(listener);
				loadTask = uriTask;
				uriTask.execute(new String[]{item.uri});
				return;
			}
			// Reached when pendingItem is null; the progress dialog is closed and an error toast
			// shown.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG);
						Toast.makeText(Audio166939.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * The refresh item exists only when refreshNeeded; a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is cleared when refresh is removed so startRefreshAnimation falls back
		// to progressPending.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(itemId);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if(repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(itemId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Share prefers what the service is playing, adding the URI of a downloadable item; otherwise
     * it describes the playlist's current track, and falls back to a listening_to line with the
     * app name. Example: now playing Song with uri u gives the listening_to text for Song, a
     * space, then u.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch(item.getItemId()) {
			case R.id.share:
				String text = "";
				// The now-playing text counts only when it is non-empty and differs from no_track.
				if (audioService != null && audioService.hasTrack()) {
        			String title = audioService.getNowPlayingText();
        			if (title != null && title.length() > 0) {
        				if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isDownloadable()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
        		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        			// Used only when the service has no track and the playlist has a current
        			// index.
        			text = describeTrack(playlist.getCurrentItem());
                }
				if(text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// The list position is saved before the expansion replaces the list, so setupAdapter
			// can scroll back to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio166939");
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return(handled ? handled : super.onOptionsItemSelected(item));
	}

	// handles broadcasts from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// ignore events if not playing audio from this activity
			if(!isPlayingThisPlaylist()) {
				return;
			}

            // update player state to show with correct play/pause icon
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // A missing extra or a string that is not a PlaybackState name makes valueOf
                // throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch(playbackState) {
                    case Preparing:
						if (audioService != null) {
                        	setTitleText(audioService.getNowPlayingText());
                    	}

                    	updatePlayPauseButtons(true);
                    	stopBlinking();
					    if (progressBar != null) {
					        progressBar.setProgress(0);
					    }
                    	setCurrentTimeText("0:00");
                        break;
                    case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label; Playing, Preparing and Stopped stop
                    // it.
                    case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
                        break;
                    case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop a real track title is blanked, while the no_track text is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        	setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so the playing indicator follows the new state.
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // update progress bar display to show current position in playing track
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored after onStop has cleared progressBar.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
                }

			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
           	    String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, a new title is suppressed unless the label currently shows
					// no_track.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
            	setTitleText(nowPlayingText);

            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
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
			if("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both swap in the shared playlist with the stored modes, reconcile it
	 * with the service, rebuild the list and hand it to the service if the service was using the
	 * old list or had none; only LOADED also saves a local copy and refreshes the player.
	 * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old playlist before it is replaced; a service with no
				// playlist also counts.
				boolean wasPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// get default playlist settings
				Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
				Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

				// load the playlist
				Playlist sharedPlaylist = Audio166939_PlaylistManager.getSharedPlaylist();
				if(sharedPlaylist != null) {
					playlist = sharedPlaylist;
					// The stored modes override whatever the loaded file carried.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					// Must run before setupAdapter so a track the service is already playing is
					// the current index when the list is drawn and auto-play checks the service.
					syncPlaylistState(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save local copy
					savePlaylist();

					// hand the new playlist to the audio service if it was using this one
					if (wasPlaying) {
						// audioService cannot be null here, since wasPlaying is false without it.
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the bar and title against the new playlist object.
                    updateSeekBar();

					// blink the current time display if song is paused
					if ((audioService != null) && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}

			} else if("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed against the old playlist before it is replaced.
				boolean wasPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// get default playlist settings
				Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
				Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

				// load the playlist
				Playlist sharedPlaylist = Audio166939_PlaylistManager.getSharedPlaylist();
				if(sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncPlaylistState(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// hand the new playlist to the audio service if it was using this one
					if(wasPlaying) {
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
				}
                // The spinner stops even when the shared playlist was null.
                stopRefreshAnimation();

			} else if("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.obvavik.shelat.Audio166939.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field, which is left unchanged.
				String statusText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text: the title, then artist, album and year joined in parentheses, then the
	 * URI for downloadable items; with no title only the URI is used. Example: title T, artist A
	 * and year Y give T (A, Y). The result is always wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
    	String result = "";
    	if (item != null) {
        	String title = item.title;
        	if ((title != null) && (title.length() > 0)) {
        		String artist = item.artist;
        		String album = item.album;
        		String year = item.year;
        		boolean hasArtist = ((artist != null) && (artist.length() > 0));
        		boolean hasAlbum = ((album != null) && (album.length() > 0));
        		boolean hasYear = ((year != null) && (year.length() > 0));
        		// Only the present parts are joined, e.g. album B alone gives T (B).
        		if (hasArtist || hasAlbum || hasYear) {
        			title += " (";
        			if (hasArtist) {
        				title += artist;
        				if (hasAlbum) {
        					title += ", " + album;
        				}
        				if (hasYear) {
        					title += ", " + year;
        				}
        			} else if (hasAlbum) {
        				title += album;
        				if (hasYear) {
        					title += ", " + year;
        				}
        			} else {
        				if (hasYear) {
        					title += year;
        				}
        			}
        			title += ")";
                }
                // The URI follows after a space, so the shared text carries a link for
                // downloadable items.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
					}
					title += item.uri;
                }
                result = title;
            } else {
            	// Without a title or URI the inner text stays empty.
            	String url = item.uri;
            	if (url != null && url.length() > 0) {
            		result = item.uri;
            	}
            }
        }
        return getString(R.string.listening_to, result);
    }

	// updates the cache states of the playlist items
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Activity whose fields the task reads from its background thread.
		 */
		Audio166939 owner;

		@Override
		protected void onPostExecute(Boolean cacheFound) {
			// The list is redrawn only when a scan finished uncancelled and reported a change.
			if(!isCancelled() && cacheFound && (owner.recyclerView != null)) {
			RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks every playlist item the cache service knows and reconciles its record: pinned
		 * entries lose the downloaded flag unless isWifi is true and the file exists, and
		 * DOWNLOADED entries get the flag under that same condition or fall back to NONE. With the
		 * service bound it also downloads queued items when isOnline is true and marks the current
		 * track playing, streaming or paused, while other playing or streaming entries become
		 * STOPPED.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean cacheFound = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
				// Both network flags are read once, so the whole scan uses one snapshot.
				boolean wifi = NetworkState.isWifi();
				boolean cellular = NetworkState.isOnline();
				if (owner.audioService != null) {
					boolean isPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist isPlaylist is false, and isCurrent
					// is then never used to mark a row.
					AudioItem currentItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = owner.playlist.size();
					for(int index = 0; (index < numTracks) && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if(item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if(owner.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								// Reports a change only when the flag is actually cleared.
								if(cacheItem.pinned) {
									boolean hasFilePath = owner.canUsePlaylistDefault(cacheItem.fileName);
									if (!wifi || !hasFilePath) {
										owner.audioCacheService.setDownloaded(fromUri, false);
										cacheFound = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									cacheFound = true;
									// Any DOWNLOADED entry counts as a change, whether it is
									// flagged or reset.
									boolean hasFilePath = owner.canUsePlaylistDefault(cacheItem.fileName);
									if (wifi && hasFilePath) {
										owner.audioCacheService.setDownloaded(fromUri, true);
									} else {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download only while online, and never for live
								// streams or items that are not downloadable.
								if(cellular && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// Leftover playing or streaming marks on rows other than the
									// service's current track are reset to STOPPED.
									if(!isPlaylist || !isCurrent) {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										cacheFound = true;
									}
								}
							}

                            // update the current track
                            if(isPlaylist && isCurrent) {
								// Neither playing nor paused leaves the current row's state
								// untouched.
								if(owner.audioService.isPlaying()) {
								    if(owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
									cacheFound = true;
                                } else if(owner.audioService.isPaused()) {
									owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									cacheFound = true;
								}
							}
						}
					}
				} else {
					// Without the service only the pinned and downloaded reconciliation runs.
					int numTracks = owner.playlist.size();
					for(int index = 0; (index < numTracks) && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if(item != null) {
							String fromUri = item.uri;
							if(owner.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

								// remove the cache flag unless WIFI is enabled and the file exists
								if(cacheItem.pinned) {
									boolean hasFilePath = owner.canUsePlaylistDefault(cacheItem.fileName);
									if (!wifi || !hasFilePath) {
										owner.audioCacheService.setDownloaded(fromUri, false);
										cacheFound = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									cacheFound = true;
									boolean hasFilePath = owner.canUsePlaylistDefault(cacheItem.fileName);
									if (wifi && hasFilePath) {
										owner.audioCacheService.setDownloaded(fromUri, true);
									} else {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else {
	            if(owner.playlist != null) {
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
			}
			return cacheFound;
		}
	}
}
