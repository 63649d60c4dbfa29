/*
 * Shows a list of audio tracks, drives the audio playback service and mirrors its state in a
 * control bar with play/pause, seek bar, times, title and shuffle/repeat indicators. onStart binds
 * the audio and cache services and registers three local broadcast receivers, and onStop undoes
 * all of it and saves an expandable playlist. The playlist is either built straight from resource
 * arrays or obtained from Audio93735_PlaylistManager through load, expand and save service intents
 * whose results come back as broadcasts. The activity's playlist is reconciled with the service's
 * playlist when the service connects and whenever a new playlist arrives. Row context menus set a
 * track as ringtone, notification or alarm sound after permission steps, share it, show its track
 * info in a dialog, or manage cached downloads. Shuffle and repeat choices are persisted in shared
 * preferences.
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener of PlaylistAdapter, so all user input from the control bar and the list ends up in
 * methods of this class.
 */
public class Audio93735 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //----------------------------------------------------------------------------------------------
    // Private Constants
    //----------------------------------------------------------------------------------------------
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    //----------------------------------------------------------------------------------------------
    // Static Members
    //----------------------------------------------------------------------------------------------

    private static boolean defaultFlag = true;
    /**
     * A single instance shared by every instance of this activity. isParentReachable asks it
     * whether the parent is reachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //----------------------------------------------------------------------------------------------
    // Private Members
    //----------------------------------------------------------------------------------------------

    // UI

    int appNameResId = -1;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a newer now-playing text may
     * replace it. It is saved and restored across recreation.
     */
    private String statusText;
    /**
     * The ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm. The same
     * numbers are used as context-menu group ids and permission request codes. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode. Both are reset to -1 together on denial,
     * cancel and after every permission result, and both survive rotation through the instance
     * state.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one
     * still showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. activeColor goes on buttons and times, inactiveColor on
     * indicators that are off. applyToolbarTheme recomputes both. updateShuffleIcon and
     * updateRepeatIcon pick between them.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    // Ringtones
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it. The ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Playback
    private boolean serviceBound = false;
    /**
     * Taken from the binder on connect. It is not cleared on disconnect or in onStop, only in
     * onDestroy, so a non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * onStart binds only when this and serviceBound are both false. onStop unbinds when either is
     * true, so a bind that was requested but has not connected yet is still released.
     */
    private boolean serviceBindRequested = false;
    /**
     * The activity's playlist. It can be swapped for the service's own Playlist instance when
     * onServiceConnected finds that the two match.
     */
    private Playlist playlist;

    // UI
    private boolean playlistExpandable;
    /**
     * playFirstPending asks for track 0 to start once the playlist and service are both ready. It
     * is always consumed by refreshPlaylistView or onServiceConnected. retainedForConfigChange is
     * set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean playFirstPending, retainedForConfigChange;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It
     * is played once the playlist and service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track-info dialog state. showingTrackInfo is true while the info dialog is up,
     * trackInfoScrollY is the description scroll offset, and the strings are what onPrepareDialog
     * displays. All of them go through the instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose metadata lookup is in progress. showTrackInfo clears it, so
     * onSaveInstanceState only persists a lookup that has not finished.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status lookup failed with NO_STATUS_PAGE or BAD_HTML. A later
     * lookup for the same uri skips the network and shows plain info. It is volatile because the
     * download callback writes it.
     */
    volatile String lastHtml;
    /**
     * refreshNeeded decides whether the refresh action stays in the options menu. refreshMenuItem
     * is that action once the menu exists. refreshSpinnerPending remembers a spinner request made
     * before the menu was created.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerPending;

    /**
     * View references looked up lazily by the setter helpers. onStop and playTrackAt null some of
     * them so that the next use looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton pauseButton, playButton;
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    private View trackInfoView;
    /**
     * The visibility the next Blinker tick will apply to the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that creates the activity. Task callbacks post their dialog work here
     * so that removeDialog and showDialog run on that thread, in the order they were posted.
     */
    private final Handler uiHandler = new Handler();

    // Playback
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver reference is non-null only between registration in onStart and unregistration
     * in onStop, which prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set when the cache service connects. Download, delete and progress actions call it directly
     * when it is set and fall back to start-service intents when it is not.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Playlist
    private MetadataTask pendingTask;
    /**
     * The ServiceConnection instances below are the only place where serviceBound and
     * cacheServiceBound become true.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the audio service connection: takes the service, reconciles playlists, runs any
     * deferred auto-play and refreshes the control bar.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference whose get() may return null, which
            // is why every use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before any reconciliation so that a service already playing our
            // playlist shows its title, times and seek position at once.
            updatePlaybackUi();

            // A service found paused on our playlist resumes the blinking time display that the
            // Paused broadcast would otherwise have started.
            if (audioService != null && isCurrentTrackPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that matches ours, its instance is
            // adopted so that both sides share one current index and order. Otherwise our playlist
            // is handed to the service. Either way the start position is 0 and auto-resume is off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // recyclerView is dereferenced without a check because onCreate always
                        // assigns it before any bind is requested in onStart.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play waits for the connection. An explicit AutoPlayTrack index wins over
                // playFirstPending, and both requests are consumed here so that
                // refreshPlaylistView cannot repeat them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // The icons are refreshed after connecting because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps the old reference, and onStart binds
            // again only when serviceBindRequested is also false.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat and then asks it to merge and delete
     * Audio93735_cache.dat, in that order. On disconnect, drops pendingTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio93735_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    // toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so the current time alternates between shown and
            // hidden for as long as the Blinker runs. stopBlinking forces it back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posted on the seek bar, so it runs on the UI thread. It re-posts itself one second
            // later only while the service reports isPlaying, so it stops by itself after a pause
            // or stop. updatePlaybackUi starts it again.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Private Static Methods
    //----------------------------------------------------------------------------------------------

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------

    private void applyToolbarTheme(int toolbarTheme) {
        // A toolbarTheme of -1 means "derive the colour from the theme". With a toolbar_theme
        // attribute set, the icon colour is that theme's primary text colour; without one, the
        // current activeColor (initially 0xdfffffff) is kept. Any other value is used as the
        // colour itself, as onToolbarSwatchReady passes it.
        int iconColor;
        if (toolbarTheme == -1) {
            int theme = ThemeUtils.resolveResourceId(Audio93735.this, R.attr.toolbar_theme);
            if (theme != 0)
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio93735.this, theme));
            else
                iconColor = activeColor;
        } else iconColor = toolbarTheme;
        activeColor = iconColor;

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
        // only when a toolbar theme exists. Without a theme, shuffle and repeat look the same
        // whether on or off.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(Audio93735.this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio93735.this, theme), activeColor);

        ImageView b;
        TextView t;

        b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        b = (ImageView) findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive tint here. updateShuffleIcon and
        // updateRepeatIcon later switch them to activeColor when their mode is on.
        b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * From Android M on, writing a ringtone needs the WRITE_SETTINGS grant checked by
     * Settings.System.canWrite. Earlier versions have no such runtime grant, so the method returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(Audio93735.this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only a PHONE_TYPE_NONE device counts
     * as lacking telephony, which hides the ringtone entry and makes setTrackAsSound refuse
     * ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * setTrackAsSound refuses every sound type unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted;
        String extStorageStatus = Environment.getExternalStorageState();
        isMounted = Environment.MEDIA_MOUNTED.equals(extStorageStatus);
        return isMounted;
    }

    /**
     * Builds the share text for a track. With a title, album, artist and year are appended in
     * brackets, skipping the empty ones. For example, title "Song", album "A", no artist and year
     * "1999" gives "Song (A, 1999)". Remote tracks also get a space and the uri. A track without a
     * title contributes only its uri, and null contributes "". The result is always wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String nowString = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowString += " (";
                    if (hasAlbum) {
                        nowString += album;
                        if (hasArtist) nowString += ", " + artist;
                        if (hasYear) nowString += ", " + year;
                    } else if (hasArtist) {
                        nowString += artist;
                        if (hasYear) nowString += ", " + year;
                    } else {
                        if (hasYear) nowString += year;
                    }
                    nowString += ")";
                }
                String tags = "";
                if (track.isRemote()) {
                    tags += nowString;
                    if (tags.length() > 0) tags += " ";
                    tags += track.uri;
                } else {
                    tags = nowString;
                }
                nowPlaying = tags;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * ringtoneType (1, 2 or 3) is stored as pending first, because the permission dialogs and
     * callbacks read it back later. Without the storage permission, the user is asked, using
     * ringtoneType as the request code, and onRequestPermissionsResult finishes the job. With it,
     * the type maps to a RingtoneManager constant and the pending pair is cleared.
     */
    private void handleRingtoneRequest(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        String message;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio93735.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio93735.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the captured ringtoneType.
                                // Both hold the same value unless another request replaced it
                                // while the rationale dialog was open.
                                ActivityCompat.requestPermissions(Audio93735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio93735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio93735_playlist.json with the given maximum
     * age in milliseconds. onCreate passes one day normally and 0 when the track-info dialog is
     * being shown or restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio93735.PlaylistManager.action.LOAD", null, this, Audio93735_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93735_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * TrackInfo2.empty() is compared by identity as the no-metadata marker. A non-empty stream
     * title goes after two line separators, so the title becomes "Name", blank line, "Stream
     * title". Artist, album and year are cleared; onTrackInfo sets a tagged track's afterwards.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // The stream block has five lines joined by the line separator: online or offline
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            // For TrackInfo2.empty() or null it is "", which makes onPrepareDialog hide the whole
            // section.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup task's callback. The task and item are cleared immediately, so
     * that a save during the hand-off does not record a finished lookup. The dialog swap is
     * posted: the progress dialog is removed, the fields are filled, the scroll is reset to the
     * top, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable with the inactive tint. SHUFFLE keeps whatever
     * drawable is set and applies the active tint. Any other mode is treated like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist, which may be the same
     * instance after onServiceConnected, is reshuffled only if its order then differs from the
     * activity's, or when there is no activity playlist. The mode is stored under PLAYLIST_MODE
     * with a synchronous commit. The options menu passes a null message to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK shows the repeat-one
     * drawable, and ALL_TRACKS shows the plain drawable. Both repeat modes end with activeColor,
     * because the final setColorFilter replaces any earlier filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the playlist, and the mode is stored under REPEAT_MODE. Unlike
     * shuffle, the service receives the mode directly, so it applies even when the service holds a
     * different Playlist instance.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which. The cancel listener
     * covers back presses and outside taps, and callers clear the pending request there too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while playing and while the service holds our playlist;
     * otherwise play is shown. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file at the service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from the last failed status lookup, meaning a
     * network lookup is worth trying. A null uri gives false.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult rechecks canWriteSettings
     * and resumes through handleRingtoneRequest. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // brings the service in line with a freshly loaded playlist
    private void mergeWithService(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly without the index
        // and state carry-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not equal the activity's, the new playlist is
                // only adopted if it is the same playlist as the service's. Otherwise this returns
                // early and never calls setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service on the track it is playing. The service playlist's own
                    // index is trusted only if it still points at the service's current item.
                    // Otherwise the item is searched in the new playlist by identity, then by uri.
                    // For example, if the current item is not found by identity but its uri is at
                    // position 5, the new playlist's current index becomes 5. An index of -1 or an
                    // out-of-range index leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state before it is handed over,
                // and the start position is reset to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Reusing the single toast means a second message replaces
     * the first rather than waiting behind it.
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
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * not a ringtone on a device without telephony. Each failure shows its own long toast and
     * stops. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and silently does nothing when the layout has no time_total
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is set before the playlist is handed to the service, so the
     * service starts on the chosen track. Nothing else happens unless the adapter has an item at
     * that index and a service reference exists. titleView is dropped so the next title update
     * looks it up again. If the service is not bound yet, it is bound with the same intent, and
     * the UI refresh happens in onServiceConnected instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText. stopBlinking relies on this view having been found
     * before it can restore visibility.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when no title view exists, so the instance state and later
     * comparisons see the latest text.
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
     * Seeds the manager with a playlist built from a bare builder that carries the id, the current
     * modes and the owner class. The intent passes the resource array ids to expand from and asks
     * for the result to be saved to Audio93735_playlist.json. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93735_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93735/playlist_45";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93735_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93735_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93735_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93735_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93735_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93735_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once, with this activity as all three listeners, and on later calls
     * only gets the new playlist. After the saved scroll position is restored, any pending
     * auto-play runs only if the service is stopped, or paused on a different playlist (&& binds
     * tighter than ||). A service that is playing anything else is left alone, and the request is
     * still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93735));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request, return here so that playFirstPending is not touched.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * A preferences file with a fixed name rather than this activity's own getPreferences file. It
     * holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode already defaults to OFF when nothing is stored, so the playlist and
     * service fallbacks apply only when no preferences object is returned.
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

    /**
     * As with repeat: a stored or default SEQUENTIAL value normally wins, and the playlist and
     * service modes are consulted only when no preferences object exists.
     */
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls to
     * it. Called each time the playlist view is refreshed.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. Runs from onPause and before a refresh, so the list returns
     * to the same place after reloading.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds a playlist matching ours, whatever its playback state.
     * Callers check isPlaying or getState separately when they need the actual state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The Blinker drives the blinker runnable above until stopBlinking or onDestroy stops it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * If the options menu is not built yet, the request is remembered. onCreateOptionsMenu calls
     * this again once refreshMenuItem exists, and the flag is saved across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner requested before the menu
     * existed will not appear after the expansion has ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it. If the service holds
     * our playlist, the bar is enabled and loaded from the service. Otherwise the whole control
     * bar is reset to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentTrackPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown: the view is not found yet, no status exists, or it
                    // reads no_track. This keeps an error message from being overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00". Otherwise
                    // TimeFormatter formats it, so a track of 200000 shows its minutes and seconds
                    // rather than the raw count.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop when the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only while it still holds our playlist,
                // but the current-time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static slot before the SAVE intent starts.
     * The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93735.PlaylistManager.action.SAVE", null, this, Audio93735_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93735_playlist.json");
        Audio93735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been looked up. Otherwise it stops the blinker
     * and forces the time visible, since it may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored. The tapped row is played and a Play event is logged.
        if (index < 0) return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93735");
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and the item id carries the playlist index, which onContextItemSelected reads back.
     * That method also handles groups 11 to 19, which this method does not add.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device has telephony, matching the refusal
            // in setTrackAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93735_activity_title);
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

    /**
     * Asks the shared parentChecker whether a parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds and both pending values are set, the
     * stored request resumes. Otherwise the pending pair is cleared. The result is always passed
     * on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        handleRingtoneRequest(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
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
    public void onClick(View v) {
        // Play hands our playlist to the service and starts the current index, or 0 without a
        // playlist. Pause and stop go straight to the service. Prev and next control the service
        // only when it holds our playlist; otherwise they just move the playlist cursor and redraw
        // the list, without playing anything.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio93735");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio93735.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio93735.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF →
                // ONE_TRACK → ALL_TRACKS → OFF. Each change shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onCreateItemContextMenu, and -1 is passed to
        // super. For groups 1 to 3, the write-settings grant is checked before the storage
        // permission, so a ringtone request may go through two confirmation steps.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from formatNowPlaying, falling back to a
                        // listening_to line naming the app when it is empty. Missing playlists or
                        // items only produce a toast.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = formatNowPlaying(trackItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Audio93735.this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio93735.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio93735.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for DIALOG_GET_TRACK_INFO reads it to start the lookup.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11: {
                    // Downloads a non-stream track and plays it once the download is done. The
                    // play intent carries everything the service needs to find the playlist on its
                    // own: index, playlist id, manager prefix, title and a PendingIntent that
                    // loads Audio93735_playlist.json.
                    boolean autoPlay = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code.
                            // PendingIntents that match on intent and request code are shared, so
                            // distinct codes keep this download's play and load intents apart from
                            // earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, Audio93735.this, AudioService.class);
                            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio93735_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio93735_PlaylistManager.createLoadIntent(Audio93735.this, "Audio93735_playlist.json");
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio93735.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio93735.this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, download is called directly.
                                // Otherwise the service is started with a DOWNLOAD intent carrying
                                // the same uri, autoplay flag and play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, autoPlay, pendingIntent);
                                } else {
                                    Intent i = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                                    i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", autoPlay);
                                    i.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio93735");
                            } else {
                                Toast.makeText(Audio93735.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // A plain download without autoplay, limited to downloadable non-stream
                        // tracks. It uses the same bound-or-intent fallback as group 11.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri);
                            else {
                                Intent i = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service, because there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio93735");
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) apply only if the chosen row is the current track
                    // of our playlist inside the service. Otherwise the entry is silently ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Rewind. For the service's current track, the service seeks to 0 and the
                    // cached progress is reset. For any other track, only the cached progress is
                    // reset, which needs the cache service. This path still requires a service
                    // reference, and the list is redrawn only if something changed.
                    boolean dataChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(trackItem.uri);
                            } else {
                                Intent i = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio93735.this);

        setToolbarTitle(R.string.Audio93735_activity_title);

        // Inflates the music controls in place of the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;

        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager.
        // layoutManager is kept so that saveListPosition and restoreListPosition can read and set
        // the scroll.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(Audio93735.this);

        boolean restoringTrackInfo;
        // Restores the pending ringtone request, the track-info dialog fields, the title and the
        // refresh flags that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still in progress also counts as restoring track info. This makes
            // the later load use a maximum age of 0.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null)
                setTrackTitle(status);

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and a
        // non-expandable one is built straight from the resource arrays. When the manager is busy,
        // its broadcast will deliver the playlist later. Expandability is recomputed only on a
        // fresh start, and the spinner resumes if it is expanding.
        if (!Audio93735_PlaylistManager.isLoadingOrExpanding(Audio93735.this)) {
            playlistExpandable = Playlist.isExpandable(Audio93735.this, R.array.Audio93735_track_types, R.array.Audio93735_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;	// make sure user has a way to reload playlist if desired
                // A maximum age of one day normally, or 0 while the track-info dialog is showing
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // the playlist is built from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio93735.this);
                builder.id = "Audio93735/playlist_45";
                Playlist.PlaylistBuilder loaded = builder.fromResources(Audio93735.this, R.array.Audio93735_track_files, R.array.Audio93735_track_titles, R.array.Audio93735_track_descriptions, R.array.Audio93735_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // the playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(Audio93735.this, R.array.Audio93735_track_types, R.array.Audio93735_track_files);
            }
            if (Audio93735_PlaylistManager.isExpanding(Audio93735.this)) {
                startRefreshSpinner();
            }
        }

        // Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(Audio93735.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation into displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Sets the initial tints from the theme. onToolbarSwatchReady later calls
        // applyToolbarTheme again with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill,
        // and OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the
        // running lookup, forgets the item and removes the dialog, so the next request builds a
        // fresh one.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Audio93735.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio93735.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(Audio93735.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown in the action bar when shareMenuVisible is set and removed
        // otherwise. Refresh stays only if refreshNeeded, and a spinner that was requested before
        // the menu existed is started now.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio93735.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker, cancels a running lookup and drops the service reference. Unbinding
        // already happened in onStop.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Refresh saves the scroll position first, so that restoreListPosition can return to it
        // after expanding. goto_current_track always shows the no_current_track toast.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio93735");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio93735.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The text comes from the service if it has a track: listening_to with its title,
                // unless that is empty or no_track, plus the uri for remote items. Otherwise
                // formatNowPlaying of the playlist's current item is used, and the app-name text
                // is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Audio93735.this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The repeat menu entries apply only when a playlist exists; without one they fall
                // through to super.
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
            default:
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause, and clears
        // retainedForConfigChange.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set. Each of artist, album,
                // year, stream and description shows its heading, divider and text only when the
                // value is non-empty. An empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null)
                        v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }

                    View header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // restore the saved scroll position of the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog's layout
                                // pass. Scrolling earlier would be clamped to the unmeasured
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Each showing starts a new lookup. For a live stream whose uri matches
                    // lastHtml, the empty marker is shown at once. Otherwise StreamInfoTask2
                    // fetches the status, and its error callback records the uri for the two
                    // status-page failure codes.
                    if (item.type.isLiveStream()) {
                        // streaming audio case
                        if (!isDifferentFromLastHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            trackInfoItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        // local audio case
                        trackInfoItem = item;
                        // The dialog appears first with empty metadata, then the tags are added.
                        // Both runnables go to the same handler in posting order, so fillTrackInfo
                        // clears artist, album and year before the tag values are set. Removing
                        // and re-showing the dialog redraws it with the tags.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty());
                                if (info != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // An asset path is prefixed with the playlist folder when one is
                                // set. If openFd fails, the error is logged and the dialog is
                                // shown without tags.
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + item.uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is dismissed and the
                    // unable_to_get_track_info toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio93735.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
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
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types handed over by handleRingtoneRequest. The
        // sound is set only when the first result is granted. The pending pair is cleared
        // afterwards for every request code, including ones passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for an expandable playlist: a manager status of EXPANDED triggers a fresh
        // expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio93735_PlaylistManager.getStatus(Audio93735.this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change. onPause clears the
        // flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        // GettingTrackInfo is written only while a lookup is still pending, because showTrackInfo
        // clears the item once it completes. The scroll offset is saved only while the info dialog
        // is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Each key matches one read in onCreate. StartProgressWhenActionReady carries a spinner
        // request across recreation.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both services are bound together, guarded by the two flags, and the audio bind carries a
        // START action with player type 0. Each receiver is registered only if it is not
        // registered already. The final updatePlaybackUi shows the current state until the service
        // connection refreshes it.
        playerType = PodcastPreferences.getPlayerType(Audio93735.this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio93735.this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(Audio93735.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding. Then it
        // cancels the cache sync, unbinds both services, unregisters the three receivers and drops
        // the cached views that onStart or lazy lookups find again.
        if (playlistExpandable && !Audio93735_PlaylistManager.isSavingOrExpanding(Audio93735.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBindRequested = false;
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

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchMainColor, int swatchTitleColor) {
        // -1 means no swatch colour, so the controls keep their background. The title colour goes
        // to applyToolbarTheme, where -1 again means "use the theme".
        if (swatchMainColor != -1) {
            toolbarColor = swatchMainColor;
            LinearLayout musicControlsFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsFrame != null) {
                musicControlsFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    // Nested Types
    //----------------------------------------------------------------------------------------------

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
     * Applies playlist manager results. For LOADED and EXPANDED, doSync is decided against the old
     * playlist before it is replaced. If the service has no playlist or held our old one, it is
     * given the new one; a service on another playlist or with no reference is not. The stored
     * repeat and shuffle modes override the loaded ones.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean doSync = true;
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    doSync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio93735_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeWithService first carries over the service's current track and state,
                    // then the view, icons and saved copy follow. Only LOADED saves the playlist
                    // and refreshes the control bar.
                    mergeWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (doSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentTrackPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    doSync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio93735_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (doSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshSpinner();
            } else if ("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name with no
                    // matching constant. Only ERROR_EXPANDING changes anything, by stopping the
                    // spinner.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds our playlist, so a service playing
            // another screen's list never touches this control bar.
            if (Audio93735.this.isCurrentTrackPlaying()) {
                if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                    intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button with zeroed progress.
                    // Playing runs a full UI refresh. Stopped zeroes everything and blanks the
                    // title unless it reads no_track. Paused shows play and starts blinking. The
                    // list is redrawn after every state change.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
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
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position comes from the broadcast's SEEK_POSITION extra, defaulting
                    // to 0, and updates both the bar and the time label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(time);
                    }
                } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is stopped and the title currently shows something other than no_track,
                    // matching the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // An error message from the service replaces the title, and it stays there
                        // because updatePlaybackUi replaces only a missing or no_track title.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with file presence, network state and
     * playback. A pinned entry is marked not downloaded unless NetworkState.isWifi() holds and its
     * file exists. An unpinned DOWNLOADED entry is either confirmed or reset to NONE. The result
     * is a Boolean saying whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93735 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean haveInternet = NetworkState.isWifi();
                boolean haveIsp = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, the comparison item is
                    // AudioItem.empty(), so isSameTrack is tested against a placeholder rather
                    // than a real track from another list.
                    AudioItem playingTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean updateUi = false;
                    // isCancelled is checked before each track, so the cancel in onStop stops the
                    // loop between tracks.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isSong = track.isSameTrack(playingTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (!(haveInternet && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (haveInternet && activity.isCachedFilePresent(item.fileName)) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads are re-enqueued only while
                                // NetworkState.isOnline is true, and never for streams.
                                if (haveIsp && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSong) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            if (isSamePlaylist && isSong) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uri, cacheState);
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                    result = Boolean.valueOf(updateUi);
                } else {
                    // Without an audio service, only the pinned and downloaded checks run. The
                    // continue statements skip the updateUi flag for entries that were left
                    // unchanged.
                    boolean updateUi = false;
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (!(haveInternet && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (haveInternet && activity.isCachedFilePresent(item.fileName)) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                    result = Boolean.valueOf(updateUi);
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and reported a change.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
