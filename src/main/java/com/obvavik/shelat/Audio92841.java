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
import android.graphics.Color;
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
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio92841 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the playlist file given to Audio92841_PlaylistManager by loadPlaylist, savePlaylist
     * and expandPlaylist, and by the reload PendingIntent built for download-and-play.
     */
    private static final String AUDIO_PLAYLIST_FILE_NAME = "Audio92841_playlist.json";
    /**
     * File name handed to the cache service's requestMergeAndDelete once it connects, after it has
     * been switched to "audio_cache.dat".
     */
    private static final String AUDIO_CACHE_FILE_NAME = "Audio92841_cache.dat";
    private static final String EVENT_TYPE = "Audio";
    private static final String EVENT_PLAY = "Play";
    private static final String EVENT_REFRESH = "Refresh";
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private MetadataTask cacheTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Metadata task started for the track info dialog. It is cancelled when progress dialog 3 is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    /**
     * Ringtone request awaiting permission: code 1 ringtone, 2 notification, 3 alarm, -1 none.
     * With pendingItemIndex it survives the permission dialogs, the system settings screen and
     * recreation through the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and restored from
     * saved state.
     */
    private boolean needRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * autoPlayPending plays track 0 and autoPlayTrack plays a chosen index once both a list and a
     * bound service exist. Whichever of onServiceConnected or refreshPlaylistView runs first with
     * both present consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private boolean configChanging;
    int appNameResId = -1;
    /**
     * Both start as white at alpha (int)(0.875 × 255) = 223. applyToolbarColors replaces them from
     * the toolbar theme or swatch, and the shuffle and repeat indicators read them when redrawn.
     */
    private int activeColor = Color.argb((int) (.875f * 255), 255, 255, 255);
    private int inactiveColor = Color.argb((int) (.875f * 255), 255, 255, 255);
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * put the spinner up as soon as it finds the refresh item; saved across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding
     * marks a bindService call not yet undone, and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs on each connection to the player service: it refreshes the controls, works out which
     * Playlist instance both sides use, and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the list is reconciled, so they compare against
            // the list the service held at connect time.
            updatePlayerUi();

            // A service already paused on this list when the screen comes back gets the blinking
            // time display, just as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // A missing or empty service list is replaced by ours, with the start position
                // reset and autoresume off.
                if (currentList == null || currentList.size() == 0) {
                    // The service has no usable list. Set it to ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Check if the list in the service is the right one to get updates from
                    if (playlist.matches(currentList)) {
                        // The list in the service is the right one. Use it from now on.
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the service's instance so rows show the state
                        // the service changes on it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the pending flag, which
                // plays from track 0. Both are cleared after one use so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection to the cache service, bound alongside the player in onStart and unbound with it
     * in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The active cache is switched before the request naming AUDIO_CACHE_FILE_NAME is
            // made, so that request runs against the switched cache.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete(Audio92841.AUDIO_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Each tick flips the current-time text between visible and invisible. It starts when the
     * service reports Paused on this list and is stopped by stopBlinker and onDestroy; the tick
     * interval comes from Blinker.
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
     * Starts false, so the first tick hides the text (INVISIBLE) and sets it true, the second tick
     * shows it again, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself one second later only
     * while the service still reports playing, so pausing or stopping ends the loop by itself;
     * updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means no known position. The bar still receives -1, which
                    // ProgressBar clamps to its minimum, and the text shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created on the main thread with the activity, so runnables posted from metadata callbacks
     * run on the UI thread, where the dialogs and these fields are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Texts shown by track info dialog 2. showTrackInfo and the metadata callbacks fill them,
     * onPrepareDialog reads them, and they are saved in the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose status page last failed with NO_STATUS_PAGE or BAD_HTML. isNewHtml returns
     * false for it, so that stream is not queried again and its dialog opens with empty stream
     * info.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value after
     * recreation means a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the dialog's scroll view; it is saved on recreation and reapplied after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Lower-cases EVENT_TYPE and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventKey() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Second step of the ringtone chain, run after write-settings access is held. If storage write
     * permission is missing it asks for it, after a rationale dialog when the system wants one,
     * using requestCode as the permission request code. If the permission is held it calls
     * setRingtone at once.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemIndex) {
        // Stored because onRequestPermissionsResult receives only the code, and needs these to
        // know which item and sound type to set.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog requests the permission only on OK; Cancel or dismissing
                // the dialog drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button
                                        ActivityCompat.requestPermissions(Audio92841.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel button
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        // Cancel button
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the request code maps to its RingtoneManager type;
            // any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will come to clear it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * as the max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate and onRestart pass 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.obvavik.shelat.Audio92841.PlaylistManager.action.LOAD", null, this,
                Audio92841_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds the track info text from a stream status result and opens dialog 2. It may be called
     * from a download callback, so the dialog work is posted to the handler. pendingTask and
     * trackInfoItem are cleared first so a later cancel or save sees no fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses progress dialog 3 before the info dialog appears.
                    removeDialog(3);

                    final String trackSubTitle;
                    // Compared by identity with the shared empty TrackInfo2; that value and null
                    // both get the plain title with no stream status block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String system = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, two line
                        // separators, then the song: "Radio" and "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            //noinspection StringConcatenationMissingWhitespace
                            trackInfoTitle = item.title + system + system + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream status joined by the platform line separator:
                        // online or offline (a non-zero status counts as online), current and
                        // unique listeners, peak, maximum, then bitrate. They appear under the
                        // shoutcast heading.
                        StringBuilder b = new StringBuilder()
                                .append(getString((info.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(system)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(system)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(system)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(system)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackSubTitle = b.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackSubTitle = "";
                    }
                    // Artist, album and year start empty; for non-live items the TrackInfoCallback
                    // fills them later and rebuilds the dialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = trackSubTitle;
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top; only a dialog restored from saved
                    // state keeps an offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog copies the fields set above into the dialog's views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, stores it and shows
     * the toast. Our list is reshuffled every time SHUFFLE is chosen. The service's list is
     * reshuffled only when there is no local list, or when hasSameOrder reports its order differs
     * from ours.
     */
    private void setShuffleMode(ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist == null ? true : !serviceList.hasSameOrder(playlist);
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        // The icon follows newMode directly, even with no list or service.
        updateShuffleIcon(newMode);
        // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode reads back through
        // ShuffleMode.valueOf.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        // Menu selections pass null, so only the indicator tap shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows the repeat mode on the indicator. OFF uses the repeat icon in the inactive color,
     * ALL_TRACKS the same icon in the active color, and ONE_TRACK the repeat-one icon in the
     * active color. The tint shared by these three cases is applied after the switch.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                // A mode outside the three known ones gets the plain icon in the inactive color
                // and returns early, because color is unset on this path.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // SRC_IN replaces the icon's own color with the chosen tint while keeping its shape.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, skipping whichever is
     * missing. It then redraws the indicator and stores the enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back-press or outside-tap dismissal, which fires no button click.
     */
    @SuppressWarnings("SameParameterValue")
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * screen's list; otherwise play shows. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last one whose status page failed; null gives false.
     * onPrepareDialog uses it to skip a status fetch already known to fail.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It explains the need
     * and, on OK, opens the system write-settings screen with request code 50. onActivityResult
     * then rechecks access and continues with setRingtoneWithPermission; Cancel or dismissal drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                // Cancel button
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Reuses a single Toast, so quick repeated taps replace the text instead of queueing several
     * toasts; empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; if the layout has no time_total the call does
     * nothing.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Picks activeColor and inactiveColor and tints every transport control with them. An argument
     * of -1 means no swatch color: the toolbar theme's primary text color is used when a theme
     * resolves, otherwise activeColor keeps its value. inactiveColor becomes the theme's secondary
     * text color, or equals activeColor when no toolbar theme resolves.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        // Sync the various toolbar and toolbar-like elements with the toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color. The
        // shuffle and repeat indicators start inactive, and updateShuffleIcon and updateRepeatIcon
        // recolor them later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the ringtone chain. It checks, in order, that external storage is mounted,
     * that a list exists, that the index gives an item, that the item is not a live stream and,
     * for TYPE_RINGTONE only, that the device has a phone radio. Each failure shows its own toast;
     * on success SetRingtoneService receives the item, the list's folder and the sound type.
     */
    private void setRingtone(int itemIndex, int itemType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused for every sound type, with a message naming the
                    // type through getSoundTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(itemType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip this check; only TYPE_RINGTONE
                        // depends on canSetRingtone.
                        if (!canSetRingtone() && itemType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", itemType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Display error message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(itemType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes trackNumber current in our list. If the adapter has an item there and the service is
     * known, it hands our list to the service and sends a play intent carrying the index. Then, if
     * not yet bound, it binds so that updatePlayerUi runs from onServiceConnected; when already
     * bound it runs at once.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no adapter or no item at that position nothing is started, though the list's
        // current index has already moved.
        AudioItem oldTrack = adapter != null ? adapter.getItem(trackNumber) : null;

        if (oldTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNumber);
                startService(intent);

                // Dropping the cached title view makes setTrackTitle look it up again.
                titleView = null;

                if (serviceBound) {
                    updatePlayerUi();
                } else {
                    // The play intent doubles as the bind intent; marking the bind as in flight
                    // keeps onStart from binding again.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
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

    /**
     * Inflates audio_main as the activity's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio92841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio92841.EVENT_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches taps on the transport controls by view id. Play, pause and stop need a known
     * service and do nothing without one. Previous and next fall back to moving the local cursor,
     * and the two indicators toggle modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands our list to the service and asks for the list's current index (0 with
                // no list) with player type 0; unlike playTrack it leaves autoresume unchanged.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    songIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    songIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(songIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE, EVENT_PLAY, "Audio92841");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent songIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(songIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent songIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(songIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds our list it does the skipping. Otherwise only the list's
                // own cursor moves, and the adapter redraws so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent songIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(songIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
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
                    Intent songIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(songIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                // own toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row and logs a play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE, EVENT_PLAY, "Audio92841");
    }

    /**
     * Request 50 comes back from the write-settings screen. If access is now granted and a request
     * is pending, the chain continues with the storage check; otherwise the pending request is
     * dropped. Example: choosing Alarm on row 5 leaves code 3 and index 5 pending, and a grant
     * here calls setRingtoneWithPermission(3, 5).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean can = canWriteSettings();
                if (can) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // Passed on to the base class for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each time the menu is shown, ticks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Stays on the off entry if the mode matches none of the cases.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position and the group id the action, as set by menu.add in
     * onCreateItemContextMenu. Handled groups return true; unknown groups and an item id of -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 16 and 17 pause or stop only when the service holds our list and the row
                // is its current track; the start position and autoresume are reset first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent songIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(songIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent songIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(songIntent);
                        }
                    }
                    break;
                // Group 18 rewinds. For the current track of our list it seeks to 0 and clears the
                // stored cache progress. For any other row it only clears the stored progress for
                // that URI, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 1, 2 and 3 ask for a ringtone, notification or alarm sound. Without
                // write-settings access the system screen is opened first. The request code equals
                // the group number, so every later step maps it to the same sound type.
                case 1:
                    if (ringtoneEnabled) {
                        boolean can = canWriteSettings();
                        if (can) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean can = canWriteSettings();
                        if (can) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean can = canWriteSettings();
                        if (can) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Share sends the row's now-playing text as plain text; if that text comes back
                // empty it names the app instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String msg = buildNowPlayingText(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; preparing that dialog starts the
                // metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 12 downloads a downloadable, non-live track without playing it. It calls
                // the bound cache service directly, or starts it with a DOWNLOAD intent when not
                // bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                Intent intent;
                                if (cacheService != null) {
                                    cacheService.download(track.uri);
                                } else {
                                    intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 11 downloads and then plays. A PLAY intent for AudioService, carrying the
                // index, player type, playlist id, manager prefix and title, is wrapped in a
                // PendingIntent and given to the cache download. A second PendingIntent makes the
                // manager reload the playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                Intent intent;
                                // Separate request codes from IdGenerator keep the two
                                // PendingIntents apart, since the system reuses an existing
                                // PendingIntent whose request code and intent match.
                                final int reqCode = IdGenerator.next();
                                String trackTitle = track.title;

                                Intent playerIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playerIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                                playerIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playerIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                }
                                playerIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio92841_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playerIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                                }

                                intent = Audio92841_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE_NAME);
                                playerIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                                PendingIntent pi = PendingIntent.getService(this, reqCode, playerIntent, 0);
                                // A null PendingIntent is reported as a failure to start the audio
                                // service.
                                if (pi != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, pi);
                                    } else {
                                        intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(EVENT_TYPE, EVENT_PLAY, "Audio92841");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Deleting a download goes through the bound service when there is one, otherwise
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row and log a play event.
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE, EVENT_PLAY, "Audio92841");
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text for one item. It starts with the title, then adds in parentheses
     * whichever of album, artist and year are non-empty, comma-separated in that order, then the
     * URI for remote items. Example: title "Song", album "Live", artist "Band" and no year give
     * "Song (Live, Band)". With no title the URI alone is used, and the result is wrapped by the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder title = new StringBuilder();
        if (item != null && item.title != null && item.title.length() > 0) {
            title.append(item.title);
            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                title.append(" (");
                if (hasAlbum) {
                    title.append(album);
                    if (hasArtist) {
                        title.append(", ").append(artist);
                    }
                    if (hasYear) {
                        title.append(", ").append(year);
                    }
                } else if (hasArtist) {
                    title.append(artist);
                    if (hasYear) {
                        title.append(", ").append(year);
                    }
                } else if (hasYear) {
                    title.append(year);
                }
                title.append(")");
            }
            // A remote item's URI is appended after a space, so the shared text carries the stream
            // or file address.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title.append(" ");
                }
                title.append(item.uri);
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title.append(item.uri);
        }
        return getString(R.string.listening_to, title.toString());
    }

    /**
     * Sets up the controls and list, restores saved state, decides how the playlist is obtained
     * and applies colors. Binding and receivers wait for onStart, so the list may exist before the
     * service; both orders lead to the same auto-play and UI update.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio92841_activity_title);

        // The controls come from a stub. NO_ID lets the inflated root keep the id from its own
        // layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Transport buttons and indicators all route their clicks to onClick.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Obtain handles to UI objects
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);   // Use if changes in content do not change the layout size of the RecyclerView

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, then used by share texts to name the app.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // Restores the fields onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved trackInfoItem means dialog 3 was still fetching, which counts as showing
            // info for the load decision below.
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so a rotation does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from file with a one-day maximum
        // age (0 when a track info dialog is being restored) and the refresh item is enabled. A
        // list that is not expandable is built at once from the resource arrays under the fixed id
        // "Audio92841/playlist_34".
        if (!Audio92841_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio92841_track_types,
                    R.array.Audio92841_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ?
                        (24 * 60 * 60 * 1000) :
                        0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio92841/playlist_34";
                builder = builder.fromResources(this, R.array.Audio92841_track_files,
                        R.array.Audio92841_track_titles,
                        R.array.Audio92841_track_descriptions,
                        R.array.Audio92841_track_types);
                // Modes come from preferences so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its result will arrive by broadcast. Only a fresh
            // start recomputes the flags, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio92841_track_types,
                        R.array.Audio92841_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio92841_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded in screenRotation when the display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu and trims it: shareMenuShown pins the share item to the bar or
     * removes it, and refresh is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows the spinner that was requested before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // The field is cleared along with the item, so showRefreshAction falls back to setting
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Adds the per-row context menu. The group id is the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected reads back. Invalid positions get no entries, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A colorPrim of -1 leaves the controls background alone, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrim, int colorText) {
        if (colorPrim != -1) {
            toolbarColor = colorPrim;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(colorText);
    }

    /**
     * Result of the storage permission request from setRingtoneWithPermission; codes 1, 2 and 3
     * match its request codes, and an empty results array means the request was cancelled.
     * Afterwards the pending request is cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Handles option items. Refresh saves the scroll position and expands the playlist, shuffle
     * and repeat entries set modes without a toast, share builds a now-playing text, and stop
     * sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE, EVENT_REFRESH, "Audio92841");

                consumed = true;
                break;
            // Shuffle entries change the mode but leave consumed false, so the base class also
            // sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only when a list exists, and only then count as consumed.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    consumed = true;
                }
                break;
            // Prefers the service's now-playing text unless it is empty or the no-track
            // placeholder, and appends the URI of a remote current item. With no track in the
            // service, the text is built from our list's current item; an empty result names the
            // app instead.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent songIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(songIntent);
                }
                consumed = true;
                break;
            }
        }

        // Unconsumed items fall through to the base class.
        return consumed || (super.onOptionsItemSelected(item));
    }

    /**
     * When coming back from the background, an expandable list is refreshed according to the
     * manager's stored status: EXPANDED reruns the expansion and SAVED reloads the file with a
     * one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio92841_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Reads the player type preference, binds both services unless already bound or binding,
     * registers the three local receivers and refreshes the controls. A receiver is registered
     * only while its field is null, and onStop unregisters it and sets it back to null, so each
     * start registers it once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor mid-bind. serviceBinding is reset only in onStop after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound at the same time as the player and unbound with it in
            // onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.shelat.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync task, unbinds both services, unregisters the receivers and forgets cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio92841_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind when bound or mid-bind; a bind still pending is registered and can be unbound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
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

        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Removing the spinner also clears progressWhenReady.
        hideRefreshAction();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset of an open track info dialog is read
     * from its scroll view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list scroll position, current track and player state every time the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds managed dialogs: 2 is track info and 3 is the progress shown while info is fetched.
     * The system calls this once per id until removeDialog, and calls onPrepareDialog on every
     * showDialog, so content is refreshed by removing and showing again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing the dialog clears the flag, so a recreated activity does
                                // not reopen it.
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
            case 3: {
                // Progress dialog shown while the track info is fetched
                ProgressDialog progress = new ProgressDialog(this);
                // The progress dialog is indeterminate and can be cancelled; cancelling is what
                // stops the fetch.
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running fetch and forgets both the task and the
                        // item.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the track info fields into the views, showing each section's heading,
     * divider and text only when its value is non-empty. For dialog 3, starts fetching info for
     * trackInfoItem, or posts an error toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title string instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, so it runs once the new
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams query their status page unless that URL already failed, in which
                // case the dialog opens with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes mark the URL as bad; other errors leave it
                                // open to another try.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // For other items the info dialog opens as soon as the tag reader answers.
                    // When it returns data, artist, album and year are copied in and dialog 2 is
                    // rebuilt to show them.
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, TrackInfo2.empty());
                            if (trackInfo != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        // removeDialog forces onCreateDialog and onPrepareDialog
                                        // to run again with the new fields.
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as a file descriptor, with the list's folder prefixed when
                    // set: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask aiTask = new AssetInfoTask(callback);
                        pendingTask = aiTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            //noinspection NullableProblems
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            aiTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens, showing only
                            // the title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their URI.
                        StreamInfoTask siTask = new StreamInfoTask(callback);
                        pendingTask = siTask;
                        siTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed and an
                // error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio92841.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks configChanging just before the activity is torn down for a configuration change; the
     * next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata task and stops the blinker so neither outlives the activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, opened under the fixed name
     * "com.obvavik.shelat.AudioActivity".
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the list, service and OFF fallbacks
     * here apply only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A stored string that is not a RepeatMode name makes valueOf throw IllegalArgumentException;
     * the same holds for ShuffleMode below.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saveListPosition stored in the activity's own preferences, or 0 if none
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0, and adds the
     * list's player state and current track when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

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
     * True only when both a service and a list exist and Playlist.matches accepts the service's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) &&
                playlist.matches(audioService.getPlaylist());

    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Reports false on devices whose phone type is PHONE_TYPE_NONE, and true when the telephony
     * service is missing.
     */
    private boolean canSetRingtone() {
        boolean can = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Devices without a phone radio can't have a ringtone set.
            can = false;
        }
        return can;
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("SameParameterValue")
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view. If the menu does not exist yet it sets
     * progressWhenReady instead, so onCreateOptionsMenu does this later.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and cancels any deferred spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Attaches an adapter on first use or gives the existing one the new list, restores the scroll
     * position and then consumes any pending auto-play. Precedence makes the condition stopped OR
     * (paused AND not same list), so auto-play starts only when the service is stopped or paused
     * on another list. A track paused on this list is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio92841));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Synchronises the transport bar with the service. If the service is unknown or on another
     * list, the bar is disabled and reset to "0:00" with the no-track title. Otherwise the bar's
     * maximum becomes the duration, position and times are shown, progress updates start while
     * playing and seeking is wired up.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinker();

                // Rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, or no text or only the placeholder is shown, so an error or status
                // already displayed stays.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                // A duration of -1 shows as "0:00".
                setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while the service holds our list; the elapsed text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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
        }
    }

    /**
     * Shuffle on only retints the current icon; off also resets the drawable to the plain shuffle
     * icon.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            if (mode == ShuffleMode.SHUFFLE) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The list travels through the manager's static current playlist, set before the service
     * starts, while the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio92841.PlaylistManager.action.SAVE", null, this,
                Audio92841_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        Audio92841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying this screen's id, modes and owner, passes the
     * resource arrays to expand and asks it to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio92841.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio92841_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio92841/playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio92841_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio92841_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio92841_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio92841_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio92841_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Forces the time text visible so stopping mid-blink does not leave it hidden; does nothing
     * while the view is unknown.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new list to the service, keeping the service's current track selected when it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        // Index matching happens only when the service already holds a list; otherwise the new
        // list is handed over as it is.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers have already stored newList in playlist. When the service's list is not
                // equal to it and does not match newList, the service keeps its own list and the
                // method returns without handing anything over.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the item being
                    // played. Otherwise the playing item is searched for in newList, first as an
                    // item and then by URI, giving -1 when nothing is playing.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newList leaves newList's own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // newList takes the service's playback state so its rows can show it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives player broadcasts and ignores any that arrive while the service is not on this
     * screen's list. STATE_CHANGED drives the buttons, time, title and blinker; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // This isn't our playlist
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(state)) {
                    // Stopped resets progress and time, shows play, stops blinking and blanks the
                    // title unless it already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the track title and the pause button, while the bar and time
                    // stay at zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);

                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing reruns updatePlayerUi, which also starts the progress loop again.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused keeps the position shown and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; nothing moves until updatePlayerUi has found
                // the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Non-empty text arriving while the
                // service is stopped is blanked when a real title is showing, matching the Stopped
                // case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED gets no handling; an ERROR broadcast's message, when present,
                // replaces the title.
                String errorText = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED replace the activity's list with
     * the manager's static current playlist, reapply stored modes, sync it to the service and
     * redraw. NOT_LOADED starts an expansion from the resource arrays, and ERROR with
     * ERROR_EXPANDING removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list matches the old one, and then the new list becomes the service's list
                // below.
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio92841_PlaylistManager.getCurrentPlaylist();
                // A null result keeps the old list and leaves the screen as it is.
                boolean success = (newPlaylist != null);

                if (success) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the service list is replaced below, so the current
                    // index and player state carry over.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from resources and saved
                // afterwards.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio92841_PlaylistManager.getCurrentPlaylist();
                boolean success = (expandedPlaylist != null);

                if (success) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is removed whether or not the expansion produced a list.
                hideRefreshAction();
            } else if (!"com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with its cached file and with the
     * service's playback. It runs off the UI thread, reads the activity's playlist and services
     * directly, and is cancelled in onStop; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio92841 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentList = activity.playlist;
            if (currentList != null && activity.cacheService != null) {
                // network comes from isWifi and prefer from isOnline; the file checks and queued
                // downloads below depend on them.
                boolean network = NetworkState.isWifi();
                boolean prefer = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another list, the empty item is used as the
                    // current item for isSameTrack.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingThisItem = track.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // Pinned entries whose file check fails are marked not downloaded.
                                if (item.pinned) {
                                    boolean cachedFileExists = network &&
                                            activity.cacheService != null &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(item.fileName)).exists());

                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Unpinned DOWNLOADED entries are confirmed as downloaded or
                                    // reset to NONE, depending on the file check.
                                    if (item.state == CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = network &&
                                                activity.cacheService != null &&
                                                (item.fileName != null) && (item.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(item.fileName)).exists());
                                        if (cachedFileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = item.state;
                                // Queued entries start downloading when online, if the track can
                                // be downloaded and is not a live stream.
                                if (prefer && cacheState == CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) &&
                                        (!samePlaylist || !isPlayingThisItem)) {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // playing from this list is reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing from this list gets STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and no change
                            // otherwise.
                            if (samePlaylist && isPlayingThisItem) {
                                CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING;
                                    activity.cacheService.setState(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                    activity.cacheService.setState(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    boolean cachedFileExists = network &&
                                            activity.cacheService != null &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(item.fileName)).exists());

                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = network &&
                                                activity.cacheService != null &&
                                                (item.fileName != null) && (item.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getPath(item.fileName)).exists());
                                        if (cachedFileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && changed) {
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
