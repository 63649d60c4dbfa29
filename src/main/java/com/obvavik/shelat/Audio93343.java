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
 * Serves as the click listener for the transport and mode buttons and as the row-click and
 * row-context-menu listener for PlaylistAdapter. The playlist field may become the very instance
 * the AudioService holds, so many actions first test matches() against the service's playlist
 * before they send commands. Without a match, the controls act only on the local list.
 */
public class Audio93343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Written only by onToolbarSwatchReady when a real swatch arrives, and used there as the
     * background colour of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Starts SetRingtoneService for one track after a chain of checks. The chain is: external
     * storage mounted, a playlist present, a valid index, an item that is not a live stream, and
     * not a ringtone request on a device without telephony. Each failed check shows a long toast
     * and starts nothing. type is the sound code 1 (ringtone), 2 (notification) or 4 (alarm), as
     * getSoundTypeLabel maps it; that method throws for any other code, and it is reached only on
     * the no-storage and live-stream paths.
     */
    private void setAsSound(int track, int type) {
        // The storage check comes first, so the no-storage toast appears even when there is no
        // playlist or the index is bad.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(type)}),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            Intent service;
            AudioItem selectedItem = null;

            // An out-of-range index leaves selectedItem null. That leads to the
            // could-not-get-selected-item toast instead of an exception from getItem.
            if (this.playlist.isValidIndex(track)) {
                selectedItem = this.playlist.getItem(track);
            }

            if (selectedItem != null) {
                // Live streams have no fixed file to install, so all three sound types are refused
                // for them with a label-specific message.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The service is started rather than bound, so no result comes back through
                    // this method. The extras carry the item itself, the playlist folder the
                    // item's uri is relative to, and the numeric sound type.
                    service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    service.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. The request code and track are stored in
     * the pending fields first, because onRequestPermissionsResult and the rationale dialog read
     * them back later. When the permission is already granted, the request code maps straight to a
     * sound type and setAsSound runs now, after which both pending fields return to -1.
     */
    private void setAudioAsSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request waits behind an
            // explanation dialog. OK requests the permission; Cancel, or dismissing the dialog,
            // clears the pending pair so a later result callback finds nothing stale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The request uses the stored pendingRequestCode, so the code later
                            // seen by onRequestPermissionsResult equals the RINGTONE, NOTIFICATION
                            // or ALARM code its switch expects.
                            ActivityCompat.requestPermissions(Audio93343.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio93343.this.pendingRequestCode);
                        } else {
                            // The negative button shares this listener, so any value other than
                            // BUTTON_POSITIVE lands here and drops the pending request.
                            Audio93343.this.pendingRequestCode = -1;
                            Audio93343.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio93343.this.pendingRequestCode = -1;
                        Audio93343.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly. The pending fields stay
            // set, because onRequestPermissionsResult reads pendingTrackIndex to know which track
            // to use.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes and sound types differ for the alarm. For example, ALARM_REQUEST_CODE (3)
        // becomes sound type 4, while ringtone 1 and notification 2 keep their numbers. An unknown
        // code does nothing except the clearing below.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setAsSound(trackIndex, 1);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setAsSound(trackIndex, 2);
                break;
            case ALARM_REQUEST_CODE:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Clearing happens only on this immediate path; the early returns above leave the pair for
        // the permission callbacks to consume.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First permission step, used when canWriteSettings is false, which is possible only on API 23
     * and later. After an explanation dialog, OK opens the system write-settings screen for this
     * package through startActivityForResult. onActivityResult then continues with setAudioAsSound
     * if the permission was granted, or clears the pending pair if it was not.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI selects which app's write-settings toggle the system screen
                    // shows. It is a literal string, so it does not follow getPackageName().
                    intent.setData(Uri.parse("package:com.obvavik.shelat"));
                    // WRITE_SETTINGS_REQUEST_CODE (50) sits apart from the permission codes 1 to
                    // 3, so onActivityResult can recognise this return.
                    Audio93343.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                } else {
                    Audio93343.this.pendingRequestCode = -1;
                    Audio93343.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio93343.this.pendingRequestCode = -1;
                Audio93343.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons get the same click listener, so callers tell them apart by the which argument.
     * Back or outside-tap dismissal goes to cancelListener instead, which is why every caller
     * supplies one that clears the pending pair.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and, when the audio service is bound, with what that service is playing. It
     * returns true when any record changed, so onPostExecute redraws the list. It reads the
     * activity's playlist, cacheService and audioService through the activity field and
     * dereferences it without a check, so that field must be assigned before execute. onStop
     * cancels it with cancel(true).
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93343 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed, and the
         * activity still has a RecyclerView with an adapter.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean updateList = (Boolean) o;
            if(!this.isCancelled() && updateList.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                if(a != null) {
                    a.notifyDataSetChanged();
                }
            }

        }

        /**
         * Two loops. With the audio service bound, a pass also marks the current track as PLAYING,
         * STREAMING or PAUSED and demotes stale playing records to STOPPED. Without it, the pass
         * only checks downloaded and pinned files. Both loops test isCancelled before each item,
         * so a cancel stops the pass at the next item.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean updateDisplay = false;
            Playlist list = this.activity.playlist;
            String url;
            if(list != null && this.activity.cacheService != null) {
                // data is taken from NetworkState.isWifi() and onWifi from
                // NetworkState.isOnline(). Below, data must be true for a cached file to count as
                // present, and onWifi must be true before QUEUED downloads start.
                boolean data = NetworkState.isWifi();
                boolean onWifi = NetworkState.isOnline();
                if(this.activity.audioService != null) {
                    // playingList is true when the service's playlist matches this one. Otherwise
                    // currentItem is AudioItem.empty(), and isCurrent is decided against that
                    // empty item.
                    boolean playingList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int n = 0; n < count && !this.isCancelled(); n++) {
                        AudioItem item = this.activity.playlist.getItem(n);
                        // Null items are skipped and do not count toward the redraw.
                        if(item == null) {
                            continue;
                        }

                        url = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if(this.activity.cacheService.hasItem(url)) {
                            CacheItem cache = this.activity.cacheService.getItem(url);
                            // A pinned record is marked not downloaded unless data is true and its
                            // file exists, and that change requests a redraw. For example, a
                            // pinned record with an existing file while data is false still
                            // becomes not downloaded.
                            if(cache.pinned) {
                                if(!(data && this.activity.cachedFileExists(cache.fileName))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    updateDisplay = true;
                                }
                            } else if(cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if(data && this.activity.cachedFileExists(cache.fileName)) {
                                    this.activity.cacheService.setDownloaded(url, true);
                                } else {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                updateDisplay = true;
                            }

                            // The next branch uses the state held in the CacheItem fetched before
                            // the updates above.
                            CacheItem.CacheState state = cache.state;
                            // QUEUED records start downloading only when onWifi is true and the
                            // item is downloadable and not a live stream. Starting a download does
                            // not by itself request a redraw.
                            if(onWifi && state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track on this playlist is left over from earlier playback and is
                                // set to STOPPED.
                                if(!playingList || !isCurrent) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                        }

                        // The current track's record is set from the live service state: STREAMING
                        // or PLAYING depending on isStreaming while playing, PAUSED while paused.
                        // A stopped service leaves the record unchanged. This runs whether or not
                        // the item had a cache record.
                        if(playingList && isCurrent) {
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }

                                updateDisplay = true;
                            } else if(this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                updateDisplay = true;
                            }
                        }
                    }
                } else {
                    // No audio service bound, so only the file check runs. The continue statements
                    // skip the redraw flag for records that need no change, so updateDisplay
                    // becomes true only after an actual setDownloaded or setState call.
                    int count = this.activity.playlist.size();

                    for(int n = 0; n < count && !this.isCancelled(); n++) {
                        AudioItem item = this.activity.playlist.getItem(n);
                        if(item != null) {
                            url = item.uri;
                            if(this.activity.cacheService.hasItem(url)) {
                                CacheItem cache = this.activity.cacheService.getItem(url);
                                if(cache.pinned) {
                                    if(data && this.activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if(cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(data && this.activity.cachedFileExists(cache.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateDisplay = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                // This branch covers a playlist without a bound cache service; it changes nothing,
                // so the result stays false.
                AudioCacheService cacheService = this.activity.cacheService;
            }

            // The result is boxed because the raw AsyncTask passes results as Object, and
            // onPostExecute casts it back to Boolean.
            return Boolean.valueOf(updateDisplay);
        }

        CacheSyncTask() {
        }
    }

    /**
     * Returns false for a null or empty name and whenever the cache service is not bound.
     * Otherwise it resolves the name to a path through the service and checks that the file
     * exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Applies AudioService broadcasts to the on-screen controls. Every broadcast is ignored unless
     * the service's playlist matches this one, so playback of some other playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio93343.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name. Enum.valueOf throws NullPointerException for
                // a missing extra and IllegalArgumentException for an unknown name.
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				
					// Playing: updateSeekBar refreshes duration and position and schedules
					// progressUpdater, the pause button replaces play, and the time label stops
					// blinking.
					case Playing:
						Audio93343.this.updateSeekBar();
						Audio93343.this.updatePlayButtons(true);
						Audio93343.this.stopTimeBlink();
						break;
					// Paused: the play button returns and the current-time label starts blinking
					// until the next Playing, Stopped or Preparing state.
					case Paused:
						Audio93343.this.updatePlayButtons(false);
						if (Audio93343.this.timeBlinker != null) {
							Audio93343.this.timeBlinker.start();
						}
						break;
					// Stopped: the seek bar is found again if onStop dropped it, position and time
					// go back to zero, and the title is blanked unless it already shows the
					// no_track text.
					case Stopped:
						if (Audio93343.this.seekBar == null) {
							Audio93343.this.seekBar = (SeekBar) Audio93343.this.findViewById(R.id.seekbar);
						}
						if (Audio93343.this.seekBar != null) {
							Audio93343.this.seekBar.setProgress(0);
						}
						Audio93343.this.setCurrentTime("0:00");
						Audio93343.this.updatePlayButtons(false);
						Audio93343.this.stopTimeBlink();
						if (Audio93343.this.statusText != null && !Audio93343.this.statusText.equals(Audio93343.this.getString(R.string.no_track))) {
							Audio93343.this.setTrackTitle("");
						}
						break;
					// Preparing: a new track is loading, so the title comes from the service's
					// now-playing text and the pause button shows before audio starts.
					case Preparing:
						if (Audio93343.this.audioService != null) {
							Audio93343.this.setTrackTitle(Audio93343.this.audioService.getNowPlayingText());
						}
						Audio93343.this.updatePlayButtons(true);
						Audio93343.this.stopTimeBlink();
						if (Audio93343.this.seekBar != null) {
							Audio93343.this.seekBar.setProgress(0);
						}
						Audio93343.this.setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play-state markers follow.
				// recyclerView is dereferenced without a check; onCreate always assigns it.
				RecyclerView.Adapter a = Audio93343.this.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and the time label together. A missing extra
                // means position 0, shown as the formatted value of 0.
                if (Audio93343.this.seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio93343.this.seekBar.setProgress(position);
                    Audio93343.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty or null text falls back to the no_track string. A non-empty text that
                // arrives while the service is Stopped is blanked unless the title already reads
                // no_track. For example: Stopped, statusText "Song A", new text "Song B", so the
                // title becomes "".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio93343.this.getString(R.string.no_track);
                } else if (Audio93343.this.audioService != null && Audio93343.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio93343.this.statusText != null && !Audio93343.this.statusText.equals(Audio93343.this.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                Audio93343.this.setTrackTitle(trackTitle);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio93343.this.setTrackTitle(text);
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
    
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio93343_PlaylistManager. The loaded playlist does not travel in the intent; it is read
     * from the manager's static shared playlist, which the same manager call or expandPlaylist
     * filled.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay = true;
            Playlist loadedPlaylist;

            if ("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so autoPlay turns false when there is no service, or
                // when the service holds a non-null playlist that does not match the current one.
                // A service with no playlist at all keeps autoPlay true.
                if (Audio93343.this.audioService == null || Audio93343.this.audioService.getPlaylist() != null && !Audio93343.this.audioService.getPlaylist().matches(Audio93343.this.playlist)) {
                    autoPlay = false;
                }

                // The modes are read from preferences before the swap and then forced onto the
                // loaded list, so the user's saved shuffle and repeat win over whatever the file
                // held.
                Playlist.RepeatMode repeatMode = Audio93343.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio93343.this.getShuffleMode();

                loadedPlaylist = Audio93343_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio93343.this.playlist = loadedPlaylist;
                    Audio93343.this.playlist.repeatMode = repeatMode;
                    Audio93343.this.playlist.shuffleMode = shuffleMode;

                    // this.playlist is already the new list here, so syncServicePlaylist compares
                    // the service's list with it and passes the track index across when they
                    // match.
                    Audio93343.this.syncServicePlaylist(Audio93343.this.playlist);

                    Audio93343.this.refreshPlaylistView();
                    Audio93343.this.updateShuffleIcon(Audio93343.this.getShuffleMode());
                    Audio93343.this.updateRepeatIcon(Audio93343.this.getRepeatMode());
                    // The loaded list is saved back through the manager; savePlaylist also
                    // republishes it as the shared playlist.
                    Audio93343.this.savePlaylist();
                    if (autoPlay) {
                        // autoPlay can only still be true when audioService is non-null, so this
                        // dereference follows from the test above.
                        Audio93343.this.audioService.setPlaylist(Audio93343.this.playlist);
                        Audio93343.this.audioService.startPosition = 0;
                    }

                    Audio93343.this.updateSeekBar();

                    // If the service is paused on this playlist, the time label blinks, just as
                    // for a Paused broadcast.
                    if (Audio93343.this.audioService != null && Audio93343.this.isPlayingPlaylist() && Audio93343.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio93343.this.timeBlinker != null) {
                        Audio93343.this.timeBlinker.start();
                    }
                }
            } else if ("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved playlist, so the list is rebuilt from the resource arrays; the
            	// result comes back as PLAYLIST_EXPANDED.
            	expandPlaylist();
            } else if ("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, with the same autoPlay precedence, except that
                // nothing is saved here, because expandPlaylist asked the manager to save after
                // expanding.
                if (Audio93343.this.audioService == null || Audio93343.this.audioService.getPlaylist() != null && !Audio93343.this.audioService.getPlaylist().matches(Audio93343.this.playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Audio93343.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio93343.this.getShuffleMode();

                loadedPlaylist = Audio93343_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio93343.this.playlist = loadedPlaylist;
                    Audio93343.this.playlist.repeatMode = repeatMode;
                    Audio93343.this.playlist.shuffleMode = shuffleMode;

                    Audio93343.this.syncServicePlaylist(Audio93343.this.playlist);

                    Audio93343.this.refreshPlaylistView();
                    Audio93343.this.updateShuffleIcon(Audio93343.this.getShuffleMode());
                    Audio93343.this.updateRepeatIcon(Audio93343.this.getRepeatMode());
                    if (autoPlay) {
                        Audio93343.this.audioService.setPlaylist(Audio93343.this.playlist);
                        Audio93343.this.audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops even when no shared playlist was available, so a
                // failed expand does not leave it running.
                Audio93343.this.stopRefreshAnimation();
            } else if (!"com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status stops
                // the spinner; a status name that is not a PlaylistStatus constant makes valueOf
                // throw.
                String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio93343.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service already holds a
        // list that is not equal to this.playlist, the handover goes ahead only if that list
        // matches the new one, and the current track index is then carried across. A service list
        // that matches neither returns early, leaving the service untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is still
                    // the service's current item. Otherwise the current item is searched for in
                    // the new list, first with indexOf and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but its item at 3 is not its current
                    // item. The new list is searched; if the item is found at 5, index 5 is used.
                    // If it is found by neither search, the result is -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The index is applied only when the new list accepts it, so a -1 from the
                    // search leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list, so saveListState later
                // writes a state that agrees with the service.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist, so a freshly bound, empty service
            // receives this list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Completion path for a live-stream info lookup. The task and item fields are cleared at once,
     * so onSaveInstanceState no longer records a pending lookup. The dialog work is posted to the
     * handler, which was created with the activity and so runs on its thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog.
                    Audio93343.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String shoutcastText;

                    // A null result or the shared empty TrackInfo2 (compared by identity) means no
                    // station data: the dialog shows the item title and no statistics section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio93343.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // A song title is placed below the station name after two line separators,
                        // for example "Station", then a blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio93343.this.trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            Audio93343.this.trackInfoTitle = item.title;
                        }

                        // Five lines of station statistics. The first reads online when status is
                        // non-zero and offline when it is 0; the others are current with unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // from a string resource.
                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio93343.this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners}) + newline + Audio93343.this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners}) + newline + Audio93343.this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners}) + newline + Audio93343.this.getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate});
                    }
                    Audio93343.this.trackInfoShoutcast = shoutcastText;

                    // Artist, album and year stay blank for streams, so onPrepareDialog hides
                    // those three sections.
                    Audio93343.this.trackInfoArtist = "";
                    Audio93343.this.trackInfoAlbum = "";
                    Audio93343.this.trackInfoYear = "";
                    Audio93343.this.trackInfoDescription = item.description;
                    Audio93343.this.trackInfoScrollY = 0;
                    Audio93343.this.showingTrackInfo = true;

                    Audio93343.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio93343.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * True when url is non-null and differs from lastHtml, the last stream url whose status page
     * failed with NO_STATUS_PAGE or BAD_HTML. A false result skips the network lookup: if lastHtml
     * equals item.uri, the dialog opens at once with an empty TrackInfo2.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it after layout; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Title shown in the track info dialog, which onPrepareDialog replaces with track_has_no_title
     * when it is null or empty.
     */
    String trackInfoTitle;
    /**
     * View inflated by onCreateDialog for the info dialog. onPrepareDialog and onSaveInstanceState
     * look up its child views, and each stops quietly while it is null.
     */
    private View trackInfoView;
    
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Station statistics text. It is empty for files, which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; non-null means a lookup is pending. It is saved in
     * the bundle, and on recreation it makes onCreate load the playlist with a max age of 0
     * instead of a day.
     */
    AudioItem trackInfoItem;


/**
 * Builds the share text. For example, title "T", album "A", artist "R" and year "Y" give
 * "T (A, R, Y)", and title "T" with only a year gives "T (Y)". When the item shows its URL, a
 * space and the URL are added after this. Without a title the URL is used alone. The result is
 * always wrapped in the listening_to string.
 */
private String getListeningText(AudioItem item)
    {
        // A null item leaves text empty, and the empty string is still formatted into
        // listening_to.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;

                String tagText;

                hasAlbum = album != null && !album.isEmpty();
                boolean hasArtist = artist != null && !artist.isEmpty();
                boolean hasYear = year != null && !year.isEmpty();

                tagText = title;
                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if(hasAlbum || hasArtist || hasYear) {
                    tagText = title + " (";
                    if(hasAlbum) {
                        tagText += album;
                        if(hasArtist) {
                            tagText += ", " + artist;
                        }

                        if(hasYear) {
                            tagText += ", " + year;
                        }
                    } else if(hasArtist) {
                        tagText += artist;
                        if(hasYear) {
                            tagText += ", " + year;
                        }
                    } else if(hasYear) {
                        tagText += year;
                    }

                    tagText += ")";
                }

                // The title is non-empty on this path, so tagText is never empty and a space
                // always separates it from the uri of a remote item.
                if(item.isRemote()) {
                    text = (tagText.length() > 0 ? tagText + " " : tagText) + item.uri;
                } else {
                    text = tagText;
                }
            } else {
                // Without a title, the uri is reused through the title variable; an empty or null
                // uri leaves text "".
                title = item.uri;
                if(title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] {text });
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Rows carry their playlist index as the item id and the action as the group id, so
        // position is the track index. Items with id -1 go to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;

        switch (item.getGroupId()) {

            // Groups 1 to 3 run the two permission steps in order: without write-settings
            // permission, requestWriteSettings comes first; with it, setAudioAsSound checks the
            // storage permission. Each group also needs its menu flag, so a disabled entry is
            // consumed and ignored.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;

            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;

            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_REQUEST_CODE, position);
                    }
                }
                break;

            // Sharing builds text for the row's track instead of the playing one. The app-name
            // fallback applies only if getListeningText returns an empty string. A missing
            // playlist or item shows a toast and starts no chooser.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent mailIntent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = getListeningText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,  new Object[]{ AppUtils.getAppName(this, this.appNameResId)});
                            }

                            mailIntent = new Intent(Intent.ACTION_SEND);
                            mailIntent.setType("text/plain");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (mailIntent != null) {
                        startActivity(mailIntent);
                    }
                }
                break;

            // Storing trackInfoItem before showDialog matters: onPrepareDialog for the progress
            // dialog reads it to start the lookup, and shows a toast when it is null.
            case 6:
                if (this.playlist != null) {
                    AudioItem menuItem = this.playlist.getItem(position);
                    if (menuItem != null) {
                        this.trackInfoItem = menuItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Download-then-play. A PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, which holds it until the download completes. Items that
            // are not downloadable, and live streams, are skipped without a message.
            case 11:
                if (this.playlist != null) {
                    AudioItem menuItem = this.playlist.getItem(position);

                    if (menuItem == null || !menuItem.isDownloadable() || menuItem.type.isLiveStream()) {
                    	break;
                    }
                    // Both PendingIntents get fresh request codes from IdGenerator, since Android
                    // treats intents that differ only in extras as the same PendingIntent, and a
                    // repeated code would replace an earlier one.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = menuItem.title;
                    Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio93343_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                    }
                    // A second PendingIntent carrying a LOAD request for the playlist file rides
                    // along in the play intent's extras.
                    Intent loadIntent = Audio93343_PlaylistManager.createLoadIntent(this, "Audio93343_playlist.json");
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Flags 0 create or reuse a PendingIntent without extra options; a null result
                    // stops the action with a toast.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service takes the request directly. Otherwise the same request
                    // goes as a DOWNLOAD action that starts AudioCacheService, with autoplay true
                    // and the PendingIntent in the extras.
                    if (cacheService != null)
                      {
                          cacheService.download(menuItem.uri, false, true, autoplayIntent);
                      } else
                      {
                          Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          intent.putExtra("com.obvavik.shelat.extra.FROM_URI", menuItem.uri);
                          intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                          intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                          startService(intent);
                      }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio93343");
                }
                break;

            // Plain download: same eligibility checks as download-then-play, but with no
            // PendingIntent and autoplay false.
            case 12:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.download(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
                
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if(cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
                
            // Pause and stop act only on the row that is the current track of this playlist while
            // the service holds it. Auto-resume is turned off first, and the command goes through
            // startService so it reaches the service's own action handling.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // Restart-from-start. On the current track of the playing playlist it seeks to 0 and
            // clears the stored progress; on any other row it only clears the stored progress,
            // which needs the cache service. The rows are redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean hasState;

                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        hasState = true;
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                    } else {
                        hasState = false;

                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            hasState = true;
                        }
                    }
                    if (hasState) {
                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // Deleting a download works with or without a bound cache service; when unbound, the
            // DELETE action starts the service with the item's uri.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if(deleteItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteDownload(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
                
            // Groups 14 and 15 both play the row like a normal tap, including the analytics event.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio93343");
                break;

            default:
                handled = false;
                break;
        }
        // Group ids with no case, such as 5, are passed to the superclass.
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True on any version below API 23, where the write-settings step is skipped; from API 23 on,
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index, so the menu stays as the adapter passed it.
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; the header then shows its
                // title instead of the generic menu title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled) {
                // The ringtone entry is hidden on devices without telephony, matching the refusal
                // in setAsSound.
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * Resolved once in onCreate through AppUtils and used for the app name in the share fallback
     * text.
     */
    int appNameResId = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio93343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen. If writing is now allowed and both pending
        // values are set, the storage step runs; if not, the pending pair is dropped. The
        // superclass sees every result, including this one.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1)
                    if (this.pendingTrackIndex != -1)
                        setAudioAsSound(this.pendingRequestCode, this.pendingTrackIndex);
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The play and pause buttons are looked up lazily; updatePlayButtons shows exactly one of
     * them.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set from the binder in audioConnection, null until the service connects and again after
     * onDestroy. Nearly every use is guarded for null.
     */
    private AudioService audioService;
    /**
     * The list shown on screen. It can be replaced by the loaded or expanded list, or by the
     * service's own instance when that one matches.
     */
    private Playlist playlist;

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        switch (view.getId()) {

            // Play hands this playlist to the service, even a null one, and starts the current
            // index, or 0 without a playlist. Nothing happens before the service is bound.
            case R.id.play:
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio93343");
				}
            	break;

            // Pause and stop send commands whether or not the service is playing this playlist.
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;

            case R.id.prev:

                // Previous and next are sent to the service only while it plays this playlist.
                // Otherwise just the local cursor moves and the rows are redrawn, so the next play
                // starts from there.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();

                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so one tap always toggles between
				// SEQUENTIAL and SHUFFLE.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast
                // naming the new mode.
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
                break;
        }
    }

    /**
     * The cache reconciliation task, if any; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Url of the last stream whose status page could not be read. It is volatile, written by the
     * stream-info error callback, read by isNewHtml and kept in the bundle.
     */
    private volatile String lastHtml;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready. onCreate
     * sets it to false, and refreshPlaylistView and audioConnection clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in cacheConnection. Cache actions use it directly when present and otherwise fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Refresh menu item that hosts the spinner. It is null before the options menu exists and when
     * no refresh action is shown.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner and startRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Only expandable playlists get the refresh action; saved in the bundle so recreation keeps
     * the menu the same.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * Keys for the instance-state bundle, read back under the same names in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids of the two dialogs passed to showDialog, removeDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Keys in the activity's own preferences, written by saveListState; LIST_INDEX_KEY is read
     * again by restoreScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    /**
     * One day in milliseconds, the max age passed to loadPlaylist on a normal start and on restart
     * after a save.
     */
    private static final int DAY_MILLISECS = 86400000;
    /**
     * Used both as permission request codes and as the input to setAudioAsSound's switch.
     */
    static final int RINGTONE_REQUEST_CODE = 1;
    static final int NOTIFICATION_REQUEST_CODE = 2;
    static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means no pending request. Both values survive recreation through the bundle, so a
     * permission result that arrives after a rotation still finds its track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint for the controls until applyThemeColors replaces it.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the audio connection
     * arrives. onStop unbinds both connections if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility flag that the blinker flips on every tick.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation.
     * The first of refreshPlaylistView or audioConnection that can play it uses it, then resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resources expand into a larger list; decides between manager loading and a
     * direct build, and enables refresh.
     */
    private boolean playlistExpandable;
    TrackInfoTask trackInfoTask;

    /**
     * Shared file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the activity-only
     * getPreferences file that keeps the scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF. A stored name that is not a RepeatMode constant makes valueOf
            // throw.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Stored preferences win. loadShuffleMode returns non-null whenever the preferences object
     * exists, so the fallbacks to the playlist, then the service, then SEQUENTIAL apply only if
     * getSharedPreferences returns null. getRepeatMode below follows the same order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
         Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
         Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when none is
     * stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Moves the local cursor, then takes the item from the adapter rather than the playlist. Only
     * when both the item and the service exist is the playlist handed to the service and a PLAY
     * with the index sent. Clearing trackTitleView makes the next setTrackTitle look the view up
     * again.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (a != null) {
            selectedItem = a.getItem(position);
        }

        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent start = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            start.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(start);
            
            this.trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, so onServiceConnected
            // refreshes the controls; when bound, the seek bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(start, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    private static boolean isStorageMounted()
    {
            // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, including
            // read-only, counts as unavailable.
            return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTime(String timeString)
    {
        // The view is looked up lazily and kept. A layout without it makes the call do nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }
    
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                 return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    private void setTrackTitle(String songName)
    {
        // statusText is stored even when the view is missing; the no_track comparisons and the
        // saved bundle rely on it.
        this.statusText = songName;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(songName);
        }
    }
    

    /**
     * Publishes a bare shared playlist, built from the id, modes and owner class with no resource
     * arrays, then asks the manager to EXPAND it from the four resource arrays. The manager saves
     * the result to the playlist file and replies with PLAYLIST_EXPANDED. The spinner runs until
     * that reply or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio93343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93343_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93343/playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio93343_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93343_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93343_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93343_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93343_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93343_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With both the playlist and the service present, it may start playback: a pending
     * autoPlayTrack is used once, otherwise track 0 if playFirstPending. Playback starts only when
     * the service is stopped, or paused on another playlist. Example: autoPlayTrack 2 while paused
     * on this playlist gives no play, but autoPlayTrack still resets to -1.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio93343));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstPending) {
                    return;
                }
                boolean isPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93343");

    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so
        // restoreScrollPosition has a recent value.
        saveListState();
        this.retainingInstance = false;
    }

     /**
      * For the info dialog, each of the artist, album, year, station and description sections
      * shows its heading, divider and text only when its value is non-empty, and all three views
      * are hidden otherwise. For the progress dialog, this is where the lookup starts, so
      * reshowing a removed progress dialog starts a new lookup.
      */
     @Override
     protected void onPrepareDialog(int id, final Dialog dialog)
     {
         TextView title;

         super.onPrepareDialog(id, dialog);

         if (id == TRACK_INFO_DIALOG_ID) {
             // While showingTrackInfo is false or the view has not been inflated, the dialog is
             // left as it is.
             if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
                 return;
             }
             title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
             if (title != null) {
                 String infoTitle;
                 if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
                     infoTitle = getString(R.string.track_has_no_title);
                 } else {
                     infoTitle = this.trackInfoTitle;
                 }
                 title.setText(infoTitle);
             }
             View heading = this.trackInfoView.findViewById(R.id.artist_heading);
             View line = this.trackInfoView.findViewById(R.id.artist_line);
             title = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

             if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                 if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                 }
                 if (line != null) {
                     line.setVisibility(View.VISIBLE);
                 }
                 if (title != null) {
                     title.setText(this.trackInfoArtist);
                     title.setVisibility(View.VISIBLE);
                 }
             } else
             {
                 if (heading != null) {
                     heading.setVisibility(View.GONE);
                 }
                 if (line != null) {
                     line.setVisibility(View.GONE);
                 }
                 if (title != null) {
                     title.setVisibility(View.GONE);
                 }
             }

             heading = this.trackInfoView.findViewById(R.id.album_heading);
             line = this.trackInfoView.findViewById(R.id.album_line);
             title = (TextView) this.trackInfoView.findViewById(R.id.album_text);
             if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                 if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                 }
                 if (line != null) {
                     line.setVisibility(View.VISIBLE);
                 }
                 if (title != null) {
                     title.setText(this.trackInfoAlbum);
                     title.setVisibility(View.VISIBLE);
                 }
             } else {
                 if (heading != null) {
                     heading.setVisibility(View.GONE);
                 }
                 if (line != null) {
                     line.setVisibility(View.GONE);
                 }
                 if (title != null) {
                     title.setVisibility(View.GONE);
                 }
             }
             heading = this.trackInfoView.findViewById(R.id.year_heading);
             line = this.trackInfoView.findViewById(R.id.year_line);
             title = (TextView) this.trackInfoView.findViewById(R.id.year_text);
             if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                 if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                 }
                 if (line != null) {
                     line.setVisibility(View.VISIBLE);
                 }
                 if (title != null) {
                     title.setText(this.trackInfoYear);
                     title.setVisibility(View.VISIBLE);
                 }
             } else {
                 if (heading != null) {
                     heading.setVisibility(View.GONE);
                 }
                 if (line != null) {
                     line.setVisibility(View.GONE);
                 }
                 if (title != null) {
                     title.setVisibility(View.GONE);
                 }
             }
             heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
             line = this.trackInfoView.findViewById(R.id.shoutcast_line);
             title = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
             if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                 if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                 }
                 if (line != null) {
                     line.setVisibility(View.VISIBLE);
                 }
                 if (title != null) {
                     title.setText(this.trackInfoShoutcast);
                     title.setVisibility(View.VISIBLE);
                 }
             } else {
                 if (heading != null) {
                     heading.setVisibility(View.GONE);
                 }
                 if (line != null) {
                     line.setVisibility(View.GONE);
                 }
                 if (title != null) {
                     title.setVisibility(View.GONE);
                 }
             }
             heading = this.trackInfoView.findViewById(R.id.description_heading);
             line = this.trackInfoView.findViewById(R.id.description_line);
             title = (TextView) this.trackInfoView.findViewById(R.id.description_text);
             if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                 if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                 }
                 if (line != null) {
                     line.setVisibility(View.VISIBLE);
                 }
                 if (title != null) {
                     title.setText(this.trackInfoDescription);
                     title.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after the pending layout, when the text has
                     // a height to scroll within.
                     final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                         scrollView.post(new Runnable()
                         {
                             @Override
                             public void run() {
                                 scrollView.scrollTo(0, Audio93343.this.trackInfoScrollY);
                             }
                         });
                     }
                 }
             } else
             {
                 if (heading != null) {
                     heading.setVisibility(View.GONE);
                 }
                 if (line != null) {
                     line.setVisibility(View.GONE);
                 }
                 if (title != null) {
                     title.setVisibility(View.GONE);
                 }
             }
         } else if (id == GET_TRACK_INFO_DIALOG_ID) {
             final AudioItem item = this.trackInfoItem;

             // Without an item, for example after a rotation with nothing pending, the progress
             // dialog is removed and a toast is shown; both happen in a posted runnable, after
             // preparation completes.
             if (item == null) {
                 if (this.handler != null) {
                     this.handler.post(new Runnable()
                     {
                         @Override
                         public void run() {
                             Audio93343.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                             Toast.makeText(Audio93343.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                         }
                     });
                 }
                 return;
             }

             // Live streams ask the station status page through StreamInfoTask2, unless that url
             // already failed, in which case the dialog opens at once without statistics.
             if (item.type.isLiveStream()) {
                 if (isNewHtml(item.uri)) {
                     this.trackInfoItem = item;
                     Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                         @Override
                         public final void onDownloaded(TrackInfo2 trackInfo) {
                             Audio93343.this.showTrackInfo(item, trackInfo);
                         }

                         @Override
                         public final void onError(String url, int code) {
                             // Only these two codes record the url, so other failures try the
                             // network again on the next request.
                             if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                 Audio93343.this.lastHtml = url;
                             }
                         }
                     };

                     StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                     this.trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{ item.uri });
                 } else {
                     showTrackInfo(item, TrackInfo2.empty());
                 }
             } else {
                 this.trackInfoItem = item;

                 // Shared by the asset and stream lookups. On the result it clears the pending
                 // fields, removes the progress dialog and opens the info dialog with the tags.
                 TrackInfoCallback callback = new TrackInfoCallback() {
                     @Override
                     public final void onTrackInfo(TrackInfo info) {
                         // A null result is replaced by a new TrackInfo, so the four-argument
                         // overload still runs and the dialog opens.
                         TrackInfo tags = (info != null) ? info : new TrackInfo();
                         onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
                     }

                     public final void onTrackInfo(String infoTitle, String artist, String album, String year) {
                         Audio93343.this.trackInfoTask = null;
                         Audio93343.this.trackInfoItem = null;
                         Audio93343.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);

                         // An empty tag title falls back to the playlist's title for the item.
                         Audio93343.this.trackInfoTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : item.title;
                         Audio93343.this.trackInfoArtist = artist;
                         Audio93343.this.trackInfoAlbum = album;
                         Audio93343.this.trackInfoYear = year;
                         Audio93343.this.trackInfoShoutcast = "";
                         Audio93343.this.trackInfoDescription = item.description;
                         Audio93343.this.trackInfoScrollY = 0;
                         Audio93343.this.showingTrackInfo = true;
                         Audio93343.this.showDialog(TRACK_INFO_DIALOG_ID);
                     }
                 };

                 if (item.isAsset())
                 {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                     this.trackInfoTask = assetInfoTask;
                     try {
                         String url = item.uri;
                         String folder = this.playlist != null ? this.playlist.folder : null;
                         String path = url;
                         // Assets live under the playlist folder when it is set and non-empty; for
                         // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                         if ((folder != null) && (!"".equals(folder))) {
                             path = folder + "/" + url;
                         }
                         AssetFileDescriptor[] param = new AssetFileDescriptor[1];
                         param[0] = getAssets().openFd(path);
                         assetInfoTask.execute(param);
                     } catch (IOException e) {
                         e.printStackTrace();
                         this.trackInfoTask = null;
                         this.trackInfoItem = null;
                         if (this.handler != null) {
                             this.handler.post(new Runnable()
                             {
                                 @Override
                                 public void run() {
                                     Audio93343.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                     Audio93343.this.showingTrackInfo = true;
                                     Audio93343.this.trackInfoTitle = item.title;
                                     Audio93343.this.trackInfoShoutcast = "";
                                     Audio93343.this.trackInfoArtist = "";
                                     Audio93343.this.trackInfoAlbum = "";
                                     Audio93343.this.trackInfoYear = "";
                                     Audio93343.this.trackInfoDescription = "";
                                     Audio93343.this.showDialog(TRACK_INFO_DIALOG_ID);
                                 }
                             });
                         }
                     }
                 }
                 else
                 {
                     // Items that are not assets are read from their uri by StreamInfoTask.
                     StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                     this.trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{ item.uri });
                 }
             }
         }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current mode; any mode other than SEQUENTIAL
        // checks the shuffle-on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

			// Repeat defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS
			// checks it.
			int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

                MenuItem item = repeatMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Result of the storage permission. A grant calls setAsSound with the parked track and the
        // mapped sound type, alarm again becoming 4. A denial or an empty result array does
        // nothing. The pending pair is cleared for every code, including after the superclass
        // handles other codes.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 1);
                }

                break;

            case NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 2);
                }

                break;

            case ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's last status decides the next step:
        // EXPANDED rebuilds from resources, SAVED reloads the file with a one-day max age, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio93343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change recreation until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves permission, lookup and dialog state under the keys onCreate reads back. The scroll
        // offset is read from the live scroll view only while the info dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (this.trackInfoItem != null) {
            // Written only while a lookup is pending; onCreate treats its presence as a reason to
            // load the playlist with max age 0.
            outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, this.lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);

        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing shows as an always-visible action with its icon, or is removed entirely when
        // disabled.
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now; otherwise refreshItem is cleared so the spinner helpers do
        // nothing.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy()
    {
        // Stops the blinker and cancels any pending lookup before the service reference is
        // dropped.
        timeBlinker.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {

            // The shuffle entries leave handled false, so after the mode changes the superclass
            // also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so restoreScrollPosition can return
                // to it once the rebuilt list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio93343");
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                
            	handled = true;
            	break;
            	
            case R.id.share:

            	String text = "";

				// The service's track is preferred whenever the service has one, even from another
				// playlist. Its now-playing text is used unless it equals no_track, and a remote
				// item's uri is appended after a space. Example: text "Song", remote item, gives
				// listening_to("Song") followed by a space and the uri.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, new Object[]{title});
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = getListeningText(this.playlist.getCurrentItem());
				}

                // If no text was found, the share names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameResId)});
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                handled = true;
            	break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb)
    {
		// A swatch of -1 means none, so the controls keep their background; the text colour is
		// applied either way.
		if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
		}
        applyThemeColors(textRgb);
    }

    /**
     * A textColor of -1 means take the primary text colour of the toolbar theme, if that attribute
     * resolves; otherwise themeColor keeps its previous value. indicatorColor is derived from the
     * theme's secondary text colour, with themeColor as the fallback argument. The shuffle and
     * repeat indicators get indicatorColor, and updateShuffleIcon and updateRepeatIcon switch them
     * to themeColor while a mode is active.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1) {
            int themeResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResid != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResid));
            }
        } else {
            this.themeColor = textColor;
        }
        this.indicatorColor = this.themeColor;
        int themeResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResid != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResid), this.themeColor);
		}
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout that holds the recycler, the controls stub
        // and the ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and restores bundle state, then picks the playlist source. If the
        // manager is already loading or expanding, its broadcast will deliver the list. An
        // expandable playlist is loaded from the file, and any other playlist is built from the
        // resource arrays and shown at once.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93343_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout and
            // are still found by R.id lookups.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }


        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is assumed present: later code calls getAdapter on it without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean skipPlaylist = false;

        if (savedInstanceState != null)
        {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            // An open info dialog or a pending lookup makes skipPlaylist true, which makes the
            // playlist load with max age 0 instead of a day.
            skipPlaylist = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            this.showingTrackInfo = skipPlaylist;
            this.lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO));
            if (this.trackInfoItem != null) {
                skipPlaylist = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);

            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);

            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is pushed to the title view at once, so the title survives
            // rotation before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh creation, so a rotation does not start the auto-play track
			// again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
        this.playFirstPending = false;

        // A load or expand already in progress is not restarted; its broadcast will fill the list,
        // and a running expand shows the spinner now.
        if (Audio93343_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Computed only on a fresh creation; after recreation the bundle already restored
                // both flags.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93343_track_types, R.array.Audio93343_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio93343_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93343_track_types, R.array.Audio93343_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes one day normally and 0 when an info dialog or lookup is being restored.
                loadPlaylist(!this.showingTrackInfo && !skipPlaylist ? DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio93343/playlist_42";
                builder = builder.fromResources(this, R.array.Audio93343_track_files, R.array.Audio93343_track_titles, R.array.Audio93343_track_descriptions, R.array.Audio93343_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // The directly built list goes straight to the adapter, with no manager round
                // trip.
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,  (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The info dialog inflates trackInfoView once and keeps it for onPrepareDialog. OK or cancel
     * ends showingTrackInfo, so a later recreation does not reopen it. The progress dialog, when
     * cancelled, cancels the lookup task and removes itself, so the next request builds and
     * prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                 LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio93343.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio93343.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Dialog.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; if the task already finished, the
                        // callback has already removed this dialog.
                        if (Audio93343.this.trackInfoTask != null) {
                            Audio93343.this.trackInfoTask.cancel(true);
                            Audio93343.this.trackInfoTask = null;
                            Audio93343.this.trackInfoItem = null;

                            Audio93343.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once per start. onStop unbinds both, and the flags
        // stop a second onStart from binding twice.
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent start = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);

            // Player type 0 is sent with the START action, the same value the play paths use.
            start.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            bindService(start, this.audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null, so every start registers it exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Called before the service connects, so the controls first show their idle state;
        // onServiceConnected refreshes them again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would hand it the same shared list twice.
        if (this.playlistExpandable && !Audio93343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Either flag means bindService was called, so both connections are unbound; clearing the
        // flags lets the next onStart bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find fresh views after the activity
        // restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Applies the mode to the service, the local list and the icon, then commits it to preferences
     * synchronously so getRepeatMode reads it back at once. The toast appears only for a non-empty
     * message, which the option-menu path leaves null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled only when
     * there is no local list or its order differs, so when both are the same instance, as after
     * onServiceConnected adopts it, it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || (!playlist.hasSameOrder(this.playlist))) {
                    playlist.shuffle();
                }
            }

        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

	/**
	 * The pause button shows only when playback is on and the service holds this playlist; any
	 * other case shows the play button.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = false;

		if (isPlaying && isPlayingPlaylist()) {
			showPause = true;
		}

        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * True whenever the service holds a matching playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingPlaylist() {
		if ((this.audioService != null) && (this.playlist != null)
				&& (this.playlist.matches(this.audioService.getPlaylist()))) {
			return true;
		}
		return false;
	}

    /**
     * Asks the manager to load the playlist file. maxAge is passed through as given, and the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio93343.PlaylistManager.action.LOAD", null, this, Audio93343_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93343_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The list reaches the manager through the shared static field, not the intent, so it is set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93343.PlaylistManager.action.SAVE", null, this, Audio93343_PlaylistManager.class);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93343_playlist.json");

        Audio93343_PlaylistManager.setSharedPlaylist(this.playlist);

        startService(intent);
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. With a
            // playlist, its playerState name and current index are saved too; playerState must be
            // non-null, since name() is called on it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, position);
                    if (this.playlist != null) {
                        prefsEditor.putString(STATE_KEY, this.playlist.playerState.name());
                        prefsEditor.putInt(TRACK_INDEX_KEY, this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * On connection, the service comes from the binder's serviceRef. If the service already has a
     * non-empty list that matches, the activity adopts that instance so both share one index and
     * order; an empty service receives the activity's list; a different non-empty list is left
     * alone. A pending auto-play track, or else playFirstPending, then starts playback, and the
     * mode icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio93343.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio93343.this.serviceBound = true;
            Audio93343.this.updateSeekBar();
            if (Audio93343.this.audioService != null && Audio93343.this.isPlayingPlaylist()
                    && Audio93343.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio93343.this.timeBlinker != null) {
                    Audio93343.this.timeBlinker.start();
                }
            }

            if (Audio93343.this.playlist != null && Audio93343.this.audioService != null)
            {
                Playlist servicePlaylist = Audio93343.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio93343.this.playlist.matches(servicePlaylist)) {
                        Audio93343.this.playlist = servicePlaylist;
                        Audio93343.this.audioService.startPosition = 0;
                        Audio93343.this.audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio93343.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio93343.this.audioService.setPlaylist(Audio93343.this.playlist);
                    Audio93343.this.audioService.startPosition = 0;
                    Audio93343.this.audioService.setAutoResume(false);
                }

                if (Audio93343.this.autoPlayTrack >= 0)
                {
                    Audio93343.this.playTrack(Audio93343.this.autoPlayTrack);
                    Audio93343.this.autoPlayTrack = -1;

                    Audio93343.this.playFirstPending = false;
                } else if (Audio93343.this.playFirstPending)
                {
                    Audio93343.this.playTrack(0);
                    Audio93343.this.playFirstPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = Audio93343.this.getShuffleMode();
            Audio93343.this.updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = Audio93343.this.getRepeatMode();
            Audio93343.this.updateRepeatIcon(repeatMode);

        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio93343.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	// The cache service is switched to the shared audio_cache.dat file and asked to merge
        	// and delete the per-screen Audio93343_cache.dat file.
        	Audio93343.this.cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
        	Audio93343.this.cacheBound = true;

        	Audio93343.this.cacheService.switchToCache("audio_cache.dat");
        	Audio93343.this.cacheService.requestMergeAndDelete("Audio93343_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect clears only the bound flag and loadTask; cacheService keeps its last
            // reference.
            Audio93343.this.cacheBound = false;
            Audio93343.this.loadTask = null;
        }
    };

    private MetadataTask loadTask;

    /**
     * Without a refresh item yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a remembered request cannot start the
     * spinner later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it themeColor. SEQUENTIAL and any other mode
     * reset the drawable and tint it indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                   button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable.
     * The active modes are tinted themeColor and OFF indicatorColor; the last setColorFilter call
     * in a branch is the one that holds.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {

                case OFF:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

            		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            		view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

            		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary ));
            		view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each tick sets the current-time label visible or invisible from timeVisible and then flips
     * the flag, so the label blinks while paused. It does nothing until currentTimeView has been
     * looked up.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run() {
            if (Audio93343.this.currentTimeView != null) {
                if (Audio93343.this.timeVisible) {
                    Audio93343.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio93343.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio93343.this.timeVisible = (!Audio93343.this.timeVisible);
            }
        }
    });

    /**
     * Acts only when the label view is known, and always leaves the label visible.
     */
    private void stopTimeBlink() {
        if ((this.timeBlinker != null) && (this.currentTimeView != null)) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. When the service is
     * not on this playlist, every control resets and the title shows no_track. Otherwise the
     * maximum, position, total time and title come from the service, with -1 shown as "0:00".
     * progressUpdater is scheduled for one second later if the service is playing.
     */
    private void updateSeekBar()
    {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar == null) {
            return;
        }
        if ((this.audioService == null) || (!isPlayingPlaylist())) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no text is set yet, it shows no_track, or the
                // view is not cached, so a message set by an ERROR broadcast can stay.
                if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                    // Only user drags seek, and only on this playlist. The time label follows the
                    // thumb either way, so the bar stays responsive when the service is on another
                    // list.
                    if ((fromTouch) && (Audio93343.this.audioService != null)) {
                        if (Audio93343.this.isPlayingPlaylist()) {
                            Audio93343.this.audioService.seekTo(progress);
                        }
                        Audio93343.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Shows play or pause to match the service's current state.
            updatePlayButtons(this.audioService.isPlaying());
        }
    }


    /**
     * Refreshes position and time once per second while the service plays, and stops rescheduling
     * itself when playback stops or the service or seek bar is gone. A position of -1 is passed to
     * the seek bar as is, and the time label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (Audio93343.this.audioService == null) {
                return;
            }
            if (Audio93343.this.seekBar == null) {
                return;
            }
            int position = Audio93343.this.audioService.getPosition();
            if (position != -1) {
                Audio93343.this.seekBar.setProgress(position);
                Audio93343.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                Audio93343.this.seekBar.setProgress(position);
                Audio93343.this.setCurrentTime("0:00");
            }
            if (Audio93343.this.audioService.isPlaying()) {
                Audio93343.this.seekBar.postDelayed(Audio93343.this.progressUpdater, 1000L);
            }
        }
    };
}
