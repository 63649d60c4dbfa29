/*
 * Runs a music-player screen: a RecyclerView playlist, transport buttons, a seek bar with time
 * labels, and a per-row context menu for track info, sharing, downloads and setting a ringtone,
 * notification or alarm sound. onStart binds a playback service and a cache service and registers
 * three local broadcast receivers; onStop undoes all of this and may ask the playlist manager
 * service to save the list. The playlist is either built straight from resource arrays or loaded
 * or expanded by that manager, whose broadcasts swap in its current playlist and copy it into the
 * playback service.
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
 * Serves as the click listener for the control buttons and as both the row-click and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistView passes this three times when it
 * creates the adapter.
 */
public class Audio132688 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Extra-value indicating a ringtone sound type.
     */
    private static final int RINGTONE_SOUND = 1;
    /**
     * Extra-value indicating a notification sound type.
     */
    private static final int NOTIFICATION_SOUND = 2;
    /**
     * Extra-value indicating an alarm sound type.
     */
    private static final int ALARM_SOUND = 4;

    /**
     * Key used to store/recall auto-play track index.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Key used to store/recall whether auto-play was triggered by notification.
     */
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Bundle key for pendingItem; onCreate treats its presence as a track-info lookup that was in
     * progress when the activity was recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle key that carries lastBadHtml across recreation, so a stream URL whose status lookup
	 * failed is still skipped afterwards.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle key for refreshInProgress: a refresh spinner that was asked for before the options
     * menu item existed.
     */
    private static final String START_PROGRESS_ON_RESUME_KEY = "StartProgressWhenActionReady";
    /**
     * Bundle key for needRefresh, which decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Bundle key for the track-info dialog's scroll offset; it is written only while that dialog
     * is showing.
     */
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Key inside the getPrefs file; the value is a RepeatMode name() and is read back with
	 * valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Key inside the getPrefs file; the value is a ShuffleMode name() and is read back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, until removeDialog is called,
     * and onPrepareDialog refills it on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is kept even when the title view cannot be found, so
     * it survives in the saved bundle.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; every use checks it
     * for null, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    int infoScrollY;
    /**
     * These info fields hold the contents of the track-info dialog; fillTrackInfo and the
     * track-info callback write them, and they are saved to and restored from the bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose track info is being fetched; it is non-null only between choosing Track Info and
     * showTrackInfo or a cancel.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile so that a write from a download-listener callback is seen by the thread that later
     * reads it in isNewStatus.
     */
    volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the service are ready;
	 * onCreate sets it false, and it is cleared after use.
	 */
	private boolean autoPlayPending;
	private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can apply it once the menu is built.
     */
    private boolean refreshInProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once with AppUtils.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a sound-setting flow that is
     * waiting on a permission; -1 when none is waiting.
     */
    private int pendingPermRequest = -1;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu;
     * onRequestPermissionsResult passes it to setAsSoundType as the position.
     */
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values; applyToolbarColors replaces both in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int selectedTint = -536870913;
    private int unselectedTint = -536870913;
    /**
     * serviceBinding marks a bindService call that has been made but not yet connected; together
     * with serviceBound it stops onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Blinker state: true while the current-time label is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created on the thread that builds the activity, so work posted to it from task callbacks
     * runs on that thread and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it refreshes the controls, reconciles the two
     * playlists and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the bound service returns a ServiceBinder; any other binder would
            // throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls reflect whatever the
			// service was already doing.
			updateSeekBarAndControls();

            // A service that is paused on this list makes the time label blink straight away, as
            // the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

				// A non-empty service list that matches ours replaces our own instance, so the
				// activity and service share one object and its current index; with no list or an
				// empty one, ours is handed to the service; a non-empty list that does not match
				// is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

                // An explicit track from the intent takes precedence over the generic
                // play-first-track request; both are cleared so auto-play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
					autoPlayPending = false;
                } else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
                }
			}
			updateModeIcons();
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
	};

    /**
     * Connection to AudioCacheService; cacheService stays null until this connects, so download
     * and delete actions fall back to startService intents in the meantime.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the cache service is asked to merge
            // and delete this screen's own cache file.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio132688_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped together with the service it watched.
            cacheObserver = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips between INVISIBLE and VISIBLE, using timeHidden to remember which
                // one was last set.
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    // Refreshes the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both the service and the seek bar may be gone (onStop nulls seekBar), in which case
            // the loop ends without rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself only while playing, so a pause or a stop ends the loop
                    // without removing callbacks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, then telephony for ringtones only. The first failing check shows a toast;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSoundType(int position, int soundType) {
        AudioItem selected = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                if (selected != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (selected.type.isLiveStream()) {
                        String t = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, t, Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only RINGTONE_SOUND is refused there.
                        if (hasTelephony() || soundType != RINGTONE_SOUND) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selected);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        } else {
                            // non-phone device, can't set ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String t = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, t, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the sound-type constants 1, 2 and 4, not the request codes 1 to 3; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RINGTONE_SOUND:
                return getString(R.string.ringtone);
            case NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }


	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}


    /**
     * Second step of the sound-setting flow, after the write-settings step. The pending fields are
     * stored first so that the rationale dialog, onRequestPermissionsResult and a recreated
     * activity can all finish the request; when storage write access is already granted, the
     * action runs immediately and the pending fields are cleared.
     */
    private void requestStoragePermissionForSound(final int requestCode, final int position) {
		pendingPermRequest = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when the platform says a rationale is due;
            // otherwise the system permission prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio132688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingSoundType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingSoundType = -1;
							}
						});
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
			// Maps request codes to sound types: 1 to RINGTONE_SOUND, 2 to NOTIFICATION_SOUND and
			// 3 to ALARM_SOUND (value 4); any other code does nothing.
			switch (requestCode) {
				case 1:
					setAsSoundType(position, RINGTONE_SOUND);
					break;
				case 2:
					setAsSoundType(position, NOTIFICATION_SOUND);
					break;
				case 3:
					setAsSoundType(position, ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingPermRequest = -1;
			pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * millisecsStale. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second of these starts an expand.
     */
    private void schedulePlaylistLoad(long millisecsStale) {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio132688.PlaylistManager.action.LOAD", null, this,
                Audio132688_PlaylistManager.class);

        String filename = "Audio132688_playlist.json";
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsStale);
        startService(serviceIntent);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio132688_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Candidate parent activity class names come from a string-array resource.
	 */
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
		// Delegates to the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// restart current operation
					if (pendingPermRequest != -1 && pendingSoundType != -1) {
						requestStoragePermissionForSound(pendingPermRequest, pendingSoundType);
					}
				} else {
					pendingPermRequest = -1;
					pendingSoundType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored, so the id lookups below cannot throw.
		if (view == null) {
			return;
		}

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service, so it switches the
                // service away from any other list it was on, starting at this list's current
                // index (0 when there is no list).
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(i);


				String event = getAnalyticsEventName();
				String category = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio132688");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, Prev is sent to it; otherwise only the local
            // cursor moves and the list is redrawn, and no playback starts. Next below works the
            // same way.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // update the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // update the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF.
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
	public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != RecyclerView.NO_POSITION) {
            AudioItem selected;
            int group = item.getGroupId();

			Intent sendIntent;
			Intent serviceIntent;
            switch (group) {
				// Track info: the item is stored and the progress dialog shown; onPrepareDialog
				// starts the actual lookup.
				case 6:
                    // Track Info
					if (playlist != null) {
						selected = playlist.getItem(id);
						if (selected != null) {
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
					break;
				// Sound setting is a chain: if WRITE_SETTINGS is missing it is requested first and
				// onActivityResult resumes; then storage permission; then setAsSoundType. Cases 2
				// and 3 follow the same pattern.
				case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, id);
                        } else {
                            requestWriteSettingsForSound(1, id);
                        }
                    }
                    break;
                case 2:
                    // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, id);
                        } else {
                            requestWriteSettingsForSound(2, id);
                        }
                    }
                    break;
                case 3:
                    // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, id);
                        } else {
                            requestWriteSettingsForSound(3, id);
                        }
                    }
                    break;
                case 4:
					// Share
					if (shareEnabled) {
						sendIntent = null;

						if (playlist != null) {
							selected = playlist.getItem(id);
							if (selected != null) {
								// The share text combines title, album, artist, year and URL as
								// built by buildTrackLabel.
								String text = buildTrackLabel(selected);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
				// Download-then-play for remote, non-live items. A PLAY intent for AudioService
				// (track index, playlist id, manager prefix, title) is wrapped in a PendingIntent
				// that the cache service fires after the download; a playlist-reload PendingIntent
				// travels inside it.
				case 11:
					// Download
					if (playlist != null) {
						selected = playlist.getItem(id);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntents that differ only in extras would otherwise
							// match and, with flags 0, the existing one would be reused with its
							// old extras.
							int key = IdGenerator.next();
							int nextKey;


							String selectedTitle = selected.title;

							serviceIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", id);
							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								String playlistId = playlist.id;

								serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlistId);
							}

							String actionPrefix = Audio132688_PlaylistManager.getPrefix();
							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

							if (selectedTitle != null && !selectedTitle.isEmpty()) {
								serviceIntent.putExtra("com.obvavik.shelat.extra.TITLE", selectedTitle);
							}

							Intent loadIntent = Audio132688_PlaylistManager.createLoadIntent(this, "Audio132688_playlist.json");
							nextKey = IdGenerator.next();
							PendingIntent calledAfterPlaylistLoad = PendingIntent.getService(this,
									nextKey,
									loadIntent,
									0);

							serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", calledAfterPlaylistLoad);

							PendingIntent calledAfterDownload = PendingIntent.getService(this,
									key,
									serviceIntent,
									0
							);

							// The download goes through the bound cache service when there is one;
							// otherwise the same request is sent as a DOWNLOAD start-service
							// intent with AUTOPLAY set.
							if (calledAfterDownload != null) {
								if (cacheService != null) {
									cacheService.download(selected.uri, false, true, calledAfterDownload);
								} else {
									Intent cacheIntent = new Intent(
											"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
									cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", calledAfterDownload);
									startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio132688");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download with no autoplay; live streams and local items are ignored.
				case 12:
					// Download
					if (playlist != null) {
						selected = playlist.getItem(id);
						if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.obvavik.shelat.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
								cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancel works only while the cache service is bound; there is no startService
				// fallback here.
				case 13:
					// Cancel Download
					if (playlist != null && cacheService != null) {
						selected = playlist.getItem(id);
						if (selected != null) {
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				// Group 14 falls through to 15, so both play the row.
				case 14:
					// Play
				case 15:
					playTrackAt(id);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio132688");
					break;
				// Pause and stop (case 17) act only when the service is on this list and the row
				// is its current track; using them on any other row does nothing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (allowed) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							serviceIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (allowed) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							serviceIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Reset: on the current track of a list the service is playing, it seeks to 0 and
				// clears the saved progress; on other rows only the cache service's saved progress
				// is cleared. Either path requires both the service and the playlist, and the list
				// is redrawn only if something was reset.
				case 18:
					// Reset
					boolean reset = false;
					if (audioService != null && playlist != null) {
						boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (allowed) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete goes through the bound cache service, or through a DELETE start-service
				// intent when it is not bound.
				case 19:
					// Delete
					if (playlist != null) {
						selected = playlist.getItem(id);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(selected.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.obvavik.shelat.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
								startService(cacheIntent);
							}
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
     * Builds display title from an AudioItem
     * @param item The AudioItem object
     * @return A string containing parsed display title
     */
    private String buildTrackLabel(AudioItem item) {
	    String label = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                label = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                // The URL is added only when the item reports one, separated from the label by a
                // space.
                if (item.hasUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio132688_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with one from the
			// stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons only need listeners.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            // These restore a sound-setting request that was interrupted by recreation, together
            // with the track-info dialog's state.
            pendingPermRequest = savedInstanceState.getInt("PendingPermRequest", -1);
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            pendingInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title text is shown immediately instead of waiting for a service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ON_RESUME_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

		autoPlayPending = false;
		// While the manager is idle, an expandable list is requested from it, and any other list
		// is built here from resource arrays and shown at once.
		if (!Audio132688_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio132688_track_types, R.array.Audio132688_track_files);
            if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 is used while track info is showing or pending, otherwise one
				// day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillis = showingTrackInfo || pendingInfo ? 0 : 24 * 60 * 60 * 1000;

				schedulePlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used in expandPlaylist, so lists built by either path
				// carry the same id.
				builder.id = "Audio132688/playlist_89";

				builder = builder.fromResources(this, R.array.Audio132688_track_files, R.array.Audio132688_track_titles,
						R.array.Audio132688_track_descriptions, R.array.Audio132688_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from getShuffleMode and getRepeatMode, so the user's saved choices
				// override whatever the resources imply.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// because a restored bundle already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio132688_track_types, R.array.Audio132688_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio132688_PlaylistManager.isSavingOrExpanding(this)) {
				showRefreshMenu();
			}
        }

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 tells applyToolbarColors to take its tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                Dialog alertDialog =
                        builder.setTitle(R.string.audio_context_menu_track_info)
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
                return alertDialog;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds a new one. Nothing happens when no task is
                // pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its own icon; otherwise it is removed
        // from the menu.
        if (shareAsAction) {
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

		// refreshItem is kept only when refreshing applies; a spinner requested earlier is applied
		// now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		blinker.stop();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so it can be restored when the expanded list
                // is redisplayed.
                saveListState();

				expandPlaylist();

				String event = getAnalyticsEventName();
				String category = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio132688");
				handled = true;
				break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            case R.id.share:
				String text = "";

				// Share prefers the service's now-playing text (skipping the no_track placeholder)
				// plus the current item's URL, then the list's current item, and finally the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

		playTrackAt(position);

		String event = getAnalyticsEventName();
		String category = getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio132688");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean valid = playlist != null && playlist.isValidIndex(position);

		AudioItem selected = null;

		if (valid) {
			selected = playlist.getItem(position);

            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; setAsSoundType makes the same
            // check again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled) {
				menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so returning to the screen restores the
		// scroll.
		saveListState();

		// Paired with onRetainCustomNonConfigurationInstance, which sets it true during a
		// configuration change.
		retainedConfig = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		String value;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoTextView != null) {
                        value = infoTitle;
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (value == null || value.length() <= 0) {
                            value = getString(R.string.track_has_no_title);
                        }
                        infoTextView.setText(value);
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistHeaderLine != null) {
                            artistHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistHeaderLine != null) {
                            artistHeaderLine.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumHeaderLine != null) {
                            albumHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumHeaderLine != null) {
                            albumHeaderLine.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearHeaderLine != null) {
                            yearHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearHeaderLine != null) {
                            yearHeaderLine.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    View scHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (scHeaderView != null) {
                            scHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (scHeaderLine != null) {
                            scHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeaderView != null) {
                            scHeaderView.setVisibility(View.GONE);
                        }
                        if (scHeaderLine != null) {
                            scHeaderLine.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    View descHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descHeaderLine = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descHeaderView != null) {
                            descHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descHeaderLine != null) {
                            descHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; a ScrollView
                                // measured at zero height would clamp scrollTo to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeaderView != null) {
                            descHeaderView.setVisibility(View.GONE);
                        }
                        if (descHeaderLine != null) {
                            descHeaderLine.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    // Live streams query their status page unless this URI is the last one that
                    // failed, in which case the title-only dialog is shown at once.
                    if (selectedItem.type.isLiveStream()) {
                        String uri = selectedItem.uri;
                        if (isNewStatus(uri)) {
                            pendingItem = selectedItem;
                            Downloader.DownloadListener taskResult = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 streamInfo) {
                                    showTrackInfo(selectedItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only "no status page" and "bad HTML" errors are remembered,
                                    // so isNewStatus skips this URL next time; other error codes
                                    // allow a retry.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(taskResult);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{uri});
                        } else {
                            showTrackInfo(selectedItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = selectedItem;
                        TrackInfoCallback taskResult = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo streamInfo) {
                                // fillTrackInfo compares against TrackInfo2.empty() by reference
                                // to choose its title-only branch.
                                showTrackInfo(selectedItem, TrackInfo2.empty());
                                // Posted after showTrackInfo's runnable, which clears these fields;
                                // the dialog is made again from them.
                                if (streamInfo != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoArtist = streamInfo.artist;
                                            infoAlbum = streamInfo.album;
                                            infoYear = streamInfo.year;
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskResult);
                            pendingTask = assetTask;
                            try {
                                value = selectedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                // For folder "audio" and uri "a.mp3" the asset path is
                                // "audio/a.mp3"; with a null or empty folder it is just "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + value;
                                } else {
                                    assetPath = value;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(selectedItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask normalTask = new StreamInfoTask(taskResult);
                            pendingTask = normalTask;
                            normalTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio132688.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int checkId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						checkId = R.id.repeat_mode_off; break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all; break;
					default:
						checkId = R.id.repeat_mode_off; break;
				}
				MenuItem checkItem = repeatModeMenu.findItem(checkId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					int soundType = 0;
					switch (requestCode) {
						case 1:
							soundType = RINGTONE_SOUND;
							break;
						case 2:
							soundType = NOTIFICATION_SOUND;
							break;
						case 3:
							soundType = ALARM_SOUND;
							break;
						default:
							break;
					}
					// pendingSoundType holds the row position, which setAsSoundType expects as its
					// first argument.
					setAsSoundType(pendingSoundType, soundType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio132688_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;

				schedulePlaylistLoad(maxAgeMillis);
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
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermRequest", pendingPermRequest);
		outState.putInt("PendingSoundType", pendingSoundType);

        // pendingItem is stored only while a lookup is under way; onCreate reads a missing key as
        // null.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is skipped and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

        outState.putBoolean(START_PROGRESS_ON_RESUME_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under the playback flags; onStop unbinds both in the
        // same way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The playback service is bound with a START action and PLAYER_TYPE 0, and
            // BIND_AUTO_CREATE creates it if it is not running.
            Intent i = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
	        i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so one start registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.shelat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio132688.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio132688.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio132688.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // Runs before the connection completes, so the controls first show the stopped state;
        // onServiceConnected refreshes them again.
        updateSeekBarAndControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when expandable and when the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Audio132688_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinding happens even if the connection is still pending, because a bind request
		// already made must be released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = serviceBinding = false;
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

		// These views are dropped so the next start looks them up again in the current layout.
		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// -1 means no swatch colour, and the controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	private void applyToolbarColors(int tintColor) {
		// With -1 the primary text colour of the toolbar theme is used. The unselected tint is the
		// theme's secondary colour derived from it; without a toolbar theme both tints are equal.
		// Shuffle and repeat start unselected until their icon update recolours them.
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				tintColor = selectedTint = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		} else {
			selectedTint = tintColor;
		}

		unselectedTint = selectedTint;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			unselectedTint = ThemeUtils.getSecondaryTextColor(themeContext, selectedTint);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedTint);
		}
	}

	private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS was granted at install, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
	}

    private void clearSeekBar() {
        // The bar is looked up here because onStop may have set the field to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	private boolean isNewStatus(String s) {
        // Returns false for null or for the last URL whose status lookup failed.
        return s != null && !s.equals(lastBadHtml);
    }

	private boolean isPlayingThisPlaylist() {
		// Used throughout as the test for whether the service's state belongs to this screen; it
		// is false when the service is not bound.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String path) {
		// True only when the cache service is bound, the name is non-empty and the resolved file
		// exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
		if (telephonyManager == null) {
			return true;
		}
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

    private static boolean isExternalStorageMounted() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; MEDIA_MOUNTED_READ_ONLY and every other state fail.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        }
        return writable;
    }

	private Playlist.RepeatMode loadRepeatMode() {
		// A missing key gives OFF, so null comes back only when there are no preferences. A stored
		// name that is not a RepeatMode makes valueOf throw IllegalArgumentException;
		// loadShuffleMode behaves the same way.
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private void playTrackAt(int index) {
        // The local cursor always moves, but playback starts only when the adapter has an item at
        // index and the service is present. The service is then given this list and a PLAY intent
        // for that index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = adapter.getItem(index);
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(i);

            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            // If the connection is down, the same PLAY intent is used to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created the first time and reused afterwards with only its playlist
        // swapped. The saved scroll is then restored, and any pending auto-play runs once.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio132688));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped service always
                // auto-plays, a paused one only when it is paused on another list, and a playing
                // one never does.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void requestWriteSettingsForSound(final int requestCode, final int position) {
		// First step of the sound-setting flow. OK opens the system write-settings screen for this
		// package with request code 50, which onActivityResult handles; Cancel or back clears the
		// pending request.
		pendingPermRequest = requestCode;
        pendingSoundType = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void resetBlinker() {
        // Stops blinking and forces the label visible; nothing happens until the time view has
        // been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void restoreListScroll() {
		// Reads "listIndex" from this activity's private preferences, defaulting to the first row.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		// Saves the first fully visible row; -1 (no row fully visible) becomes 0. The player state
		// and current track are saved with it, and commit writes them synchronously before
		// returning.
		if (layoutManager != null) {
			int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleListItem == -1) {
				firstVisibleListItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleListItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
        }
	}

	private void savePlaylist() {
		// The playlist itself is handed over through the manager's static setter; the intent
		// carries only the file name.
		Intent serviceIntent = new Intent("com.obvavik.shelat.Audio132688.PlaylistManager.action.SAVE", null, this,
				Audio132688_PlaylistManager.class);

		String filename = "Audio132688_playlist.json";
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);

		Audio132688_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	private void syncServicePlaylist(Playlist loaded) {
		// Nothing changes unless the service is bound and a list was loaded. A service list that
		// neither equals this screen's list nor matches the loaded one makes the method return
		// without touching the service; when the service has no list, the loaded one is handed
		// over as it is.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's list equals the activity's current list, no index is carried
				// over and only the playback state is copied. Otherwise the current index is moved
				// into the loaded list below.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is kept as it is when its item is still the service's
					// current item. Otherwise the current item is looked up in the loaded list,
					// first as an item and then by uri; for example, a current item found at
					// position 5 moves the loaded list to index 5. An index that is still invalid
					// leaves the loaded list's cursor unchanged.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same Playing or Paused
				// state the service is in.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

    private void setCurrentTimeText(String text) {
        // Looked up lazily because it may be called before onCreate finds the view or after it was
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // The activity list is reshuffled when switching to SHUFFLE. The service's list is
        // shuffled only when the activity has no list or hasSameOrder reports a different order,
        // which prevents a second reshuffle when both already share one order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
        }

        Playlist playlist = null;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean load = this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true;
                if (load) {
                    playlist.shuffle();
                }
            }
        }

		updateShuffleIcon(shuffleMode);

		// The mode is saved with commit, so getShuffleMode reads the new value immediately.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Menu selections pass null and so change the mode silently; the indicator buttons pass a
		// confirmation message.
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode is pushed to the service, the local list, the icon and the preferences in turn,
        // so each of them agrees even when the others are missing.
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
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

    private void setTrackTitle(String text) {
        // The text is stored first, so it is saved with the instance state even when the view is
        // not found.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside touch calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void expandPlaylist() {
        // An empty playlist with the usual id, source, modes and owner is published through the
        // static setter, then EXPAND is sent with the resource ids of the track arrays.
        // SAVE_AFTER_EXPANDING asks for the result to be saved. Completion arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio132688.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio132688_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio132688/playlist_89";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio132688_PlaylistManager.setCurrentPlaylist(builder.build());

        String filesResIdExtra = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
        String titlesResIdExtra = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
        String descriptionsResIdExtra = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        String typesResIdExtra = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        serviceIntent.putExtra(filesResIdExtra, R.array.Audio132688_track_files);
        serviceIntent.putExtra(titlesResIdExtra, R.array.Audio132688_track_titles);
        serviceIntent.putExtra(descriptionsResIdExtra, R.array.Audio132688_track_descriptions);
        serviceIntent.putExtra(typesResIdExtra, R.array.Audio132688_track_types);

        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132688_playlist.json");
		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshMenu();
	}

    private void showRefreshMenu() {
        // When the menu item does not exist yet the request is remembered, so onCreateOptionsMenu
        // can show the spinner; once the spinner is applied the flag is cleared.
        refreshInProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    private void hideRefreshMenu() {
        // Removing the action view restores the plain refresh icon.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so quick mode changes replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showTrackInfo(final AudioItem selected, final TrackInfo2 trackInfo) {
		// The pending fields are cleared on the calling thread, while the dialog work is posted to
		// the handler because callers include task callbacks.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown; showDialog
					// triggers onPrepareDialog, which reads the fields set just above.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(selected, trackInfo);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(selected.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem selected, TrackInfo2 trackInfo) {
        String title;
		String body;

        // Null or the shared empty instance gives just the item title and an empty status body.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			title = selected.title;
			body = "";
        } else {
            final String EOL = System.getProperty("line.separator");

			title = trackInfo.getSongTitle();
			// With song title "News" and item title "Station", the result is "Station", two line
			// separators, then "News".
			if (title.length() > 0) {
				title = selected.title + EOL + EOL + title;
			} else {
				title = selected.title;
			}

			String status;
			// A status of 0 reads as offline, and any other value as online.
			switch (trackInfo.status) {
				case 0:
					status = getString(R.string.metadata_status_offline);
					break;
				default:
					status = getString(R.string.metadata_status_online);
					break;
			}
			body = status;

			String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
					trackInfo.uniqueListeners);
			body += EOL + listeners;

			listeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			body += EOL + listeners;

			listeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			body += EOL + listeners;

			String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
			body += EOL + bitRate;
        }
        infoTitle = title;
        infoShoutcast = body;
		// Artist, album and year are cleared here; the non-stream callback in onPrepareDialog may
		// fill them in afterwards.
		infoArtist = "";
		infoAlbum = "";
        infoYear = "";
        infoDescription = selected.description;
	}

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's list; in every other case Play is shown,
        // so exactly one of the two is visible.
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int buttonVisibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(buttonVisibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int buttonVisibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(buttonVisibility);
        }
    }

    private void updateModeIcons() {
        // Both indicators are redrawn from the saved or fallback modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			// ONE_TRACK and ALL_TRACKS use the selected tint with their own icons, while OFF and
			// any other mode use the plain repeat icon in the unselected tint.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatModeView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            // SHUFFLE keeps the current drawable and only switches to the selected tint; the other
            // modes reset the shuffle drawable and use the unselected tint.
            int color = unselectedTint;
            switch (shuffleMode) {
                case SHUFFLE:
					color = selectedTint;
					break;
                case SEQUENTIAL:
					shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
                default:
					shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
            }
			shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateSeekBarAndControls() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service is playing this list, the bar is enabled and filled from the
            // service. Otherwise every control is reset to the no-track state and the list is
            // redrawn so no row looks active.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is stored, or the placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = "0:00";
                    // A duration of -1 is shown as 0:00.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only while it plays this list, but the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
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
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
		// A named file is used rather than getPreferences, so the modes live apart from the
		// per-activity scroll state that saveListState writes.
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

    private Playlist.RepeatMode getRepeatMode() {
		// The load gives OFF for a missing key, so the playlist, service and OFF fallbacks apply
		// only when no preferences are available. getShuffleMode works the same way.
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

    private Playlist.ShuffleMode getShuffleMode() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive (Context context, final Intent intent) {
			AudioService.PlaybackState playbackState;

			String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; any other value makes valueOf
				// throw.
				playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					// Preparing shows the pause button and zeroes the time; Stopped clears the
					// bar; Playing resyncs everything and restarts the progress loop; Paused
					// starts the time blinker.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
						resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						break;
					case Stopped:
                        clearSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
                        startBlinker();
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so the rows' playback indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position counts as 0.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder. A real title that arrives while stopped
                // is blanked unless the placeholder is showing, matching the Stopped case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String noTrackTitle = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackTitle)) {
                        trackTitle = "";
                    }
                }
				setTrackTitle(trackTitle);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives playlist manager broadcasts: a loaded or expanded list replaces this screen's
		 * list and is copied into the service; a failed load starts an expand; an expand error
		 * hides the spinner.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, against the old list: true when the service has no
				// list or its list matches the one this screen showed.
				boolean playlistIsBeingPlayed = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist));

				// The user's saved modes are applied to whichever list the manager produced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =  getShuffleMode();

				Playlist onDemandPlaylist = Audio132688_PlaylistManager.getCurrentPlaylist();
				if (onDemandPlaylist != null) {
					playlist = onDemandPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back through the manager immediately.
					savePlaylist();

					if (playlistIsBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBarAndControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
					}
				}
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list can be loaded, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsBeingPlayed = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =  getShuffleMode();

				Playlist onDemandPlaylist = Audio132688_PlaylistManager.getCurrentPlaylist();
				if (onDemandPlaylist != null) {
					playlist = onDemandPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (playlistIsBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager returned no list.
				hideRefreshMenu();
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

				if (stateString != null) {
					// The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING has
					// an effect.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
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
     * Background check that brings each playlist item's cache record in line with the network and
     * the playback service, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio132688 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... args) {
			// Whether each cache record changes depends on the pinned flag, Wi-Fi, whether the
			// file exists and the service's current track.
			Playlist ownerPlaylist = owner.playlist;
			boolean result = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean cellular = NetworkState.isOnline();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(current);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A pinned item stays downloaded only on Wi-Fi with its file on
								// disk; otherwise it is marked not downloaded.
								if (cacheItem.pinned) {
									if (!(wifi && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setDownloaded(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED remote, non-live item starts downloading whenever
								// NetworkState.isOnline() reported true.
								if (cellular && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentTrack)) {
									owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track of the list being played is marked STREAMING or
							// PLAYING while playing, or PAUSED while paused.
							if (samePlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the pinned and downloaded reconciliation
					// runs; every item that has a cache record counts as changed.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (wifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground's boolean arrives boxed; the list is redrawn only when the task was
            // not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
