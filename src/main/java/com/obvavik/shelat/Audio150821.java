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
 * Acts as the click listener for the control buttons and as both the row-click and the
 * context-menu listener for the PlaylistAdapter rows; refreshPlaylistView hands this instance to
 * the adapter for both roles.
 */
public class Audio150821 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour taken from the toolbar swatch and applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several paths compare it with the no_track string to decide whether a newer
     * title may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; neither
     * onServiceDisconnected nor onStop clears it, so a non-null value does not prove a live
     * binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection comes up. Download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null; cancel then does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated afresh each time dialog 2 is created, then read by onPrepareDialog to fill the rows
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; reset to 0 when new info arrives, saved
     * with the instance state and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's contents. fillTrackInfo and the metadata callback
     * write them, the instance state carries them over recreation, and onPrepareDialog hides any
     * row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when the info entry is chosen, saved as a
     * parcelable so onCreate treats the info as being restored, and cleared by showTrackInfo, a
     * cancelled progress dialog, a failed asset open and onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status lookup reported NO_STATUS_PAGE or BAD_HTML; the next
     * info request for that same URL skips the network and shows empty info. Volatile, so a write
     * made on one thread is seen by reads on another. It is also saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for the PlaylistManager to load or expand the list;
     * it drives the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the next refreshPlaylistView or service connection
     * starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item; null before the menu exists and when the list has no refresh
     * action, which is why showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; cleared by its OK button or a cancel, and saved
     * across recreation so onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. onServiceConnected replaces it with the service's instance when the
     * two match, so both sides then share one object and one current index.
     */
    private Playlist playlist;
    private MetadataTask metadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource; used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Request code 1, 2 or 3 chosen from the context menu, kept while a permission dialog or the
     * write-settings screen is out; -1 means nothing is pending. It maps to ringtone type 1, 2 or
     * 4 when SetRingtoneService is started.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track, which startSetRingtoneService takes as its
     * index argument; -1 means nothing is pending. Both pending fields are saved across
     * recreation.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours start with the same constant and are replaced by applyToolbarTheme, which
     * onCreate runs; highlightColor tints the controls and active mode icons, iconColor the
     * inactive mode icons.
     */
    private int highlightColor = -536870913;
    private int iconColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack and onStart
     * bind only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind starts and cleared in onStop; it keeps bindService from being
     * called twice while a bind is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the matching context-menu entries and their handlers; shareMenuEnabled
     * alone gates the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: while false the next tick hides the current time, while true it shows it; every
     * tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is created, so runnables posted to
     * it run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation;
     * -1 means none. It is tried once, by refreshPlaylistView or onServiceConnected, and then
     * reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService; its connect callback reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio150821.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio150821.this.serviceBound = true;
            // The UI refresh runs before the list reconciliation below, so
            // isPlayingCurrentPlaylist is judged against the activity's list as it was at connect
            // time.
            Audio150821.this.refreshPlaybackUi();
            if (Audio150821.this.audioService != null && Audio150821.this.isPlayingCurrentPlaylist()
                    && Audio150821.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio150821.this.startTitleBlink();
            }
            // A non-empty service list that matches ours is adopted and pointed to by the adapter;
            // a non-empty list that does not match is left alone, and a null or empty one is
            // replaced by ours.
            if (Audio150821.this.playlist != null && Audio150821.this.audioService != null) {
                Playlist servicePlaylist = Audio150821.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio150821.this.playlist.matches(servicePlaylist)) {
                        Audio150821.this.playlist = servicePlaylist;
                        Audio150821.this.audioService.startPosition = 0;
                        Audio150821.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio150821.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio150821.this.audioService.setPlaylist(Audio150821.this.playlist);
                    Audio150821.this.audioService.startPosition = 0;
                    Audio150821.this.audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over autoPlayPending; whichever runs is cleared, so a later
                // reconnect does not start playback again.
                if (Audio150821.this.autoPlayTrack >= 0) {
                    Audio150821.this.playTrack(Audio150821.this.autoPlayTrack);
                    Audio150821.this.autoPlayTrack = -1;
                    Audio150821.this.autoPlayPending = false;
                } else if (Audio150821.this.autoPlayPending) {
                    Audio150821.this.playTrack(0);
                    Audio150821.this.autoPlayPending = false;
                }
            }
            // Run last, after the list may have been swapped, so the icons show the modes the
            // screen now uses.
            Audio150821.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference.
            Audio150821.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it switches the service to the shared
     * audio_cache.dat file and passes this screen's own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio150821.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio150821.this.cacheServiceBound = true;
            Audio150821.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio150821.this.audioCacheService.requestMergeAndDelete("Audio150821_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio150821.this.cacheServiceBound = false;
            Audio150821.this.metadataTask = null;
        }
    };
    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Starting from titleBlinkVisible false, tick one hides the time and sets the flag,
            // tick two shows it and clears it, and so on. The null check skips ticks before the
            // time view has been looked up.
            if (Audio150821.this.currentTimeView != null) {
                if (Audio150821.this.titleBlinkVisible) {
                    Audio150821.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio150821.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio150821.this.titleBlinkVisible = !Audio150821.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling seek bar updater: each run copies the service position to the bar and the
     * time text, then posts itself again 1000 ms later only while the service reports playing, so
     * it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio150821.this.audioService != null) {
                if (Audio150821.this.seekBar != null) {
                    int position = Audio150821.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the time text then shows
                    // 0:00.
                    if (position != -1) {
                        Audio150821.this.seekBar.setProgress(position);
                        Audio150821.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio150821.this.seekBar.setProgress(position);
                        Audio150821.this.setCurrentTimeText("0:00");
                    }
                    if (Audio150821.this.audioService.isPlaying()) {
                        Audio150821.this.seekBar.postDelayed(Audio150821.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any present artist, album and year go in
     * brackets joined by commas, and the uri is appended for items with a URL; without a title the
     * uri alone is used. The result is then passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); title
                // Song, album B, year 1999 and no artist gives Song (B, 1999); a year alone gives
                // Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a URL item yields the bracketed title, one space,
                // then the uri.
                s = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Step run once writing system settings is allowed. The pending pair is stored first because
     * the storage-permission answer arrives later in onRequestPermissionsResult. With the
     * permission held, the service starts at once and the pair is cleared; without it, the
     * rationale dialog is shown or the permission is requested directly, with request code 1, 2 or
     * 3 as the permission request code.
     */
    private void setRingtoneWithPermission(int pendingRequestCode, int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any other choice, or a cancel, drops the pending pair so nothing fires
                        // later.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio150821.this.pendingRequestCode = -1;
                                Audio150821.this.pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the positive button raises the system request; the pair
                                // stays set so onRequestPermissionsResult can use it.
                                ActivityCompat.requestPermissions(Audio150821.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio150821.this.pendingRequestCode);
                                return;
                            default:
                                Audio150821.this.pendingRequestCode = -1;
                                Audio150821.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio150821.this.pendingRequestCode = -1;
                        Audio150821.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes out at once; the pending pair stays set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingRequestCode);
            return;
        }
        // Request code maps to ringtone type: 1 to 1, 2 to 2, 3 to 4. For example an alarm request
        // (3) for track 5 calls startSetRingtoneService(5, 4). Other codes start nothing.
        switch (pendingRequestCode) {
            case 1:
                startSetRingtoneService(pendingRingtoneType, 1);
                break;
            case 2:
                startSetRingtoneService(pendingRingtoneType, 2);
                break;
            case 3:
                startSetRingtoneService(pendingRingtoneType, 4);
                break;
            default:
                break;
        }
        // Cleared on this path whether or not a code matched, so a stale pair cannot fire later.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks Audio150821_PlaylistManager to load this screen's list from Audio150821_playlist.json,
     * passing maxAgeMillis on; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio150821.PlaylistManager.action.LOAD", null, this,
                Audio150821_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150821_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * TrackInfo2.empty() is compared by identity, so only that exact instance counts as having no
     * data. With data, the description follows the title after a blank line, and the five status,
     * listener and bitrate lines form the Shoutcast section. Artist, album and year are always
     * cleared, which hides their rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
            // an empty song title leaves only Radio. The second part is the stream's current song;
            // the item description goes to its own row below.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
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
     * Finishes a lookup. Task and item are cleared at once, so onSaveInstanceState stops saving a
     * pending lookup. The dialog work is posted to the handler so it runs on the main thread,
     * where progress dialog 3 is removed and dialog 2 is shown scrolled to the top.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio150821.this.removeDialog(3);
                    Audio150821.this.fillTrackInfo(trackInfoItem, trackInfo);
                    Audio150821.this.trackInfoScrollY = 0;
                    Audio150821.this.showingTrackInfo = true;
                    Audio150821.this.showDialog(2);
                    Audio150821.this.isDifferentFromLastHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the drawable the button already has and tints it with highlightColor;
     * SEQUENTIAL and any other value reset the shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.highlightColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then persists it. Both
     * lists are updated because they may be different objects.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When hasSameOrder reports the player's list as this.playlist's, that list was already
            // shuffled above and is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the next getSavedShuffleMode read sees the new value;
        // the saved value takes precedence over list and service modes in getEffectiveShuffleMode.
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the indicator button produces a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable,
     * ending with iconColor for OFF and highlightColor for ALL_TRACKS, so those two differ only by
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, which may hold a different list object, and on the activity's
     * list, then updates the icon and persists the mode under REPEAT_MODE with a synchronous
     * commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * One of play and pause is visible when both views exist. Pause shows only when playing is
     * true and the service plays this screen's list; for example, playing true with a different
     * list leaves play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks for a
     * file at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * False for a null URL, so a live stream without a URL goes straight to empty info; otherwise
     * true unless the URL equals the last failed one.
     */
    private boolean isDifferentFromLastHtml(String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not yet write system settings. The pending pair is stored, and the
     * positive button opens the system write-settings screen for this package with request code
     * 50, after which onActivityResult resumes the flow. Negative, other buttons and cancel drop
     * the pair.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio150821.this.pendingRequestCode = -1;
                        Audio150821.this.pendingRingtoneType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        Audio150821.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio150821.this.pendingRequestCode = -1;
                        Audio150821.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio150821.this.pendingRequestCode = -1;
                Audio150821.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track and state.
    private void syncPlaylistState(Playlist newPlaylist) {
        // Does nothing when there is no service or no new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's, the new list is handed
                // over only if it matches the service's list; a non-matching list returns before
                // setPlaylist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item, then by uri. Example: the service list says index 4 but its current
                    // item X now sits at 6 in the new list, so the new list's index becomes 6. -1
                    // or an index outside the new list leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The player state is copied onto the new list whenever the service has a list,
                // including when the lists were equal.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service has no list, when the lists were equal, or when the new
            // list matched.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Sets highlightColor from the given colour or, for -1, from the primary text colour of the
     * toolbar theme; if that theme attribute is absent the previous highlightColor stays.
     * iconColor becomes the theme's secondary text colour, with highlightColor as the fallback
     * argument. Both are then applied to the playback controls, times, title and mode indicators.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.highlightColor = color;
            }
        } else {
            this.highlightColor = color;
        }
        this.iconColor = this.highlightColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.highlightColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.highlightColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.highlightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid index, an item that
     * is not a live stream, and telephony present when the type is 1. Each failed check shows its
     * own long toast; on success SetRingtoneService receives the item, the list folder and the
     * type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; notification (2) and alarm (4) sounds go ahead
                    // without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Moves the activity's cursor, then, if the adapter has that row and a service exists, hands
     * the list to the service and starts its play action with TRACK_INDEX. Without a service only
     * the cursor moves.
     */
    private void playTrack(int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", currentIndex);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            this.trackTitleView = null;
            // Not bound: bind with the same intent and leave the UI refresh to onServiceConnected.
            // Bound: refresh at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int stringRes;
        switch (type) {
            case 1:
                stringRes = R.string.ringtone;
                break;
            case 2:
                stringRes = R.string.notification_sound;
                break;
            case 4:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringRes);
    }

    /**
     * Stores the text before touching the view, so it is kept and saved even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the PlaylistManager to build the list from the four track resource arrays and save it
     * to the JSON file afterwards. A list carrying only id, source, modes and owner class is
     * handed over first through the static setCurrentPlaylist, before the intent is sent. The
     * refresh item shows progress until PLAYLIST_EXPANDED or an expand error hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.obvavik.shelat.Audio150821.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio150821_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio150821/playlist_98";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio150821_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150821_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150821_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio150821_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150821_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150821_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the list into the existing adapter; then scrolls to the saved row and runs any pending
     * auto-play once.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio150821));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The row comes from listIndex in this activity's preferences, written by
        // saveListPosition.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matchesPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the player is stopped, or when it is
                // paused on a different list. autoPlayTrack is cleared even when nothing starts,
                // so the request is not retried.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // autoPlayPending follows the same stopped-or-paused-elsewhere rule as
                // autoPlayTrack but starts track 0, and is cleared below even when nothing starts.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matchesPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesPlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The modes live in the "com.obvavik.shelat.AudioActivity" file rather than under this class's
     * name, so any code using that file name shares them.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode defaults to OFF, the list and service
     * fallbacks run only when getSettingsPrefs returns null; OFF is the last resort.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode: saved value, then the activity's list, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is saved. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        return settingsPrefs != null
                ? Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Returns SEQUENTIAL when nothing is saved; a stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        return settingsPrefs != null
                ? Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences is the per-activity file, separate from the mode settings; the row defaults
     * to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * list's player state and current index. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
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
     * Looks up the seek bar if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Central test used across the screen: true only when a service exists, this screen has a
     * list, and that list matches the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check, so it returns true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false. It hides the ringtone entry and blocks type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Compares with the mounted state string that Environment reports when external storage is
     * present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh button with the refresh_progress layout when the menu item exists;
     * otherwise startProgressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu is not created yet; start the progress once it is.
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Restores the normal refresh button and drops any deferred progress request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-syncs the controls with the service. The seek bar is looked up every time because onStop
     * nulls it. When the service plays this list, maximum, position, times and buttons come from
     * the service and a seek listener is set; otherwise the bar is disabled, times read 0:00, the
     * title becomes no_track, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no text is set, or the text is no_track, so a message already shown,
                    // such as an error, is kept while the view stays cached.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the 1000 ms updater only while playing; progressUpdater then reposts
                    // itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarInChange, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this list,
                        // but the time text follows the thumb either way.
                        if (fromUser && Audio150821.this.audioService != null) {
                            if (Audio150821.this.isPlayingCurrentPlaylist()) {
                                Audio150821.this.audioService.seekTo(progress);
                            }
                            Audio150821.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list goes through the static setCurrentPlaylist before the SAVE intent is sent, so the
     * manager finds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio150821.PlaylistManager.action.SAVE", null, this,
                Audio150821_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150821_playlist.json");
        Audio150821_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Forces the time visible so stopping mid-blink cannot leave it hidden; nothing happens before
     * the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playback and logs a Play analytics
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio150821");
    }

    /**
     * The menu group id carries the action and the item id the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry needs a non-null item and the ringtone entry also needs telephony. An invalid
     * position or no list adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150821_activity_title);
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
     * Request code 50 is the write-settings screen. If writing is now allowed and the pending pair
     * survived, the flow continues with the storage-permission step; otherwise the pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's list to the service before starting it, with the
                    // list's current index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio150821");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the activity's cursor moves and the rows redraw without playback, and with
                // no list a toast says so.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getEffectiveRepeatMode()) {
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
     * Item id -1 goes to the superclass. Group 6 opens track info; groups 1 to 4 and 11 to 19 run
     * their action and return true, including when a disabled flag makes the action do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 share one path: with write-settings access they go
                        // straight to the storage-permission step; without it, the write-settings
                        // dialog comes first. The item id, a row position, is the second argument.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        // Shares the row's text through a plain-text SEND intent; no activity
                        // starts when the list or the item is missing.
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String s = buildNowPlayingText(selectedItem);
                                    String text = s.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId))
                                            : s;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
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
                    default: {
                        boolean startedPlayback = false;
                        switch (groupId) {
                            // Download and then play: the PLAY intent for this row carries the
                            // list id, the manager action prefix, the title when present and a
                            // PendingIntent that reloads the JSON list, and is given to the cache
                            // service as its autoplay intent.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator, since PendingIntents with the same request
                                        // code and equal intents are treated as one and would keep
                                        // the earlier extras.
                                        int requestCode = IdGenerator.next();
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                        if (this.playlist != null) {
                                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", this.playlist.id);
                                        }
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio150821_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio150821_PlaylistManager.createLoadIntent(this,
                                                "Audio150821_playlist.json");
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With a bound cache service the download is requested
                                            // directly; otherwise a DOWNLOAD intent starts
                                            // AudioCacheService with the URI, the autoplay flag
                                            // and the PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selectedItem.uri, false, true, service);
                                            } else {
                                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                            }
                                            startedPlayback = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // Download only: the same item checks as group 11, with autoplay
                                // false.
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        if (this.audioCacheService == null) {
                                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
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
                                // Cancel needs the bound cache service; without it nothing
                                // happens.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        this.audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            // Both ids play the row and count as a Play event.
                            case 15:
                                playTrack(itemId);
                                startedPlayback = true;
                                break;
                            case 16:
                                // Pause and stop act only when the service plays this list and the
                                // row is its current track; other rows are ignored.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Rewind: for the current track of the playing list the service
                                // seeks to 0 and the cache progress is zeroed; for any other row
                                // only the cache progress is zeroed, which needs the cache
                                // service. Rows redraw only if something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
                                // Delete goes to the bound cache service, or through a DELETE
                                // intent while it is not bound.
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (this.audioCacheService == null) {
                                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                                            startService(deleteIntent);
                                        } else {
                                            this.audioCacheService.deleteDownload(selectedItem.uri);
                                        }
                                    }
                                }
                                break;
                            // Unknown groups go to the superclass and return its answer.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Play events are logged only for group 11 with a created PendingIntent
                        // and for groups 14 and 15.
                        if (startedPlayback) {
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio150821");
                        }
                        break;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog
                // starts the lookup for trackInfoItem.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: views and listeners first, then saved state, then the playlist decision,
     * which may call refreshPlaylistView and so needs recyclerView and layoutManager set up.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio150821_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (bundle != null) {
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingRingtoneType = bundle.getInt("PendingRingtoneType", -1);
            // restoringTrackInfo is true when the dialog was showing or a lookup was pending; it
            // changes the load age passed below to 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so recreation after rotation does
            // not start the track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is neither loading nor expanding, an expandable list is loaded from its JSON file.
        // Otherwise a list is built from the resource arrays and shown at once.
        if (!Audio150821_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio150821_track_types,
                    R.array.Audio150821_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh screen passes one day as the maximum age; when track info is being
                // restored it passes 0.
                requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio150821/playlist_98";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio150821_track_files,
                        R.array.Audio150821_track_titles,
                        R.array.Audio150821_track_descriptions,
                        R.array.Audio150821_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved bundle the flags came from it; only a fresh creation computes them
            // while the manager is busy.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio150821_track_types, R.array.Audio150821_track_files);
            }
            if (Audio150821_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: showDialog creates a dialog here once and reuses it, calling
     * onPrepareDialog before each show, while removeDialog discards it so the next show builds it
     * afresh. Id 2 is the info dialog and id 3 the indeterminate progress dialog of a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio150821.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio150821.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task, clears task and item and
                // removes the dialog; with no task running it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio150821.this.trackInfoTask != null) {
                            Audio150821.this.trackInfoTask.cancel(true);
                            Audio150821.this.trackInfoTask = null;
                            Audio150821.this.trackInfoItem = null;
                            Audio150821.this.removeDialog(3);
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
     * The refresh item is kept only when needRefreshAction is set, and a progress request made
     * before the menu existed is applied now; otherwise the item is removed and its reference
     * cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each action returns true when handled; repeat items need a list and fall through to the
     * superclass without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expand so the rebuilt list can return to it.
                saveListPosition();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio150821");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // Share text prefers the service: its now-playing text in the listening_to format,
                // unless empty or no_track, plus the current item's uri for URL items. Without a
                // service track it uses the activity's current item, and as a last resort the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items report false, so the superclass also receives them after the mode
                // is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the player state each time the screen leaves the
        // foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog before each show: id 2 fills the info rows, id 3 starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the artist, album, year, stream and description rows has a heading, a
            // divider line and a text view, all shown when the text is non-empty and all hidden
            // otherwise; the title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio150821.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Picks the lookup task by item kind: ShoutcastInfoTask for remote streams,
            // AssetInfoTask for assets, and UrlInfoTask for anything else. Each listener ends in
            // showTrackInfo. With no item the progress dialog is removed with a toast.
            final AudioItem requestedItem = this.trackInfoItem;
            if (requestedItem != null) {
                // Live streams use StreamInfoTask2, which reports a TrackInfo2 directly; a URL
                // that failed last time skips the lookup and shows empty info at once.
                if (requestedItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(requestedItem.uri)) {
                        this.trackInfoItem = requestedItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                Audio150821.this.showTrackInfo(requestedItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two error codes record the URL, so later requests for
                                // it skip the network.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    Audio150821.this.lastBadHtml = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so a cancel or onDestroy can stop it.
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(listener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = requestedItem;
                // For assets and other URLs the callback first shows the dialog with empty stream
                // info, which supplies title and description, then adds artist, album and year
                // when a TrackInfo came back.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        Audio150821.this.showTrackInfo(requestedItem, TrackInfo2.empty());
                        if (trackInfo != null) {
                            // Runs after showTrackInfo's runnable, which empties these fields
                            Audio150821.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio150821.this.trackInfoArtist = trackInfo.artist;
                                    Audio150821.this.trackInfoAlbum = trackInfo.album;
                                    Audio150821.this.trackInfoYear = trackInfo.year;
                                    // removeDialog then showDialog rebuilds dialog 2 so
                                    // onPrepareDialog refills the rows with the new fields.
                                    Audio150821.this.removeDialog(2);
                                    Audio150821.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = requestedItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path is folder/uri when the list has a non-empty folder, e.g.
                        // folder music and uri a.mp3 give music/a.mp3; otherwise the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio150821.this.removeDialog(3);
                                    Audio150821.this.showTrackInfo(requestedItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else goes to StreamInfoTask with the item's URI.
                StreamInfoTask urlInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{requestedItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio150821.this.removeDialog(3);
                        Toast.makeText(Audio150821.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes; repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from setRingtoneWithPermission. On a grant, codes
     * 1, 2 and 3 map to ringtone types 1, 2 and 4 with the pending track position; the pending
     * pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status starts a new expand, a
     * SAVED status a load allowing a one-day age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio150821_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog view only
     * while it shows; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingRingtoneType", pendingRingtoneType);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The two bindings are made together and guarded by serviceBound and serviceBindRequested, so
     * a bind already under way is not repeated. Each receiver is registered only when not already
     * held, through LocalBroadcastManager, so only in-process broadcasts reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection completes later in
            // onServiceConnected.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On a first start this runs before the connection completes, so the idle state may show
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless a save is already running. Unbinding happens whenever a
     * bind was requested. The view fields are nulled so the next refreshPlaybackUi looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio150821_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            // Both connections are unbound together, matching the paired bindService calls in
            // onStart.
            unbindService(this.audioServiceConnection);
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        // Blinking stops and the cached views are dropped; refreshPlaybackUi and setTrackTitle
        // look them up again.
        stopTitleBlink();
        this.trackTitleView = null;
        this.seekBar = null;
        // The progress view is removed and any deferred request dropped; onRestart starts new work
        // if needed.
        hideRefreshAction();
    }

    /**
     * A background of -1 is ignored. The foreground colour goes to applyToolbarTheme, where -1
     * again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles PlaylistManager results: LOADED and EXPANDED install the manager's current list,
     * NOT_LOADED starts an expand from resources, and ERROR with ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service gets the new list only if
                // it exists and either has no list or holds one matching the old list. A null
                // service must give false because the push below calls it.
                if (Audio150821.this.audioService == null
                        || Audio150821.this.audioService.getPlaylist() != null
                        && !Audio150821.this.audioService.getPlaylist().matches(Audio150821.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap and then forced onto the loaded list, so saved
                // modes override whatever the file held.
                Playlist.RepeatMode repeatMode = Audio150821.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio150821.this.getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio150821_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio150821.this.playlist = currentPlaylist;
                    Audio150821.this.playlist.repeatMode = repeatMode;
                    Audio150821.this.playlist.shuffleMode = shuffleMode;
                    Audio150821.this.syncPlaylistState(Audio150821.this.playlist);
                    Audio150821.this.refreshPlaylistView();
                    Audio150821.this.updateModeIcons();
                    // The loaded list is saved back through the manager right after it is shown.
                    Audio150821.this.savePlaylist();
                    if (updateService) {
                        Audio150821.this.audioService.setPlaylist(Audio150821.this.playlist);
                        Audio150821.this.audioService.startPosition = 0;
                    }
                    Audio150821.this.refreshPlaybackUi();
                    if (Audio150821.this.audioService != null && Audio150821.this.isPlayingCurrentPlaylist()
                            && Audio150821.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio150821.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resource arrays
                // instead.
                Audio150821.this.startPlaylistExpand();
                return;
            }
            // Same install as LOADED but without a save, since the expand intent asked the manager
            // to save; the refresh progress is hidden even when no list came back.
            if ("com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio150821.this.audioService == null
                        || Audio150821.this.audioService.getPlaylist() != null
                        && !Audio150821.this.audioService.getPlaylist().matches(Audio150821.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio150821.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio150821.this.getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio150821_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio150821.this.playlist = currentPlaylist;
                    Audio150821.this.playlist.repeatMode = repeatMode;
                    Audio150821.this.playlist.shuffleMode = shuffleMode;
                    Audio150821.this.syncPlaylistState(Audio150821.this.playlist);
                    Audio150821.this.refreshPlaylistView();
                    Audio150821.this.updateModeIcons();
                    if (updateService) {
                        Audio150821.this.audioService.setPlaylist(Audio150821.this.playlist);
                        Audio150821.this.audioService.startPosition = 0;
                    }
                }
                Audio150821.this.hideRefreshAction();
                return;
            }
            // For ERROR the status extra names a PlaylistStatus, and valueOf throws if it is not a
            // constant; only ERROR_EXPANDING has an effect.
            if (!"com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio150821.this.hideRefreshAction();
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
     * Broadcasts from AudioService update the controls, but every action is ignored unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio150821.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service title and the pause button and zeroes the bar
                    // and time.
                    case Preparing:
                        if (Audio150821.this.audioService != null) {
                            Audio150821.this.setTrackTitle(Audio150821.this.audioService.getNowPlayingText());
                        }
                        Audio150821.this.updatePlayPauseButtons(true);
                        Audio150821.this.stopTitleBlink();
                        if (Audio150821.this.seekBar != null) {
                            Audio150821.this.seekBar.setProgress(0);
                        }
                        Audio150821.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets bar and time, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        Audio150821.this.resetSeekBar();
                        Audio150821.this.updatePlayPauseButtons(false);
                        Audio150821.this.stopTitleBlink();
                        if (Audio150821.this.statusText != null
                                && !Audio150821.this.statusText.equals(Audio150821.this.getString(R.string.no_track))) {
                            Audio150821.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the 1000 ms updater.
                    case Playing:
                        Audio150821.this.refreshPlaybackUi();
                        Audio150821.this.updatePlayPauseButtons(true);
                        Audio150821.this.stopTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Audio150821.this.updatePlayPauseButtons(false);
                        Audio150821.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter's rows follow the new
                // state.
                RecyclerView.Adapter adapter = Audio150821.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates carry SEEK_POSITION, defaulting to 0.
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio150821.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio150821.this.seekBar.setProgress(seekPosition);
                    Audio150821.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while stopped is
                // blanked to match the Stopped handling, unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (Audio150821.this.audioService != null
                            && Audio150821.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio150821.this.statusText != null
                            && !Audio150821.this.statusText.equals(Audio150821.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio150821.this.getString(R.string.no_track);
                }
                Audio150821.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR puts its message in the title.
            if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio150821.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its fields directly on the worker
         * thread.
         */
        Audio150821 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, which onPostExecute uses to redraw rows.
            // With a player the pass also handles queued, playing and streaming entries and sets
            // the current track's state; without one it only reconciles pinned and downloaded
            // entries.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is on some other playlist, the empty item stands in as the
                    // current one, so isSameTrack leaves isCurrent false for every track.
                    AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry keeps its flag only while on Wi-Fi and with its
                                // cached file still on disk. Otherwise setDownloaded(uri, false)
                                // clears it and the pass counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is re-marked downloaded when on
                                    // Wi-Fi with its file present and reset to NONE otherwise;
                                    // both count as a change.
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network, a QUEUED entry starts downloading if the track
                                // is downloadable and not a live stream; a PLAYING or STREAMING
                                // entry that is not the player's current track on this list
                                // becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is left as it
                            // is.
                            if (matchesPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player: only the pinned and DOWNLOADED rules run, and every entry they
                    // touch counts as a change.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the task was not cancelled and the pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
